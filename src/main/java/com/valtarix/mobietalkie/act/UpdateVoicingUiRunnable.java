/*
 * Applies the last server event to the voicing screen. It first closes the wait dialog if it is
 * showing, then compares the activity's pendingState with ClientSession's message codes in turn.
 * The first match decides which views change, with pendingText, pendingCountry and playbackLevel
 * supplying the values. A pendingState of 0 returns the screen to its idle state.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;

final class UpdateVoicingUiRunnable
    implements Runnable
{
    private VoicingActivity activity;

    UpdateVoicingUiRunnable(VoicingActivity paramVoicingActivity)
    {
        this.activity = paramVoicingActivity;
    }

    public final void run()
    {
        if ((this.activity.waitDialog != null) && (this.activity.waitDialog.isShowing()))
            this.activity.waitDialog.dismiss();
        // The talk button background is reset for every room-joined event, whatever the voiceType.
        if (this.activity.pendingState == ClientSession.roomJoinedCode)
        {
            VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg1);
            // voiceType 1 updates the members only; status 3 also sets usernameText. Any other
            // status changes only the button.
            if (ClientSession.voiceType == 1)
            {
                // updateMembers runs before onlineText is set, so the label shows the member list
                // as this event left it.
                this.activity.updateMembers(this.activity.pendingText, true);
                this.activity.onlineText.setText(this.activity.onlineNames.toString());
            }
            else if (ClientSession.voiceType == 3)
            {
                // Status 3 labels the view with voiceRequesterNickname, not the own nickname.
                this.activity.usernameText.setText(ClientSession.voiceRequesterNickname + this.activity.getString(R.string.voicing_user));
                this.activity.updateMembers(this.activity.pendingText, true);
                this.activity.onlineText.setText(this.activity.onlineNames.toString());
            }
        }
        else if (this.activity.pendingState == ClientSession.roomCreatedCode)
        {
            this.activity.usernameText.setText(((MainApplication)this.activity.getApplication()).getCurrentUser().getNickname() + this.activity.getString(R.string.voicing_user));
        }
        else if (this.activity.pendingState == ClientSession.talkStartCode)
        {
            // The text shown is lookupNickname of pendingText, a space, then the talking label;
            // the flag image comes from pendingCountry.
            VoicingActivity.talkerText.setText(VoicingActivity.lookupNickname(this.activity.pendingText) + " " + this.activity.getString(R.string.voicing_talking));
            VoicingActivity.showCountryImage(this.activity, this.activity.pendingCountry);
        }
        else if (this.activity.pendingState == ClientSession.roomEndCode)
        {
            // Same order as the join branch, but updateMembers gets false instead of true.
            this.activity.updateMembers(this.activity.pendingText, false);
            this.activity.onlineText.setText(this.activity.onlineNames.toString());
        }
        else if (this.activity.pendingState == ClientSession.memberListCode)
        {
            this.activity.onlineText.setText(this.activity.onlineNames.toString());
        }
        else if (this.activity.pendingState == ClientSession.talkGrantedCode)
        {
            // Shows the activity's own country rather than pendingCountry.
            VoicingActivity.showCountryImage(this.activity, this.activity.myCountry);
        }
        else if (this.activity.pendingState == ClientSession.voiceDataCode)
        {
            this.activity.setSoundLevel(this.activity.playbackLevel);
        }
        else if (this.activity.pendingState == 0)
        {
            // playbackLevel is zeroed before it is passed to the sound view, so the meter drops to
            // zero; this branch is the only one here that re-enables the talk button and clears
            // ClientSession.isSyncing.
            this.activity.playbackLevel = 0;
            this.activity.soundView.setLevel(this.activity.playbackLevel);
            VoicingActivity.talkButton.setEnabled(true);
            VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg1);
            ClientSession.isSyncing = false;
            VoicingActivity.talkerText.setText(this.activity.getString(R.string.voicing_notalk));
            this.activity.countryImage.setVisibility(View.INVISIBLE);
        }
    }
}

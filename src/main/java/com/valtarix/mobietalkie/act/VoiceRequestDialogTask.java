/*
 * Runnable that asks the user to allow or reject a voice request: it looks up the nickname of the
 * contact whose username equals activity.voiceUserName, then shows a non-cancelable dialog naming
 * that nickname with allow and reject buttons. It does nothing when ClientSession.appContext is
 * null.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class VoiceRequestDialogTask implements Runnable {
    final MainActivity activity;

    VoiceRequestDialogTask(MainActivity mainactivity) {
        activity = mainactivity;
    }

    @Override
    public final void run() {
        if (ClientSession.appContext != null) {
            // With no match, voiceRequesterNickname keeps the value it already held; with several
            // matches, the last one wins.
            for (int i = 0; i < ClientSession.contactList.size(); i++)
                if (activity.voiceUserName.equals(ClientSession.contactList.get(i).getUsername()))
                    ClientSession.voiceRequesterNickname = ClientSession.contactList.get(i).getNickname();
            AlertDialog.Builder builder = new AlertDialog.Builder(ClientSession.appContext);
            builder.setMessage((new StringBuilder(String.valueOf(activity.getString(R.string.main_user)))).append(" ").append(ClientSession.voiceRequesterNickname).append(" ").append(activity.getString(R.string.main_fromvoice)).toString());
            builder.setPositiveButton(activity.getString(R.string.main_allow), new SendPacketOpenVoicingListener(this));
            builder.setNegativeButton(activity.getString(R.string.main_reject), new RejectVoiceRequestListener(this));
            ClientSession.voiceRequestDialog = builder.show();
            ClientSession.voiceRequestDialog.setCancelable(false);
        }
    }
}

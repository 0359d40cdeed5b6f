/*
 * Applies a language pick: shows languageNames[position] on the button, stores position as
 * languageIndex, calls sendRoomEnd then sendUserInfo, and closes the language dialog; position
 * must index languageNames.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.AdapterView;

final class VoicingItemClickListener implements AdapterView.OnItemClickListener
{
    private VoicingActivity activity;

    VoicingItemClickListener(VoicingActivity paramVoicingActivity)
    {
        activity = paramVoicingActivity;
    }

    public final void onItemClick(AdapterView paramAdapterView, View paramView, int position, long paramLong)
    {
        activity.languageButton.setText(activity.languageNames[position]);
        activity.languageIndex = position;
        activity.sendRoomEnd();
        activity.sendUserInfo();
        activity.languageDialog.dismiss();
    }
}

/*
 * Saves the chosen spinner entry as the displaytype preference, stored one-based: position 0 saves
 * 1 and position 2 saves 3.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.AdapterView;

import com.valtarix.mobietalkie.common.ClientSession;

final class SettingSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    private SettingActivity activity;

    SettingSpinnerListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        ClientSession.saveIntPref("displaytype", position + 1, activity);
    }

    /**
     * When nothing is selected, the saved value stays as it is.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}

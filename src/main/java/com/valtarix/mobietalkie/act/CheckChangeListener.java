/*
 * Copies each language checkbox's state into the activity's languageChecked array at the list
 * position the listener was created for, keeping the array in step with the visible checks.
 */
package com.valtarix.mobietalkie.act;

import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    private EditProfileLanguageAdapter adapter;
    private final int index;

    CheckChangeListener(final EditProfileLanguageAdapter adapter, final int position) {
        this.adapter = adapter;
        index = position;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        // index must lie within languageChecked, since it is a list position fixed at
        // construction.
        adapter.activity.languageChecked[index] = isChecked;
    }
}

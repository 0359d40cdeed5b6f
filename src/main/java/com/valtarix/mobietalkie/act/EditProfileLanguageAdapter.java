/*
 * List adapter for the edit-profile language choices. It shows one row per entry of the activity's
 * languageChecked array, each with the matching languageNames text and a checkbox set from the
 * array. Checkbox changes go to a CheckChangeListener that is given this adapter and the row
 * position.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;

final class EditProfileLanguageAdapter extends BaseAdapter {

    final UserEditProfileActivity activity;

    EditProfileLanguageAdapter(UserEditProfileActivity usereditprofileactivity) {
        super();
        activity = usereditprofileactivity;
    }

    private Boolean isLanguageChecked(int i) {
        // languageChecked and languageNames are read with the same index, so languageNames must be
        // at least as long.
        return activity.languageChecked[i];
    }

    public final int getCount() {
        return activity.languageChecked.length;
    }

    public final Object getItem(int i) {
        return isLanguageChecked(i);
    }

    public final long getItemId(int i) {
        // Every row reports id 0.
        return 0L;
    }

    public final View getView(int i, View view, ViewGroup viewgroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so no listener
        // from an earlier row stays attached.
        view = View.inflate(activity, R.layout.languageselectitem, null);
        TextView textview = (TextView) view.findViewById(R.id.tv_register_select_language);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_register_language);
        if (isLanguageChecked(i).booleanValue())
            checkbox.setChecked(true);
        else
            checkbox.setChecked(false);
        // The listener is attached after setChecked, so restoring the saved state does not report
        // a change.
        checkbox
                .setOnCheckedChangeListener(new CheckChangeListener(
                        this, i));
        textview.setText(activity.languageNames[i]);
        return view;
    }
}

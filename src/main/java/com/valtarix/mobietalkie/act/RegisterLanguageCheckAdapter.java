/*
 * List adapter for the registration language choices. It has one row per entry of the activity's
 * selectedLanguages array, each showing the languageNames entry at the same index with a checkbox
 * set from the array. A CheckedChangeListener built with this adapter and the row position
 * receives that row's changes.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;

final class RegisterLanguageCheckAdapter extends BaseAdapter {

    final RegisterActivity activity;

    RegisterLanguageCheckAdapter(RegisterActivity registeractivity) {
        super();
        activity = registeractivity;
    }

    private Boolean isLanguageChecked(int i) {
        // selectedLanguages and languageNames share indexes, so languageNames must be at least as
        // long.
        return activity.selectedLanguages[i];
    }

    public final int getCount() {
        return activity.selectedLanguages.length;
    }

    public final Object getItem(int i) {
        return isLanguageChecked(i);
    }

    public final long getItemId(int i) {
        // All rows use id 0.
        return 0L;
    }

    public final View getView(int i, View view, ViewGroup viewgroup) {
        // Each call inflates a new row instead of recycling, so no old row's listener is carried
        // over.
        view = View.inflate(activity, R.layout.languageselectitem, null);
        TextView textview = (TextView) view.findViewById(R.id.tv_register_select_language);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_register_language);
        if (isLanguageChecked(i).booleanValue())
            checkbox.setChecked(true);
        else
            checkbox.setChecked(false);
        // The listener is attached only after the checkbox is set, so showing the stored state
        // does not trigger it.
        checkbox
                .setOnCheckedChangeListener(new CheckedChangeListener(
                        this, i));
        textview.setText(activity.languageNames[i]);
        return view;
    }
}

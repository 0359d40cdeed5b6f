/*
 * Stores the chosen age spinner entry on the search activity as its zero-based position in text
 * form.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.AdapterView;

final class AgeSpinnerListener implements
		AdapterView.OnItemSelectedListener {
	private LookForFriendsNextActivity activity;

		AgeSpinnerListener(LookForFriendsNextActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
		// Position 2 is stored as "2"; the entry's label is never read.
		activity.age = String.valueOf(position);
	}

	public final void onNothingSelected(AdapterView<?> paramAdapterView) {
	}
}

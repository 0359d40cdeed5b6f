/*
 * Maps the sex spinner position to the search filter's code.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.AdapterView;

final class SexSpinnerListener implements
		AdapterView.OnItemSelectedListener {
	private LookForFriendsNextActivity activity;

		SexSpinnerListener(LookForFriendsNextActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
		// Positions 0, 1 and 2 store "3", "0" and "1". Any other position keeps the earlier value.
		if (position == 0) {
			activity.sex = "3";
		} else if (position == 1) {
			activity.sex = "0";
		} else if (position == 2) {
			activity.sex = "1";
		}
	}

	public final void onNothingSelected(AdapterView<?> arg0) {
	}
}

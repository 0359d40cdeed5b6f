/*
 * Asks for confirmation before clearing the add-friend history: each click builds a new alert
 * whose OK button runs ClearHistoryListener and whose Cancel button runs IgnoreClickListener,
 * which does nothing.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.view.View;

import com.valtarix.mobietalkie.R;

final class ClearHistoryClickListener implements View.OnClickListener
{
	private AddFriendHistoryActivity activity;
	
	ClearHistoryClickListener(AddFriendHistoryActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// Button labels and title come from string resources looked up on the activity.
		new AlertDialog.Builder(activity)
		.setTitle(activity.getString(R.string.history_r_u_sure_to_clear_history))
		.setPositiveButton(activity.getString(R.string.ok), new ClearHistoryListener(activity))
		.setNegativeButton(activity.getString(R.string.cancel), new IgnoreClickListener(activity))
		.create().show();
	}
}

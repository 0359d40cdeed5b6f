/*
 * Dialog button handler for leaving the app: it closes the dialog, then passes the activity to
 * ClientSession.scheduleExit for the actual exit.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

final class MainExitClickListener implements DialogInterface.OnClickListener {
	
	private MainActivity activity;

	MainExitClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses before scheduling the exit with false.
		dialog.dismiss();
		ClientSession.scheduleExit(activity, false);
	}
}

/*
 * Shows statusMessage in a non-cancelable dialog on the shared app context, whose only button goes
 * to DialogGoHomeListener. The shown dialog is kept in activity.messageDialog.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class MessageDialogTask implements Runnable {
	final MainActivity activity;

	MessageDialogTask(MainActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		// dialogPending is cleared even when appContext is null and no dialog appears.
		activity.dialogPending = false;
		if (ClientSession.appContext != null) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					ClientSession.appContext);
			localBuilder.setMessage(activity.statusMessage);
			localBuilder.setPositiveButton(activity.getString(R.string.main_ok),
					new DialogGoHomeListener(this));
			activity.messageDialog = localBuilder.show();
			activity.messageDialog.setCancelable(false);
		}
	}
}

/*
 * Shows the status dialog only while the session flag is unset, with its OK button going to
 * LogoutConfirmListener. The shown dialog is kept in activity.infoDialog.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Shows activity.statusMessage once, guarded by ClientSession.serverClosedShown.
 */
final class ShowOnceDialogTask implements Runnable {
	final MainActivity activity;

	ShowOnceDialogTask(MainActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		if (ClientSession.appContext != null) {
			// The flag is set before the dialog shows, so later runs skip it for as long as
			// serverClosedShown stays true.
			if (!ClientSession.serverClosedShown) {
				ClientSession.serverClosedShown = true;
				activity.infoDialog = new AlertDialog.Builder(
						ClientSession.appContext)
						.setMessage(activity.statusMessage)
						.setPositiveButton(
								activity.getString(R.string.main_ok),
								new LogoutConfirmListener(this)).show();
			}
		}
	}
}

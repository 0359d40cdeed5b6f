/*
 * Handles the cancel button of the room exit confirmation by cancelling the dialog, leaving the
 * room and the connection untouched.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class CancelExitListener implements DialogInterface.OnClickListener {
	private ExitConfirmTask task;

	CancelExitListener(ExitConfirmTask task) {
		this.task = task;
	}

	public final void onClick(DialogInterface dialogChoice, int id) {
		dialogChoice.cancel();
	}
}

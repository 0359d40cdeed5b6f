/*
 * Runnable that shows the room exit confirmation on the room activity. OK goes to
 * ConfirmExitListener, which sends the room end and finishes the activities. Cancel goes to
 * CancelExitListener, which only cancels the dialog.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;

final class ExitConfirmTask implements Runnable {

	final RoomChatActivity activity;

		ExitConfirmTask(RoomChatActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
		localBuilder.setMessage(activity.getString(R.string.voicing_userexit));
		localBuilder.setPositiveButton(activity.getString(R.string.ok),
				new ConfirmExitListener(this));
		localBuilder.setNegativeButton(activity.getString(R.string.cancel),
				new CancelExitListener(this));
		localBuilder.show();
	}
}

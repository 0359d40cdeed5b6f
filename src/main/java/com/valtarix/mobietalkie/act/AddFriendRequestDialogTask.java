/*
 * Runs as a Runnable that shows a non-cancelable allow-or-reject dialog on the shared app context.
 * Each button gets its own listener built from this task.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Asks whether to accept a friend request from activity.targetUserName.
 */
final class AddFriendRequestDialogTask implements Runnable {
	final MainActivity activity;

	AddFriendRequestDialogTask(MainActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		// The shown dialog is stored in ClientSession.friendRequestDialog before
		// setCancelable(false) runs, so Back cannot dismiss it. With no appContext, nothing is
		// shown and the stored dialog keeps its previous value.
		if (ClientSession.appContext != null) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					ClientSession.appContext);
			// Message is built as "<targetUserName> <main_requestaddfriend>".
			localBuilder.setMessage(new StringBuilder(String.valueOf(
					activity.targetUserName)).append(" ")
					.append(activity.getString(R.string.main_requestaddfriend))
					.toString());
			localBuilder.setPositiveButton(
					activity.getString(R.string.main_allow),
					new AcceptFriendRequestListener(this));
			localBuilder.setNegativeButton(
					activity.getString(R.string.main_reject),
					new RejectFriendRequestListener(this));
			(ClientSession.friendRequestDialog = localBuilder.show())
					.setCancelable(false);
		}
	}
}

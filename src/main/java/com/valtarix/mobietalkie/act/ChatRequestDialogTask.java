package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Asks whether to allow a chat request from activity.targetUserName. Allow and reject go to
 * separate listeners.
 */
final class ChatRequestDialogTask implements Runnable {
	final MainActivity activity;

	ChatRequestDialogTask(MainActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		if (ClientSession.appContext != null) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					ClientSession.appContext);
			// Message is built as "<main_user> <targetUserName> <main_from11chat>", with a space
			// between each part.
			localBuilder.setMessage(new StringBuilder(String.valueOf(
					activity.getString(R.string.main_user))).append(" ")
					.append(activity.targetUserName).append(" ")
					.append(activity.getString(R.string.main_from11chat))
					.toString());
			localBuilder.setPositiveButton(
					activity.getString(R.string.main_allow),
					new AllowChatRequestListener(this));
			localBuilder.setNegativeButton(
					activity.getString(R.string.main_reject),
					new RejectChatRequestListener(this));
			(ClientSession.chatRequestDialog = localBuilder.show())
					.setCancelable(false);
		}
	}
}

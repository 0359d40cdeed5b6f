/*
 * Dialog button handler that cancels the message screen's dialog, so any cancel listener on that
 * dialog also runs.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class MessageCancelClickListener implements android.content.DialogInterface.OnClickListener {

	private MessageActivity activity;

	MessageCancelClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}

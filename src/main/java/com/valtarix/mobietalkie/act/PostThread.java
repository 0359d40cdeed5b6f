/*
 * Thread whose only work is to post historyRunnable to the message activity's handler.
 */
package com.valtarix.mobietalkie.act;

final class PostThread extends Thread {
	private MessageActivity activity;

	PostThread(MessageActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.handler.post(activity.historyRunnable);
	}
}

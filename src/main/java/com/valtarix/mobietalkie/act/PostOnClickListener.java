package com.valtarix.mobietalkie.act;

import android.view.View;

/**
 * Posts nextPageRunnable to the activity's handler so it runs on that handler's thread.
 */
final class PostOnClickListener implements View.OnClickListener {

	private MessageActivity activity;

		PostOnClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View arg0) {
		activity.handler.post(activity.nextPageRunnable);
	}
}

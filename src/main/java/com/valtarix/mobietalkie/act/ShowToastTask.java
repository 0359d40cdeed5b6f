package com.valtarix.mobietalkie.act;

import android.widget.Toast;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Shows activity.requestMessage as a long toast using the shared app context.
 */
final class ShowToastTask implements Runnable {
	private MainActivity activity;

		ShowToastTask(MainActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		Toast.makeText(ClientSession.appContext, activity.requestMessage, Toast.LENGTH_LONG).show();
	}
}

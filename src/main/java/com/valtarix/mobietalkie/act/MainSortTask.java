package com.valtarix.mobietalkie.act;

import java.util.Collections;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Sorts contactList then refreshes the adapter; this must run on the UI thread, as the adapter is
 * notified here.
 */
final class MainSortTask implements Runnable {
	private MainActivity activity;

	MainSortTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		Collections.sort(ClientSession.contactList, activity.contactComparator);
		activity.friendsAdapter.notifyDataSetChanged();

	}
}

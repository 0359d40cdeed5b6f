package com.valtarix.mobietalkie.act;

import java.util.Collections;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Same work as MainSortTask: sort contacts, then notify the adapter.
 */
final class MainRefreshTask implements Runnable {
	private MainActivity activity;

	MainRefreshTask(MainActivity activity) {

		this.activity = activity;
	}

	@Override
	public void run() {

		Collections.sort(ClientSession.contactList, activity.contactComparator);

		activity.friendsAdapter.notifyDataSetChanged();

	}
}

package com.valtarix.mobietalkie.act;

import java.util.ArrayList;
import java.util.Collections;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.FriendItem;

/**
 * Replaces contactList with the reloaded friends, sorts it, then notifies the adapter, on the UI
 * thread.
 */
final class MainRefreshTask implements Runnable {
	private MainActivity activity;
	private final ArrayList<FriendItem> friends;

	MainRefreshTask(MainActivity activity, ArrayList<FriendItem> friends) {

		this.activity = activity;
		this.friends = friends;
	}

	@Override
	public void run() {
		ClientSession.contactList.clear();
		ClientSession.contactList.addAll(friends);
		Collections.sort(ClientSession.contactList, activity.contactComparator);

		activity.friendsAdapter.notifyDataSetChanged();

	}
}

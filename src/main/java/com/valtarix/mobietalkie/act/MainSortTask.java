package com.valtarix.mobietalkie.act;

import java.util.ArrayList;
import java.util.Collections;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.FriendItem;

/**
 * Adds the new friends to contactList, sorts it, then refreshes the adapter; this must run on the UI
 * thread, as the adapter is notified here.
 */
final class MainSortTask implements Runnable {
	private MainActivity activity;
	private final ArrayList<FriendItem> friends;

	MainSortTask(MainActivity activity, ArrayList<FriendItem> friends) {
		this.activity = activity;
		this.friends = friends;
	}

	@Override
	public void run() {
		ClientSession.contactList.addAll(friends);
		Collections.sort(ClientSession.contactList, activity.contactComparator);
		activity.friendsAdapter.notifyDataSetChanged();

	}
}

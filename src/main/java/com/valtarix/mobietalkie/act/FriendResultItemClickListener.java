/*
 * Opens UserProfileActivity for the tapped search result with state 2 and the row position as
 * userindex. The position is passed unchanged, so the rows must line up one to one with the
 * results the profile screen indexes.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the profile of the tapped search result (state 2 reads ClientSession.foundUsers).
 */
final class FriendResultItemClickListener implements AdapterView.OnItemClickListener {
	private LookForFriendsResultActivity activity;

	FriendResultItemClickListener(LookForFriendsResultActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, UserProfileActivity.class);
		intent.putExtra("state", 2);
		intent.putExtra("userindex", position);
		activity.startActivity(intent);
	}
}

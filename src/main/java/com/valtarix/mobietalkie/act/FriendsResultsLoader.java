package com.valtarix.mobietalkie.act;

import android.view.View;

import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;

import java.util.ArrayList;

/**
 * Loads the next page of search results, as onCreate does for the first one, and hides the
 * loading row.
 */
final class FriendsResultsLoader implements Runnable {
	private LookForFriendsResultActivity activity;

	FriendsResultsLoader(LookForFriendsResultActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		ArrayList<User> newUsers = activity.fetchUsers();
		// A null page leaves the list unchanged, but the loading row is still hidden.
		if (newUsers != null) {
			for (User user : newUsers) {
				// Skips the signed-in user. users and userPhotos grow together, so their indexes
				// stay paired.
				if (!((MainApplication) activity.getApplication()).getCurrentUser().getUserid()
						.equals(user.getUserid())) {
					activity.users.add(user);
					activity.userPhotos.add(activity.loadUserPhoto(user.getUserid()));
				}
			}
			activity.adapter.notifyDataSetChanged();
		}
		activity.loadingLayout.setVisibility(View.GONE);
	}
}

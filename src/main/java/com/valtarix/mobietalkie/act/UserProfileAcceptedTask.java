/*
 * Runnable that reports a positive friend-request result through onFriendRequestResult(true),
 * skipped when ClientSession.progressDialog is null.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.common.ClientSession;

final class UserProfileAcceptedTask implements Runnable {
	private UserProfileActivity activity;

	UserProfileAcceptedTask(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (ClientSession.progressDialog != null) {
			activity.onFriendRequestResult(true);
		}
	}
}

/*
 * Cancel listener that reports a negative friend-request result through
 * onFriendRequestResult(false), but only while ClientSession.progressDialog is not null.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

final class UserProfileAskCancelListener implements
		DialogInterface.OnCancelListener {
	private UserProfileActivity activity;

	UserProfileAskCancelListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (ClientSession.progressDialog != null) {
			activity.onFriendRequestResult(false);
		}
	}
}

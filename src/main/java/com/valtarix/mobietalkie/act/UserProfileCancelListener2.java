package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

final class UserProfileCancelListener2 implements
		DialogInterface.OnCancelListener {
	private UserProfileActivity activity;

	UserProfileCancelListener2(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// Closes the progress dialog with false only while one exists.
		if (ClientSession.progressDialog != null) {
			activity.onFriendRequestResult(false);
		}
	}
}

/*
 * Cancel button handler for a user profile dialog. It only cancels the dialog and leaves the
 * activity and its data unchanged.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class UserProfileCancelListener implements
		DialogInterface.OnClickListener {
	private UserProfileActivity activity;

		UserProfileCancelListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialogChoice, int id) {
		dialogChoice.cancel();
	}
}

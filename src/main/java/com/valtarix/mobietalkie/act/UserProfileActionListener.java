/*
 * Click handler on the profile screen. A worker thread asks checkIsFriend; then, on the UI thread,
 * a non-friend gets a dialog offering to send a friend invitation, handled by SendAskListener or
 * ProfileCancelListener, while a friend opens ChatActivity.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class UserProfileActionListener implements View.OnClickListener {

	final UserProfileActivity activity;

	UserProfileActionListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// checkisfriend.do is asked on a worker thread; the dialog or the chat opens on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Called here rather than in onClick, so the UI thread never waits on it.
				final boolean friend = activity.checkIsFriend();
				// Dialogs and startActivity need the UI thread, hence the hop back.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!friend) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(activity.displayName + " "
									+ activity.getString(R.string.userprofile_invitefriends));
							builder.setPositiveButton(
									activity.getString(R.string.chat_yes),
									new SendAskListener(UserProfileActionListener.this));
							builder.setNegativeButton(
									activity.getString(R.string.userprofile_no),
									new ProfileCancelListener(UserProfileActionListener.this));
							builder.show();
						} else {
							Intent chatIntent = new Intent(activity, ChatActivity.class);
							// userIndex must be a valid index into ClientSession.contactList; the
							// chat receives that contact's username, and the index as dataindex.
							chatIntent
									.putExtra(
											"chatUserName",
											ClientSession.contactList
													.get(activity.userIndex).getUsername());
							chatIntent.putExtra("dataindex", activity.userIndex);
							activity.startActivity(chatIntent);
						}
					}
				});
			}
		}.start();
	}
}

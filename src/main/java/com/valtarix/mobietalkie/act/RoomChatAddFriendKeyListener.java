/*
 * On Back, updates the voicing activity's friend ticks, refreshes the add-friend list and closes
 * the room's add-friend dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valtarix.mobietalkie.common.ClientSession;

final class RoomChatAddFriendKeyListener implements DialogInterface.OnKeyListener {
	private RoomChatActivity activity;

	RoomChatAddFriendKeyListener(RoomChatActivity activity) {
		this.activity = activity;
	}

	public final boolean onKey(DialogInterface paramDialogInterface,
			int keyCode, KeyEvent paramKeyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((VoicingActivity) ClientSession.voicingContext)
					.updateFriendChecks();
			activity.addFriendAdapter.notifyDataSetChanged();

			activity.addFriendDialog.dismiss();
		}
		// Returning false leaves the key event unconsumed, so the dialog's own key handling still
		// runs.
		return false;
	}
}

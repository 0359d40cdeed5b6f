/*
 * On confirm, clears the removed recipient's tick in contactList, removes the name from
 * historyList and refreshes the recipient list before dismissing the dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.FriendItem;

final class RemoveRecipientListener implements DialogInterface.OnClickListener {
	private RecipientItemClickListener listener;
	private final String friendName;

	RemoveRecipientListener(RecipientItemClickListener listener, String friendName) {
		this.listener = listener;
		this.friendName = friendName;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// The name must be present in contactList, because the index from indexOfContact is used
		// directly.
		FriendItem localFriendItem = ClientSession.contactList
				.get(ClientSession.indexOfContact(this.friendName));
		localFriendItem.setCheckState("unchecked");
		// List.remove(Object) drops only the first matching name.
		ClientSession.historyList.remove(this.friendName);
		listener.activity.recipientAdapter.notifyDataSetChanged();
		paramDialogInterface.dismiss();
	}
}

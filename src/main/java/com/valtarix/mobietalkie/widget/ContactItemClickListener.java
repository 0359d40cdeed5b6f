/*
 * Click handler for one contact row: it toggles the check state of that contactList entry and
 * swaps the row's badge between tick and dot in place, without rebinding the list.
 */
package com.valtarix.mobietalkie.widget;

import android.view.View;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class ContactItemClickListener implements View.OnClickListener {
	private FriendListAdapter adapter;

	private final int position;

	private final ChatItemHolder holder;

	ContactItemClickListener(FriendListAdapter adapter, int position, ChatItemHolder holder) {
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		// Only the exact string "checked" counts as selected; null or any other value is treated
		// as unchecked, so the first click on such an entry selects it.
		if ("checked".equals(ClientSession.contactList.get(position).getCheckState())) {
			ClientSession.contactList.get(position).setCheckState("unchecked");
			holder.badge.setBackgroundResource(R.drawable.point);
		} else {
			ClientSession.contactList.get(position).setCheckState("checked");
			holder.badge.setBackgroundResource(R.drawable.ticked);
		}
	}
}

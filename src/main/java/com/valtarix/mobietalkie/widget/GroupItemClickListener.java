/*
 * Click handler for one chat row: it toggles the played flag of that chatList entry, swaps the
 * badge between tick and dot in place and copies the new value into the adapter's checked field.
 */
package com.valtarix.mobietalkie.widget;

import android.view.View;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class GroupItemClickListener implements View.OnClickListener {
	private FriendListAdapter adapter;

	private final int position;

	private final ChatItemHolder holder;

	GroupItemClickListener(FriendListAdapter adapter, int position, ChatItemHolder holder) {
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		// Reads the flag at click time, so the toggle follows the entry's current state, not its
		// state when the row was bound.
		if (ClientSession.chatList.get(position).isPlayed()) {
			adapter.checked = false;
			ClientSession.chatList.get(position).setPlayed(false);
			holder.badge.setBackgroundResource(R.drawable.point);
		} else {
			adapter.checked = true;
			ClientSession.chatList.get(position).setPlayed(true);
			holder.badge.setBackgroundResource(R.drawable.ticked);
		}
	}
}

/*
 * Adapter for rows with an avatar, a nickname and a tick or dot badge, read straight from the
 * shared lists in ClientSession rather than from data of its own. Mode 1 shows contactList and
 * reads each entry's check-state string; any other mode shows chatList and reads its played flag.
 * Each bound row gets a fresh click listener that flips that entry's state in the shared list and
 * swaps the badge directly, so the list entries, not the views, hold the selection.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public final class FriendListAdapter extends BaseAdapter {

	/**
	 * Overwritten for every chat row bound and by GroupItemClickListener clicks, so it holds only
	 * the latest value, not a per-row state.
	 */
	boolean checked;

	private Context context;

	/**
	 * 1 selects contacts; every other value selects chat entries.
	 */
	private int mode;

	public FriendListAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	@Override
	public final int getCount() {
		return mode == 1 ? ClientSession.contactList.size() : ClientSession.chatList.size();
	}

	@Override
	public final Object getItem(int position) {
		// Returns the position itself, not the list entry.
		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		ChatItemHolder holder;
		// Rows are inflated once and reused; the holder kept in the view's tag saves repeated
		// findViewById lookups.
		if (view == null) {
			// For adding view dynamically.
			view = View.inflate(context, R.layout.delfriend_item, null);

			holder = new ChatItemHolder();
			holder.icon = (ImageView) view.findViewById(R.id.iv_headImgItem);
			holder.label = (TextView) view.findViewById(R.id.tv_nickName);
			holder.badge = (ImageView) view.findViewById(R.id.iv_btnClick);
			holder.rootLayout = (RelativeLayout) view.findViewById(R.id.ll_btnClick);

			view.setTag(holder);
		} else {
			holder = (ChatItemHolder) view.getTag();
		}

		if (mode == 1) {
			holder.icon.setImageBitmap(ClientSession.contactList.get(position).getAvatar());
			holder.label.setText(ClientSession.contactList.get(position).getNickname());
			// Any state other than exactly "checked", null included, shows the dot.
			if ("checked".equals(ClientSession.contactList.get(position).getCheckState())) {
				holder.badge.setBackgroundResource(R.drawable.ticked);
			} else {
				holder.badge.setBackgroundResource(R.drawable.point);
			}

			// A new listener on each bind ties a reused row to its current position.
			holder.rootLayout.setOnClickListener(new ContactItemClickListener(this, position, holder));
		} else {
			holder.icon.setImageBitmap(ClientSession.chatList.get(position).getAvatar());
			holder.label.setText(ClientSession.chatList.get(position).getNickname());

			checked = ClientSession.chatList.get(position).isPlayed();
			if (checked) {
				holder.badge.setBackgroundResource(R.drawable.ticked);
			} else {
				holder.badge.setBackgroundResource(R.drawable.point);
			}

			holder.rootLayout.setOnClickListener(new GroupItemClickListener(this, position, holder));
		}

		notifyDataSetChanged();

		return view;
	}
}

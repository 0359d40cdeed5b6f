/*
 * Builds the rows of the friend-request history list from the activity's historyItems. For each
 * ChatRecord, getView parses the content field as a type code (11 request, 12 accepted, 13
 * rejected, 14 removal), composes the message from the record's names and string resources, and
 * shows the accept and reject buttons only for an incoming request. Both buttons are bound on
 * every call to listeners carrying this row's sender name and message id.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.widget.ChatRecord;

final class AddFriendHistoryAdapter extends BaseAdapter {
	final AddFriendHistoryActivity activity;

	AddFriendHistoryAdapter(AddFriendHistoryActivity historyActivity) {
		activity = historyActivity;
	}

	public int getCount() {
		// The count reads historyItems live, so that list must only change on the UI thread,
		// followed by notifyDataSetChanged.
		return activity.historyItems.size();
	}

	public Object getItem(int position) {
		// Returns the index, not the record; getView reads the record from historyItems itself.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			convertView = View.inflate(activity,
					R.layout.addfriendhistory_item,
					null);

		}

		TextView dateView = (TextView) convertView
				.findViewById(R.id.tv_addfrinedhis_date);// 时间
		TextView messageView = (TextView) convertView
				.findViewById(R.id.tv_addfriend_mes);// 聊天内容
		TextView yesView = (TextView) convertView
				.findViewById(R.id.tv_yes);// 同意
		TextView noView = (TextView) convertView
				.findViewById(R.id.tv_no);// 拒绝

		ChatRecord item = activity.historyItems
				.get(position);
		dateView.setText(item.getUrl());
		// The content field must hold a whole number; any other text makes parseInt throw
		// NumberFormatException.
		int type = Integer.parseInt(item.getContent());
		String fromuserName = item.getSubtitle();
		final String messageidString = item.getKey();
		switch (type) {
		// A tag equal to the current user's id selects the receiver wording built from the
		// subtitle; any other tag uses the sender wording built from the label. Neither side gets
		// buttons.
		case 14:
			// to 被请求方 对方要删除
			if (item.getTag().equals(
					((MainApplication) activity
							.getApplication()).getCurrentUser().getUserid())) {
				messageView.setText(item.getSubtitle() + " "
						+ activity
								.getString(R.string.addfriendhis_delete));
				yesView.setClickable(false);
				yesView.setVisibility(View.GONE);
				noView.setClickable(false);
				noView.setVisibility(View.GONE);
			} else {// from 请求方
				messageView.setText(activity
						.getString(R.string.addfriendhis_deletetitle)
						+ " "
						+ item.getLabel()
						+ " "
						+ activity
								.getString(R.string.addfriendhis_delete1));
				yesView.setClickable(false);
				yesView.setVisibility(View.GONE);
				noView.setClickable(false);
				noView.setVisibility(View.GONE);
			}
			break;
		case 13:// 被请求方 拒绝添加好友

			messageView.setText(item.getSubtitle() + " "
					+ activity
							.getString(R.string.addfriendhis_reject));
			yesView.setClickable(false);
			yesView.setVisibility(View.GONE);
			noView.setClickable(false);
			noView.setVisibility(View.GONE);

			break;
		case 12:// 被请求方 接受了请求

			messageView.setText(item.getSubtitle() + " "
					+ activity
							.getString(R.string.addfriendhis_accept));
			yesView.setClickable(false);
			yesView.setVisibility(View.GONE);
			noView.setClickable(false);
			noView.setVisibility(View.GONE);

			break;
		case 11:// 加好友
			// to 被请求方
			if (item.getTag().equals(
					((MainApplication) activity
							.getApplication()).getCurrentUser().getUserid())) {
				messageView.setText(item.getSubtitle()
						+ " "
						+ activity
								.getString(R.string.addfriendhis_from));
				// Only here do the buttons appear: the current user received a pending request and
				// can accept or reject it.
				yesView.setClickable(true);
				yesView.setVisibility(View.VISIBLE);
				noView.setClickable(true);
				noView.setVisibility(View.VISIBLE);
			} else {// from 请求方
				messageView.setText(activity
						.getString(R.string.addfriendhis_to_title)
						+ " "
						+ item.getLabel()
						+ " "
						+ activity
								.getString(R.string.addfriendhis_to));
				yesView.setClickable(false);
				yesView.setVisibility(View.GONE);
				noView.setClickable(false);
				noView.setVisibility(View.GONE);
			}
			break;

		}

		// Listeners are replaced on each bind, so a recycled row never acts on the message id of
		// the row it showed before.
		yesView.setOnClickListener(new AddFriendHistoryAcceptListener(
				this, fromuserName,
				messageidString));
		noView.setOnClickListener(new DeleteMessageListener(
				this, messageidString,
				fromuserName));

		// Fixes each row at 100 pixels high, since AbsListView.LayoutParams takes pixel sizes.
		convertView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 100));
		return convertView;
	}

}

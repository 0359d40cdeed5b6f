/*
 * Lists room members by nickname, reading directly from the shared ClientSession.chatList, so the
 * list view shows whatever that list holds each time it redraws.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.ChatListItem;

final class RoomMemberAdapter extends BaseAdapter
{
	private RoomChatActivity activity;
	
	RoomMemberAdapter(RoomChatActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getCount() 
	{
		return ClientSession.chatList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Items are identified by position alone; getItem returns the index, not the member.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The row layout is inflated only when no recycled view is passed in.
		if(convertView == null)
		{
			convertView = View.inflate(activity, R.layout.friends_mes_item, null);
		}
		
		ChatListItem item = ClientSession.chatList.get(position);
		String nickname = item.getNickname();		
		TextView tv = (TextView)convertView.findViewById(R.id.tv_nickname);
		// Single-line mode keeps long nicknames from growing the row.
		tv.setSingleLine();
		tv.setText(nickname);
		
		return convertView;
	}
}

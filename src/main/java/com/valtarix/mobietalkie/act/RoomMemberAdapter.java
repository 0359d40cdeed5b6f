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
	public Object getItem(int arg0) 
	{
		return arg0;
	}

	@Override
	public long getItemId(int arg0) 
	{
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2)
	{
		if(arg1 == null)
		{
			arg1 = View.inflate(activity, R.layout.friends_mes_item, null);
		}
		
		ChatListItem item = ClientSession.chatList.get(arg0);
		String nickname = item.getPath();		
		TextView tv = (TextView)arg1.findViewById(R.id.tv_nickname);
		tv.setSingleLine();
		tv.setText(nickname);
		
		return arg1;
	}
}

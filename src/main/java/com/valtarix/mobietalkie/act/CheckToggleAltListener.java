package com.valtarix.mobietalkie.act;

import android.view.View;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

//切换联系人的勾选状态
final class CheckToggleAltListener implements View.OnClickListener
{
	private FriendsListAdapter owner;
	private final String checkState;
	private final int position;
	private final FriendViewHolder holder;
	
	CheckToggleAltListener(FriendsListAdapter friendsListAdapter, String checkState, int position, FriendViewHolder holder) 
	{
		this.owner = friendsListAdapter;
		this.checkState = checkState;
		this.position = position;
		this.holder = holder;
	}

	public final void onClick(View view) 
	{
		if ("checked".equals( this.checkState ))
		{
			ClientSession.contactList.get( this.position ).setCheckState( "unchecked" );
			this.holder.tickButton.setBackgroundResource( R.drawable.point );
			ClientSession.historyList.remove( ClientSession.contactList.get(this.position).getUsername() );
		} 
		else if ("unchecked".equals( this.checkState ))
		{
			ClientSession.contactList.get( this.position ).setCheckState( "checked" );
			this.holder.tickButton.setBackgroundResource( R.drawable.ticked );
			ClientSession.historyList.add( ClientSession.contactList.get(this.position).getUsername() );
		}
		
		this.owner.activity.friendAdapter.notifyDataSetChanged();
	}
}

/*
 * Toggles a contact's check state from its tick view while putting the contact screen into select
 * mode with the bottom bar shown. ClientSession.messageIndex rises or falls by one with each
 * check. When ClientSession.noneChecked() reports nothing checked, the bar is hidden and
 * selectMode goes back to 0. The toggle acts on the checkState captured when the listener was
 * bound.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

//切换联系人的勾选状态并显示或隐藏底部状态条
final class ItemToggleClickListener implements View.OnClickListener
{
	private FriendsAdapter owner;
	private final int position;
	private final String checkState;
	private final ContactViewHolder holder;
	
	ItemToggleClickListener(FriendsAdapter friendsAdapter, int position, String checkState, ContactViewHolder holder) 
	{
		this.owner = friendsAdapter;
		this.position = position;
		this.checkState = checkState;
		this.holder = holder;
	}

	public final void onClick(View view) 
	{
		// Select mode and the bar are set on every click, before the toggle, so an uncheck also
		// reshows the bar. The branch below then hides it if nothing stays checked.
		this.owner.activity.selectMode = 1;
		this.owner.activity.selectedPosition = this.position;
		this.owner.activity.bottomBar.setVisibility(View.VISIBLE);
		this.owner.activity.bottomBar.setAnimation(this.owner.activity.pushUpAnim);
			
		if ( "checked".equals(this.checkState) )
		{
			ClientSession.contactList.get( this.position ).setCheckState( "unchecked" );
			this.holder.tickView.setBackgroundResource( R.drawable.point );
			// For example, going from two checked contacts to one leaves messageIndex at 1.
			ClientSession.messageIndex--;
				
			if ( ClientSession.noneChecked() )
			{
				// Reloading both animations gives the next bar appearance a fresh push-up
				// instance.
				this.owner.activity.pushUpAnim = AnimationUtils.loadAnimation( this.owner.activity, R.anim.push_up );
				this.owner.activity.pushDownAnim = AnimationUtils.loadAnimation( this.owner.activity, R.anim.push_down );
				this.owner.activity.bottomBar.setAnimation( this.owner.activity.pushDownAnim );
				this.owner.activity.bottomBar.setVisibility(View.GONE);
				this.owner.activity.selectMode = 0;
				this.owner.activity.friendsAdapter.notifyDataSetChanged();
			}
		}
		else if ( "unchecked".equals(this.checkState) )
		{
			ClientSession.contactList.get( this.position ).setCheckState( "checked" );
			this.holder.tickView.setBackgroundResource( R.drawable.ticked );
			ClientSession.messageIndex++;
		}
			
		// This runs after either branch, so the nothing-checked case notifies the adapter twice.
		this.owner.activity.friendsAdapter.notifyDataSetChanged();
	}
}

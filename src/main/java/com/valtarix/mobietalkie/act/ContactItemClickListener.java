/*
 * Handles a tap on a contact row. If the row's unread badge shows a positive count, it opens
 * MessageActivity for that position and clears the badge. Otherwise it enters select mode, shows
 * the bottom bar and toggles the contact's check state, keeping ClientSession.messageIndex in step
 * with the number of checked contacts. When ClientSession.noneChecked() reports nothing left
 * checked, the bar slides away and select mode is set back to 0.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

//联系人条目点击: 有未读消息时打开消息界面,否则切换勾选状态
final class ContactItemClickListener implements View.OnClickListener
{
	private FriendsAdapter owner;
	private final ContactViewHolder holder;
	private final int position;
	private final String checkState;

	ContactItemClickListener(FriendsAdapter friendsAdapter, ContactViewHolder contactViewHolder, int position, String checkState)
	{
		this.owner = friendsAdapter;
		this.holder = contactViewHolder;
		this.position = position;
		this.checkState = checkState;
	}

	public final void onClick(View view)
	{
		// A blank badge counts as no unread messages. Text that is not a whole number makes
		// parseInt throw here.
		String unreadCount = this.holder.unreadView.getText().toString().trim();

		if ( (unreadCount != null) && (!"".equals(unreadCount)) && (Integer.parseInt(unreadCount) > 0) )
		{
			Intent intent = new Intent( this.owner.activity, MessageActivity.class);
			// The row position is the only key MessageActivity receives, so it must still index
			// the same contact when that screen reads it.
			intent.putExtra("position", this.position);
			this.owner.activity.startActivity(intent);
			this.holder.unreadView.setVisibility(View.INVISIBLE);//则隐藏unread的view
			this.holder.unreadView.setText("");//并置为空
		}
		else
		{
			// Select mode and the bar are switched on before the toggle, even for an uncheck. The
			// nothing-checked branch below undoes this.
			this.owner.activity.selectMode = 1;
			this.owner.activity.selectedPosition = this.position;
			this.owner.activity.bottomBar.setVisibility(View.VISIBLE);//显示底部状态条
			this.owner.activity.bottomBar.setAnimation(this.owner.activity.pushUpAnim);
			
			if ( "checked".equals(this.checkState) )
			{
				ClientSession.contactList.get( this.position ).setCheckState( "unchecked" );
				this.holder.tickView.setBackgroundResource( R.drawable.point );
				// The count moves with each toggle. For example, with three contacts checked,
				// unchecking one leaves 2.
				ClientSession.messageIndex--;//已选数量减一
				
				if ( ClientSession.noneChecked() )//没有已选联系人，则隐藏状态条
				{
					// Both animations are reloaded so the next time the bar is shown it gets a
					// fresh push-up instance.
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
			
			// This runs on every path of the branch, so the nothing-checked case notifies the
			// adapter twice.
			this.owner.activity.friendsAdapter.notifyDataSetChanged();
		}
	}
	
}

/*
 * Opens UserProfileActivity from a FriendsListAdapter row, passing "state" as 1 and the bound row
 * position as "userindex".
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;
import android.view.View;

//点击后打开用户资料界面
final class OpenUserProfileListener implements View.OnClickListener
{
	private FriendsListAdapter host;
	/**
	 * The position is captured at bind time. If rows are reordered before the click, this index
	 * would point at a different entry.
	 */
	private final int userIndex;
	
	OpenUserProfileListener(FriendsListAdapter friendsListAdapter, int position) 
	{ 
		this.host = friendsListAdapter;
		userIndex = position;
	}

	public final void onClick(View view) 
	{
		Intent intent = new Intent(this.host.activity, UserProfileActivity.class);
		intent.putExtra("state", 1);
		intent.putExtra("userindex", this.userIndex);
		this.host.activity.startActivity(intent);
	}
}

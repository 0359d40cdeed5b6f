/*
 * Opens UserProfileActivity for the row this listener was bound to, passing "state" as 1 and the
 * row position as "userindex".
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;
import android.view.View;

//点击后打开用户资料界面
final class OpenProfileFromListListener implements View.OnClickListener
{
	private FriendsAdapter owner;
	/**
	 * An index is passed instead of a user id, so the list order must be unchanged when the
	 * profile screen reads it.
	 */
	private final int userIndex;
	
	OpenProfileFromListListener(FriendsAdapter friendsAdapter, int position) 
	{
		this.owner = friendsAdapter;
		this.userIndex = position;
	}

	public final void onClick(View view) 
	{
		Intent intent = new Intent( this.owner.activity, UserProfileActivity.class);
		intent.putExtra("state", 1);
		intent.putExtra("userindex", this.userIndex);
		this.owner.activity.startActivity(intent);
	}
}

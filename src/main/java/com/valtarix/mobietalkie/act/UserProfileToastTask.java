/*
 * Shows the profile screen's status message in a short toast and reports a failed friend request,
 * but the failure callback runs only while ClientSession.progressDialog is set.
 */
package com.valtarix.mobietalkie.act;

import android.widget.Toast;

import com.valtarix.mobietalkie.common.ClientSession;

final class UserProfileToastTask implements Runnable
{
	private UserProfileActivity activity;
	
	UserProfileToastTask(UserProfileActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		Toast.makeText(activity, activity.statusMessage, Toast.LENGTH_SHORT).show();
		if(ClientSession.progressDialog != null)
			activity.onFriendRequestResult(false);
	}
}

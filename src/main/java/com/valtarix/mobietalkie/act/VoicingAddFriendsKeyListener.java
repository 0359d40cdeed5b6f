/*
 * On back in the add-friends dialog, syncs the friend checks with updateFriendChecks before
 * dismissing the activity's add dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class VoicingAddFriendsKeyListener implements DialogInterface.OnKeyListener
{
	private VoicingActivity activity;
	
	VoicingAddFriendsKeyListener(VoicingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			activity.updateFriendChecks();
			activity.addDialog.dismiss();
		}
		// False leaves the key unconsumed for the dialog's own handling.
		return false;
	}
}

/*
 * On back in the delete-friends dialog, clears the selections first and then dismisses the
 * activity's delete dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class VoicingDelFriendsKeyListener implements DialogInterface.OnKeyListener
{
	private VoicingActivity activity;
	
	VoicingDelFriendsKeyListener(VoicingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			activity.clearSelections();
			activity.delDialog.dismiss();
		}
		// False leaves the key unconsumed for the dialog's own handling.
		return false;
	}
}

/*
 * Closes the activity's delete dialog, reached through the holder, when the back key reaches a
 * dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogBackKeyListener implements DialogInterface.OnKeyListener
{
	private ExitDialogRunnable holder;
	
	DialogBackKeyListener(ExitDialogRunnable holder)
	{
		this.holder = holder;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			holder.activity.delDialog.dismiss();
		}
		
		// Returning false leaves the key unconsumed, so the dialog's default back handling still
		// runs.
		return false;
	}
}

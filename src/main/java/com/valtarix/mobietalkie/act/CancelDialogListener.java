/*
 * Dialog button handler that cancels the dialog it was clicked in, whichever button was pressed.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
	private ExitDialogRunnable holder;
	
	CancelDialogListener(ExitDialogRunnable holder)
	{
		this.holder = holder;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}

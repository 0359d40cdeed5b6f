/*
 * No-op dialog button handler: the dialog closes through its default button behaviour and the
 * history is left unchanged.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener
{
	private AddFriendHistoryActivity activity;
	
	IgnoreClickListener(AddFriendHistoryActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

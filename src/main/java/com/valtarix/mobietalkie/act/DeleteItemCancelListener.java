/*
 * Cancel button handler for a delete confirmation; it dismisses the dialog and changes nothing
 * else.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class DeleteItemCancelListener implements DialogInterface.OnClickListener
{
	private DeleteItemClickListener holder;
	
	DeleteItemCancelListener(DeleteItemClickListener holder){
		this.holder = holder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class DismissDialogListener2 implements DialogInterface.OnClickListener
{
	private DeleteItemClickListener holder;
	
	DismissDialogListener2(DeleteItemClickListener holder){
		this.holder = holder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

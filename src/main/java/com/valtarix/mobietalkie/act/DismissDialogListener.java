/*
 * Handles the decline button of the remove-recipient dialog by dismissing the dialog, leaving the
 * recipient list as it is.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	private RecipientItemClickListener listener;

		DismissDialogListener(RecipientItemClickListener listener) {
		this.listener = listener;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		paramDialogInterface.dismiss();
	}
}

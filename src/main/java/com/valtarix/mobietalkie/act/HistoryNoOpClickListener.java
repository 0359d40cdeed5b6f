/*
 * Dialog button handler whose click does nothing, leaving only the dialog's own close behaviour on
 * that button.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class HistoryNoOpClickListener implements DialogInterface.OnClickListener {

	private HistoryActivity activity;

	HistoryNoOpClickListener(HistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}

/*
 * Dialog button handler that cancels the dialog, which, unlike dismiss, also runs any cancel
 * listener set on it.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class MainCancelClickListener implements DialogInterface.OnClickListener {
	
	private MainActivity activity;

	MainCancelClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}

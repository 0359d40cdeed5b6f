/*
 * Cancels the dialog whose button was pressed; unlike dismiss, cancel also runs any
 * OnCancelListener set on that dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class SettingCancelClickListener implements DialogInterface.OnClickListener {
	private SettingActivity activity;

	SettingCancelClickListener(SettingActivity paramSettingActivity) {
		activity = paramSettingActivity;
	}

	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		paramDialogInterface.cancel();
	}
}

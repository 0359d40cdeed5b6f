package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

/**
 * Negative button handler for a settings dialog; it only cancels the dialog.
 */
final class SettingDismissCancelListener implements DialogInterface.OnClickListener {
	private SettingActivity activity;

	SettingDismissCancelListener(SettingActivity paramSettingActivity) {
		activity = paramSettingActivity;
	}

	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		paramDialogInterface.cancel();
	}
}

package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

final class ExitAppClickListener implements DialogInterface.OnClickListener {
	private SettingActivity activity;

	ExitAppClickListener(SettingActivity paramSettingActivity) {
		activity = paramSettingActivity;
	}

	/**
	 * Closes the main screen and calls scheduleExit with false to leave the app.
	 */
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		paramDialogInterface.dismiss();
		((MainActivity) ClientSession.mainContext).finish();
		ClientSession.scheduleExit(activity, false);
	}
}

/*
 * Logs out: stores login info per the remember-password setting, turns off automatic reconnect
 * before disconnecting, closes the main screen, opens the login screen with
 * FLAG_ACTIVITY_CLEAR_TOP, then finishes the settings screen.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.content.Intent;

import com.valtarix.mobietalkie.common.ClientSession;

final class LogoutClickListener implements DialogInterface.OnClickListener {
	private SettingActivity activity;

	LogoutClickListener(SettingActivity paramSettingActivity) {
		activity = paramSettingActivity;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		ClientSession.saveLoginInfo(SettingActivity.rememberPassword, activity);
		ClientSession.autoReconnect = false;
		ClientSession.disconnect(activity);
		((MainActivity) ClientSession.mainContext).finish();
		Intent localIntent = new Intent(activity, LoginActivity.class);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(localIntent);
		activity.finish();
	}
}

/*
 * Dialog button handler that opens LoginActivity and then finishes the welcome screen, so going
 * back from login does not return to it.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.content.Intent;

final class WelcomeToLoginClickListener implements DialogInterface.OnClickListener {
	private WelcomeActivity activity;

	WelcomeToLoginClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}

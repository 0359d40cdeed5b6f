/*
 * Click handler for a login dialog that reports completion to the dialog's listener before
 * dismissing it.
 */
package com.valtarix.mobietalkie.a;

import android.view.View;

final class CloseClickListener implements android.view.View.OnClickListener {

	private LoginDialog dialog;

	CloseClickListener(LoginDialog loginDialog) {
		dialog = loginDialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.listener.onFinished();
		dialog.dismiss();
	}
}

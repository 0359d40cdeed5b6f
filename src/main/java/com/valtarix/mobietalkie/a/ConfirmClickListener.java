package com.valtarix.mobietalkie.a;

import android.view.View;

final class ConfirmClickListener implements android.view.View.OnClickListener {

	private ConfirmDialog dialog;

	ConfirmClickListener(ConfirmDialog confirmdialog) {
		dialog = confirmdialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.listener.onFinished();
		dialog.dismiss();
	}
}

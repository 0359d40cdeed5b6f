/*
 * Builds a dialog with no title and two buttons side by side, and it cannot be cancelled. The
 * dialog itself handles the confirm button: it closes the dialog, then asks the SignInClient to
 * authorize with the same ResponseListener, so the client reports the token or the error straight
 * to that listener. The close button is handed to CloseClickListener together with the dialog.
 */
package com.valtarix.mobietalkie.a;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Login dialog of the sign-in client: the confirm button signs in, the close button
 * (CloseClickListener) tells the listener that the login was left.
 */
final class LoginDialog extends Dialog implements View.OnClickListener {
	ResponseListener listener;
	private final SignInClient client;

	LoginDialog(Context context, SignInClient client, ResponseListener listener) {
		super(context);
		this.client = client;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The Back key does not cancel the dialog, so one of the two buttons has to close it.
		setCancelable(false);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);

		Button confirmButton = new Button(getContext());
		confirmButton.setText(android.R.string.ok);
		confirmButton.setOnClickListener(this);

		Button closeButton = new Button(getContext());
		closeButton.setText(android.R.string.cancel);
		closeButton.setOnClickListener(new CloseClickListener(this));

		layout.addView(confirmButton);
		layout.addView(closeButton);
		setContentView(layout);
	}

	@Override
	public final void onClick(View view) {
		// The dialog is dismissed before authorize runs, because authorize reports to the listener
		// on this same call.
		dismiss();
		client.authorize(listener);
	}
}

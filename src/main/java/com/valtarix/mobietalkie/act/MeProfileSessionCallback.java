package com.valtarix.mobietalkie.act;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.a.ProtocolException;
import com.valtarix.mobietalkie.a.RequestSender;
import com.valtarix.mobietalkie.a.ResponseListener;
import com.valtarix.mobietalkie.a.ServerException;

/**
 * After the social sign-in it asks for the "me" profile; GraphResponseHandler then registers and
 * logs in with it.
 */
final class MeProfileSessionCallback implements ResponseListener {
	/**
	 * The task whose activity supplies both the sign-in client and the context for the toasts.
	 */
	final LoginInitTask owner;

	MeProfileSessionCallback(LoginInitTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onSuccess(Bundle extra) {
		// This runs only after sign-in succeeds. The "me" request is a GET with no parameters, and
		// GraphResponseHandler receives the answer.
		new RequestSender(owner.activity.signInClient).sendRequest("me", new Bundle(), "GET",
				new GraphResponseHandler(this));
	}

	@Override
	public final void onProtocolError(ProtocolException protocolException) {
		// Both error paths log the error and show the same login-failure toast, so the user stays
		// on the login screen.
		Log.w("MeProfileSessionCallback", "sign-in error: " + protocolException.getMessage());
		Toast.makeText(owner.activity, owner.activity.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onServerError(ServerException serverException) {
		Log.w("MeProfileSessionCallback", "sign-in error: " + serverException.getMessage());
		Toast.makeText(owner.activity, owner.activity.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onFinished() {
		// the login dialog was closed: stay on the login screen
	}
}

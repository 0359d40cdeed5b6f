package com.valtarix.mobietalkie.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.social.signin.SignInService;

import java.io.IOException;

/**
 * Client of the social sign-in service: shows its login dialog, keeps the access token it gives and
 * makes requests with that token.
 */
public final class SignInClient {
	final String appId;
	private String accessToken;

	public SignInClient(String appId) {
		this.appId = appId;
	}

	// Shows the login dialog; its confirm button calls authorize, its close button onFinished.
	public final void login(Activity activity, ResponseListener listener) {
		new LoginDialog(activity, this, listener).show();
	}

	// Signs in for appId and hands the access token to the listener.
	final void authorize(ResponseListener listener) {
		// The result is stored even when null, so a failed login also drops any earlier token.
		accessToken = SignInService.login(appId);
		if (accessToken == null) {
			listener.onServerError(new ServerException("login failed"));
		} else {
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			listener.onSuccess(values);
		}
	}

	// The sign-in runs in LoginDialog, not in another activity, so no activity result is its own.
	public final void handleResult(int requestCode, int resultCode, Intent data) {
	}

	public final void logout(Context context) throws IOException {
		SignInService.logout(accessToken);
		// Cleared only after logout returns; if logout throws, the old token stays for later
		// requests.
		accessToken = null;
	}

	public final String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		// Uses the token from the last authorize. It is null before any login and after logout.
		return SignInService.request(accessToken, graphPath, httpMethod);
	}
}

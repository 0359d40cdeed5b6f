/*
 * Handles the cancel button of the login-error dialog. It opens the voicing screen when no user is
 * remembered and the login screen otherwise, then finishes the welcome activity.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.content.Intent;

final class LoginErrorCancelListener implements DialogInterface.OnClickListener {

    private WelcomeActivity activity;

    LoginErrorCancelListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        if (!activity.isRememberedUser()) {
            // No voiceType extra is added here, unlike the matching branch in
            // WelcomeActivity.attemptLogin.
            intent.setClass(activity, VoicingActivity.class);
        } else {
            intent.setClass(activity, LoginActivity.class);
        }
        activity.startActivity(intent);
        activity.finish();
    }
}

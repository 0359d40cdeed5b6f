/*
 * Back key handler for the welcome screen's version dialog, with the same logic as
 * WelcomeVersionClickListener, so Back acts like the dialog's button. When the checker is ticked,
 * the shown version is saved under the version key in the walkiecalkie preferences before login
 * starts.
 */
package com.valtarix.mobietalkie.act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.valtarix.mobietalkie.common.ClientSession;

final class WelcomeBackKeyListener implements android.content.DialogInterface.OnKeyListener {
    private WelcomeActivity activity;
    /**
     * The checker's tick state decides whether the version is remembered.
     */
    private final DialogShowRowLayout versionChecker;
    private final String version;

    WelcomeBackKeyListener(WelcomeActivity activity, DialogShowRowLayout checker, String versionText) {
        this.activity = activity;
        versionChecker = checker;
        version = versionText;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every key but Back falls through and is left unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An update type of "0" means carry on to login; any other value cancels and
            // schedules the exit.
            if ("0".equals(activity.updateType)) {
                if (versionChecker.isTicked()) {
                    // commit writes synchronously, so the version is stored before attemptLogin
                    // runs.
                    SharedPreferences.Editor editor = activity.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).edit();
                    editor.putString("version", version);
                    editor.commit();
                }
                // On this path login starts before the dialog is cancelled, while the exit path
                // cancels first.
                activity.attemptLogin();
                dialog.cancel();
            } else {
                dialog.cancel();
                ClientSession.scheduleExit(activity, false);
            }
        }
        return false;
    }
}

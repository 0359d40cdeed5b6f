/*
 * Button handler for the welcome screen's version dialog. With update type "0" it may remember the
 * shown version and then starts login; any other type cancels and schedules the exit with the flag
 * false.
 */
package com.valtarix.mobietalkie.act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.valtarix.mobietalkie.common.ClientSession;

final class WelcomeVersionClickListener implements android.content.DialogInterface.OnClickListener {
    private WelcomeActivity activity;
    private final DialogShowRowLayout versionChecker;
    private final String version;

    WelcomeVersionClickListener(WelcomeActivity activity, DialogShowRowLayout checker, String versionText) {
        this.activity = activity;
        versionChecker = checker;
        version = versionText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // "0".equals handles null, so a null updateType takes the exit branch.
        if ("0".equals(activity.updateType)) {
            // Only a ticked checker saves the version; when it is unticked, any earlier saved
            // value stays.
            if (versionChecker.isTicked()) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).edit();
                editor.putString("version", version);
                // commit is synchronous, so the value is stored before attemptLogin runs.
                editor.commit();
            }
            activity.attemptLogin();
            dialog.cancel();
        } else {
            dialog.cancel();
            ClientSession.scheduleExit(activity, false);
        }
    }
}

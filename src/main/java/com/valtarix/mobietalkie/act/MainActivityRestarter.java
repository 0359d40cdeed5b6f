/*
 * Runnable that, unless MainActivity is returning home, closes any open message dialog and starts
 * MainActivity again, passing ClientSession.pendingText as the "id" extra.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;

import com.valtarix.mobietalkie.common.ClientSession;

final class MainActivityRestarter implements Runnable {
    private MainActivity activity;

    MainActivityRestarter(MainActivity mainactivity) {
        activity = mainactivity;
    }

    @Override
    public final void run() {
        if (!activity.returningHome) {
            if (activity.messageDialog != null) {
                activity.messageDialog.dismiss();
                // Clearing the field means a later run skips the dismiss instead of closing the
                // same dialog again.
                activity.messageDialog = null;
            }
            Intent intent = new Intent();
            intent.putExtra("id", ClientSession.pendingText);
            intent.setClass(ClientSession.appContext, MainActivity.class);
            activity.startActivity(intent);
        }
    }
}

/*
 * Shows the welcome screen's errorMessage as a short toast; when hasError is set, startRunnable is
 * posted to run 2000 ms later.
 */
package com.valtarix.mobietalkie.act;

import android.widget.Toast;

final class WelcomeToastTask implements Runnable {
    private WelcomeActivity activity;

    WelcomeToastTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_SHORT).show();
        if (activity.hasError) {
            activity.uiHandler.postDelayed(activity.startRunnable, 2000L);
        }
    }
}

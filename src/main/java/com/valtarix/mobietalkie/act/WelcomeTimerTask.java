/*
 * Welcome timer tick: when locationFallback is set it forces counter to 7, then posts
 * updateRunnable through the handler, because a TimerTask runs off the UI thread.
 */
package com.valtarix.mobietalkie.act;

import java.util.TimerTask;

final class WelcomeTimerTask extends TimerTask {
    private WelcomeActivity activity;

    WelcomeTimerTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.locationFallback) {
            activity.counter = 7;
        }
        activity.uiHandler.post(activity.updateRunnable);
    }
}

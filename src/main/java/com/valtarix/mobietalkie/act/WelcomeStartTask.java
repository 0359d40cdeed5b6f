package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Runnable that hands the welcome screen to ClientSession.scheduleExit with the flag false.
 */
final class WelcomeStartTask implements Runnable {
    private WelcomeActivity activity;

    WelcomeStartTask(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ClientSession.scheduleExit(activity, false);
    }
}

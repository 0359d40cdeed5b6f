package com.valtarix.mobietalkie.act;

import android.content.Intent;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Opens login, disconnects, stops the random thread and closes the voice screen.
 */
final class VoicingLogoutRunnable implements Runnable {
    private VoicingActivity activity;

    VoicingLogoutRunnable(VoicingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        // The disconnect comes after the login screen is started.
        ClientSession.disconnect(activity);
        // The disconnect closed the socket, so the random thread's read ends it; Thread.stop throws on Android.
        if (activity.randomThread != null && activity.randomThread.isAlive()) {
            activity.randomThread.interrupt();
        }
        VoicingActivity.releaseResources(activity);
        activity.finish();
    }
}

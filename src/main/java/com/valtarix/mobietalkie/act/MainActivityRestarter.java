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
        if (!activity.exiting) {
            if (activity.waitDialog != null) {
                activity.waitDialog.dismiss();
                activity.waitDialog = null;
            }
            Intent intent = new Intent();
            intent.putExtra("id", ClientSession.pendingText);
            intent.setClass(ClientSession.appContext, MainActivity.class);
            activity.startActivity(intent);
        }
    }
}

package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Back key on the download-again dialog: update type "0" goes to login, any other value cancels
 * and schedules the exit.
 */
final class ExitKeyListener implements DialogInterface.OnKeyListener {

    private ShowDownloadAgainDialogRunnable owner;

    ExitKeyListener(ShowDownloadAgainDialogRunnable owner) {
        this.owner = owner;
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The event is never consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("0".equals(owner.activity.updateType)) {
                owner.activity.attemptLogin();
                dialog.cancel();
            } else {
                dialog.cancel();
                ClientSession.scheduleExit(owner.activity, false);
            }
        }
        return false;
    }
}

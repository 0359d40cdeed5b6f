package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Cancel on the download-again dialog: update type "0" goes to login, any other value cancels
 * and schedules the exit, as the Back key does.
 */
final class DownloadAgainCancelListener implements android.content.DialogInterface.OnClickListener {

    private ShowDownloadAgainDialogRunnable owner;

    DownloadAgainCancelListener(ShowDownloadAgainDialogRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        // A null updateType takes the exit branch. Login starts before the cancel; in the other
        // branch the dialog goes first.
        if ("0".equals(owner.activity.updateType)) {
            owner.activity.attemptLogin();
            dialog.cancel();
        } else {
            dialog.cancel();
            ClientSession.scheduleExit(owner.activity, false);
        }
    }
}

package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

/**
 * The confirm button goes straight to login, whatever the update type.
 */
final class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {

    private ShowDownloadAgainDialogRunnable owner;

    ExitConfirmListener(ShowDownloadAgainDialogRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.activity.attemptLogin();
        dialog.cancel();
    }
}

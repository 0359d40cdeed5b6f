/*
 * Retry button of the download-again dialog: cancels the dialog, then starts a new
 * ApkDownloadRetryThread that is given this listener.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class RetryClickListener implements android.content.DialogInterface.OnClickListener {

    final ShowDownloadAgainDialogRunnable owner;

    RetryClickListener(ShowDownloadAgainDialogRunnable owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        (new ApkDownloadRetryThread(this)).start();
    }
}

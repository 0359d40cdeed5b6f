/*
 * Builds and shows an exit confirmation dialog for a voicing screen, picking its message from
 * ClientSession.voiceType, with OK, Cancel and key presses each handled by a listener that
 * receives this runnable.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class ExitDialogRunnable implements Runnable {
    /**
     * Package-visible, so code in this package that holds the runnable, such as the three
     * listeners built below, can read the activity through it.
     */
    final VoicingActivity activity;

    ExitDialogRunnable(VoicingActivity paramVoicingActivity) {
        activity = paramVoicingActivity;
    }

    public final void run() {
        String dialogContent;

        // A voiceType of 0 selects the plain exit text; every other status selects the user exit
        // text.
        if (ClientSession.voiceType == 0) {
            dialogContent = activity.getString(R.string.voicing_exit);
        } else {
            dialogContent = activity.getString(R.string.voicing_userexit);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(dialogContent);
        dialogBuilder.setPositiveButton(activity.getString(R.string.ok), new VoicingExitConfirmListener(this));
        dialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new CancelDialogListener(this));
        dialogBuilder.setOnKeyListener(new DialogBackKeyListener(this));
        dialogBuilder.show();
    }
}

/*
 * Confirm button of the logout dialog shown by ShowOnceDialogTask.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Logout resets state, schedules the exit with the flag true and closes the voice and room screens.
 */
final class LogoutConfirmListener implements DialogInterface.OnClickListener {

    private ShowOnceDialogTask owner;

    LogoutConfirmListener(ShowOnceDialogTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        MainActivity.resetOnLogout();
        // serverClosedShown is set back to false as part of the reset.
        ClientSession.serverClosedShown = false;
        dialog.dismiss();
        ClientSession.scheduleExit(owner.activity, true);
        // Both contexts are stored as plain contexts; each is cast back to its activity and
        // finished only when set.
        if (ClientSession.voicingContext != null) {
            ((VoicingActivity) ClientSession.voicingContext).finish();
        }
        if (ClientSession.backgroundContext != null) {
            ((RoomChatActivity) ClientSession.backgroundContext).finish();
        }
        // System.gc only asks the runtime for a collection, which it may skip.
        System.gc();
    }
}

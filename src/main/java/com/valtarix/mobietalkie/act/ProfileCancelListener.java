/*
 * Cancel button for a profile dialog: clears ignoreChatRefusal and the shared progressDialog
 * reference, then cancels the dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

final class ProfileCancelListener implements android.content.DialogInterface.OnClickListener {

    private UserProfileActionListener owner;

    ProfileCancelListener(UserProfileActionListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        ClientSession.ignoreChatRefusal = false;
        // Only the reference is dropped; nothing is dismissed here.
        ClientSession.progressDialog = null;
        dialog.cancel();
    }
}

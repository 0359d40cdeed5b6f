/*
 * Dialog button on the user profile screen that cancels the clicked dialog, for any button.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class UserProfileDismissListener implements android.content.DialogInterface.OnClickListener {
    private UserProfileActivity activity;

    UserProfileDismissListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

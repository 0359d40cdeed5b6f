/*
 * Dialog button that sets returningHome on the owner task's activity. It then starts MainActivity
 * through the application context class and passes ClientSession.pendingText as the id extra.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.content.Intent;

import com.valtarix.mobietalkie.common.ClientSession;

final class DialogGoHomeListener implements android.content.DialogInterface.OnClickListener {

    private MessageDialogTask owner;

    DialogGoHomeListener(MessageDialogTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.activity.returningHome = true;
        Intent intent = new Intent();
        intent.putExtra("id", ClientSession.pendingText);
        intent.setClass(ClientSession.appContext, MainActivity.class);
        owner.activity.startActivity(intent);
    }
}

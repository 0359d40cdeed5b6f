/*
 * Confirm button that asks the server about the profile's friend. Unless the session is
 * disconnected, it writes a 35-byte packet holding the friend's name to the session socket. It
 * then shows a spinner progress dialog in the shared ClientSession slot, whose cancel goes to the
 * activity's cancelListener.
 */
package com.valtarix.mobietalkie.act;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

final class SendAskListener implements android.content.DialogInterface.OnClickListener {

    private UserProfileActionListener owner;

    SendAskListener(UserProfileActionListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (!ClientSession.exitIfDisconnected()) {
            try {
                DataOutputStream stream = new DataOutputStream(ClientSession.socket.getOutputStream());
                // 35-byte packet: command code, length 30, user name from offset 5
                byte[] packet = new byte[35];
                // Byte 0 holds digitCode50, and bytes 1 and 2 hold 30 in big-endian order; bytes 3
                // and 4 stay zero.
                packet[0] = (byte) ClientSession.digitCode50;
                packet[1] = 0;
                packet[2] = 30;
                byte[] bytes = owner.activity.friendName.getBytes("utf-8");
                // A name over 30 UTF-8 bytes overflows the array, and the catch then schedules the
                // exit.
                for (int i1 = 0; i1 < bytes.length; i1++) {
                    packet[i1 + 5] = bytes[i1];
                }
                stream.write(packet);
            } catch (Exception e) {
                e.printStackTrace();
                ClientSession.scheduleExit(owner.activity.getApplicationContext(), true);
            }
        }
        // This part runs even when the send was skipped or failed, so the spinner shows in every
        // case.
        ClientSession.ignoreChatRefusal = false;
        // The dialog is built on the application context and kept in the shared slot, which
        // ProfileCancelListener later clears.
        ClientSession.progressDialog = new ProgressDialog(ClientSession.appContext);
        ClientSession.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        ClientSession.progressDialog.setMessage(owner.activity.getString(R.string.userprofile_sendask));
        ClientSession.progressDialog.show();
        if (ClientSession.progressDialog != null) {
            ClientSession.progressDialog.setOnCancelListener(owner.activity.cancelListener);
        }
    }
}

/*
 * Confirm button for leaving a chat: it tells the server over the session socket which peer is
 * being left, then closes the dialog and returns to MainActivity.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.content.Intent;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

final class ChatExitClickListener implements android.content.DialogInterface.OnClickListener {
    private ChatActivity activity;

    ChatExitClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i1 = 0;
        // When exitIfDisconnected returns true, the packet is skipped but navigation still happens.
        if (!ClientSession.exitIfDisconnected()) {
            try {
                DataOutputStream stream = new DataOutputStream(ClientSession.socket.getOutputStream());
                // 35-byte packet: command code, length 30, user name from offset 5
                byte[] packet = new byte[35];
                // Byte 0 holds the command code, and bytes 1 and 2 hold 0 and 30, which is the
                // length 30 in big-endian order; bytes 3 and 4 stay zero.
                packet[0] = (byte) ClientSession.msgCode58;
                packet[1] = 0;
                packet[2] = 30;
                byte[] bytes = activity.peerUserName.getBytes("utf-8");
                // Copies the UTF-8 name into the 30-byte field, so a 4-byte name fills offsets 5
                // to 8 and the rest stay zero. A name over 30 bytes runs past the array end and
                // throws ArrayIndexOutOfBoundsException, which the catch handles like a failed
                // send.
                for (; i1 < bytes.length; i1++) {
                    packet[i1 + 5] = bytes[i1];
                }
                stream.write(packet);
            } catch (Exception e) {
                // A failed send schedules the exit with the flag true.
                ClientSession.scheduleExit(activity.getApplicationContext(), true);
                e.printStackTrace();
            }
        }
        dialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("id", ClientSession.pendingText);
        intent.setClass(ClientSession.appContext, MainActivity.class);
        activity.startActivity(intent);
    }
}

/*
 * Handles a tap on the accept button in the friend-request history list. If the activity's
 * addFriend call succeeds and the session is still connected, it writes a fixed-size packet
 * carrying the friend id to the session socket. It then deletes the pending offline message row
 * and reloads the history. A failure while sending schedules an exit.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

import java.io.DataOutputStream;

final class AddFriendHistoryAcceptListener implements View.OnClickListener {

    private AddFriendHistoryAdapter adapter;
    private final String friendId;
    private final String messageId;

    AddFriendHistoryAcceptListener(AddFriendHistoryAdapter adapter, final String friend, final String message) {
        this.adapter = adapter;
        friendId = friend;
        messageId = message;
    }

    @Override
    public final void onClick(View v) {
        // Only packet sending depends on addFriend; the row delete and history reload below run
        // either way.
        if (adapter.activity.addFriend(friendId)) {
            AddFriendHistoryActivity activity = adapter.activity;
            if (!ClientSession.exitIfDisconnected()) {
                try {
                    // 35-byte packet: header, 0, 30, two unused bytes, then the friend id in UTF-8
                    DataOutputStream stream = new DataOutputStream(ClientSession.socket.getOutputStream());
                    byte[] packet = new byte[35];
                    for (int j = 0; j < 35; j++) {
                        packet[j] = 0;
                    }
                    packet[0] = (byte) ClientSession.msgCode65;
                    packet[1] = 0;
                    packet[2] = 30;
                    byte[] bytes = friendId.getBytes("utf-8");
                    // Copying starts at offset 5, so ids of up to 30 UTF-8 bytes fit; a 12-byte id
                    // fills bytes 5 to 16 and the rest stay zero. A longer id overruns the array,
                    // and the exception reaches the catch below.
                    for (int i = 0; i < bytes.length; i++) {
                        packet[i + 5] = bytes[i];
                    }
                    stream.write(packet);
                } catch (Exception e) {
                    // Any encoding or write exception ends the session through scheduleExit with
                    // true.
                    ClientSession.scheduleExit(activity.getApplicationContext(), true);
                    e.printStackTrace();
                }
            }
        }
        BaseDatabase db = AssetDatabase.getInstance(adapter.activity);
        try {
            // Only the row with flag 11 and this message id is removed; if the delete throws, the
            // method returns early and the history is not reloaded.
            db.delete("MESSAGEOFFLINE", " flag = 11 and mesid = " + messageId);
        } catch (Exception e) {
            return;
        } finally {
            // The finally block closes the database on both the normal path and the early return.
            db.close();
        }

        adapter.activity.loadHistory();
    }
}

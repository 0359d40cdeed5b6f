/*
 * Handles rejecting a friend request from the history list: it deletes the matching offline
 * message row, reloads the history, and then sends a rejection for the peer through the activity.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;

import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

final class DeleteMessageListener implements View.OnClickListener {

    private AddFriendHistoryAdapter adapter;
    private final String messageId;
    private final String peerId;

    DeleteMessageListener(AddFriendHistoryAdapter adapter, final String message, final String peer) {
        this.adapter = adapter;
        messageId = message;
        peerId = peer;
    }

    @Override
    public final void onClick(View v) {
        BaseDatabase db = AssetDatabase.getInstance(adapter.activity);
        try {
            db.delete("MESSAGEOFFLINE", " flag = 11 and mesid = " + messageId);
        } catch (Exception e) {
            // If the delete throws, both the reload and the rejection are skipped, so nothing is
            // sent to the peer.
            return;
        } finally {
            db.close();
        }

        adapter.activity.loadHistory();
        // Reloading runs before the rejection, so the row is already gone from the list when the
        // rejection goes out.
        adapter.activity.sendFriendRejection(peerId);
    }
}

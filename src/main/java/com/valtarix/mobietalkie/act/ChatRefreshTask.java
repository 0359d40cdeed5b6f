/*
 * Appends an outgoing message to the chat list: a ChatMessage built from the session photo,
 * chatPeerName, messageText, messageType and the current timestamp, after which the list scrolls
 * to it.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.ChatMessage;

final class ChatRefreshTask implements Runnable {
    private ChatActivity activity;

    ChatRefreshTask(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ChatMessage chatMessage = new ChatMessage(ClientSession.photoBitmap, activity.chatPeerName, activity.messageText, "0", activity.currentTimestamp(), activity.messageType);
        chatMessage.deactivate();
        activity.messageAdapter.addItem(chatMessage);
        // The adapter is set again before notifying, so the list rebinds all rows.
        activity.messageList.setAdapter(activity.messageAdapter);
        activity.messageAdapter.notifyDataSetChanged();
        // Puts the newest item 10 pixels below the top of the list.
        activity.messageList.setSelectionFromTop(activity.messageAdapter.getCount() - 1, 10);
    }
}

/*
 * Adds the activity's pending message to the shared room list. The ChatMessage is built from the
 * pending user's photo, pendingUser, pendingNickname, pendingFlag and the current formatted time,
 * and then the room adapter is told to redraw.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.ChatMessage;

final class VoicingRefreshRunnable implements Runnable {
    private VoicingActivity activity;

    VoicingRefreshRunnable(VoicingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ChatMessage chatMessage = new ChatMessage(
                VoicingActivity.fetchUserPhoto(activity.pendingUser),
                activity.pendingUser, activity.pendingNickname, "0",
                ClientSession.formatNow(), activity.pendingFlag);
        chatMessage.deactivate();
        ClientSession.roomMessageAdapter.addItem(chatMessage);
        ClientSession.roomMessageAdapter.notifyDataSetChanged();
    }
}

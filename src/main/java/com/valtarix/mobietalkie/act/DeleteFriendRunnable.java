package com.valtarix.mobietalkie.act;

import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

import java.util.Collections;

/**
 * Runs on the UI thread after a friend is removed: drops the friend from the contacts, re-sorts
 * them, refreshes the list and shows a toast.
 */
final class DeleteFriendRunnable implements Runnable {
    private ServerMessageReader holder;
    private final String friendName;

    DeleteFriendRunnable(ServerMessageReader paramServerMessageReader, String paramString) {
        this.holder = paramServerMessageReader;
        this.friendName = paramString;
    }

    public final void run() {
        int index = ClientSession.indexOfContact(friendName);
        if (index != -1)
            ClientSession.contactList.remove(index);
        Collections.sort(ClientSession.contactList, holder.activity.contactComparator);
        holder.activity.friendsAdapter.notifyDataSetChanged();
        // String.valueOf turns a null friendName into the text "null" rather than throwing.
        Toast.makeText(ClientSession.appContext,
                new StringBuilder(String.valueOf(this.friendName)).append(this.holder.activity.getString(R.string.main_deletefriend)).toString(), Toast.LENGTH_SHORT).show();
    }
}

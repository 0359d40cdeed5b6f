/*
 * Send button: input that is not empty is converted to HTML and handed to addMessageItem with type
 * 0.
 */
package com.valtarix.mobietalkie.act;

import android.text.Html;
import android.view.View;

final class ChatSendClickListener implements android.view.View.OnClickListener {
    private ChatActivity activity;

    ChatSendClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.inputEdit.getText().toString().compareTo("") != 0) {
            // Strips every tag except br and img, so that '<p dir="ltr">hi<img src="5"></p>'
            // becomes 'hi<img src="5">'.
            activity.messageText = Html.toHtml(activity.inputEdit.getText()).replaceAll("<(?!br|img)[^>]+>", "").trim();
            activity.addMessageItem(activity.messageText, (byte) 0);
        }
    }
}

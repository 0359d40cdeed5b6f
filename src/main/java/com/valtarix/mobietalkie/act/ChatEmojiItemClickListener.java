/*
 * Handles a tap in the emoji popup: the picked item becomes an img tag, rendered through the
 * activity's image getter, appended to the input, and the popup closes.
 */
package com.valtarix.mobietalkie.act;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

final class ChatEmojiItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    private ChatActivity activity;

    ChatEmojiItemClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView av, View view, int position, long id) {
        // The item's text becomes the src value that the image getter receives.
        String html = "<img src='" + activity.emotionAdapter.getItem(position) + "'/>";
        activity.inputEdit.append(Html.fromHtml(html, activity.imageGetter, null));
        activity.emotionPopup.dismiss();
    }
}

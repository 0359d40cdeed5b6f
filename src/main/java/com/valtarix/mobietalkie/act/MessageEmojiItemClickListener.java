/*
 * Inserts the tapped emoji into the message input as an <img> tag whose src is the emoji adapter's
 * item. emojiImageGetter turns it into an image, and then the emoji popup is dismissed.
 */
package com.valtarix.mobietalkie.act;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

final class MessageEmojiItemClickListener implements
		AdapterView.OnItemClickListener {
	private MessageActivity activity;

		MessageEmojiItemClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> paramAdapterView,View paramView, int position, long paramLong) {
		activity.inputText.append(Html.fromHtml(
				"<img src='" + activity.emojiAdapter.getItem(position) + "'/>",
				activity.emojiImageGetter, null));
		activity.emojiPopup.dismiss();
	}
}

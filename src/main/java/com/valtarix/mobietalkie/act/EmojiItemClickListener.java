/*
 * Inserts the tapped emoji into the room chat input as an <img> whose src is the adapter item. The
 * image is rendered through imageGetter, and then the emoji popup closes.
 */
package com.valtarix.mobietalkie.act;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

final class EmojiItemClickListener implements
		AdapterView.OnItemClickListener {
	private RoomChatActivity activity;

		EmojiItemClickListener(RoomChatActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> paramAdapterView,View paramView, int position, long paramLong) {
		activity.inputText.append(Html.fromHtml("<img src='" + activity.emotionAdapter.getItem(position) + "'/>", activity.imageGetter, null));
		activity.popupWindow.dismiss();
	}
}

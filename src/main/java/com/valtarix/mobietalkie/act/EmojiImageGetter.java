/*
 * Resolves <img> sources in the room chat input into drawables. It reads each source as a numeric
 * resource id and sizes the image to 35 by 35 pixels.
 */
package com.valtarix.mobietalkie.act;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class EmojiImageGetter implements Html.ImageGetter {
	private RoomChatActivity activity;

		EmojiImageGetter(RoomChatActivity activity) {
		this.activity = activity;
	}

	public final Drawable getDrawable(String source) {
		int i = Integer.parseInt(source);
		Drawable localDrawable = activity.getResources().getDrawable(i);
		localDrawable.setBounds(0, 0, 35, 35);
		return localDrawable;
	}
}

/*
 * Turns each <img> source in message text into a drawable by parsing the source as a resource id.
 * Each image is given 35 by 35 pixel bounds.
 */
package com.valtarix.mobietalkie.act;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class MessageImageGetter implements Html.ImageGetter {

    private MessageActivity activity;

        MessageImageGetter(MessageActivity activity) {
        this.activity = activity;
    }   

	public final Drawable getDrawable(String source) {
		int i = Integer.parseInt(source);
		Drawable localDrawable = activity.getResources().getDrawable(i);
		localDrawable.setBounds(0, 0, 35, 35);
		return localDrawable;
	}
}

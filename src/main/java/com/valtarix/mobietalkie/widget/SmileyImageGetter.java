/*
 * Resolves image sources in HTML message text to drawables for Html.fromHtml, treating each source
 * string as a drawable resource id.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.valtarix.mobietalkie.R;

final class SmileyImageGetter implements Html.ImageGetter {
	private MessageItemView panel;
	SmileyImageGetter(MessageItemView itemView) {
		this.panel = itemView;
	}

	@Override
	public final Drawable getDrawable(String source) {
		int id;
		Drawable d;

		// A source that is not a number, or not a valid id, falls back to smiley_0; either way the
		// image is sized 35 by 35.
		try {
			id = Integer.parseInt(source);
			d = panel.getResources().getDrawable(id);
			d.setBounds(0, 0, 35, 35);
		} catch (Exception e) {
			id = R.drawable.smiley_0;
			d = panel.getResources().getDrawable(id);
			d.setBounds(0, 0, 35, 35);
		}

		return d;
	}
}

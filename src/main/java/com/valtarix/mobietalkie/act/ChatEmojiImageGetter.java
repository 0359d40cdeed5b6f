/*
 * Resolves the img sources that emoji picks put into chat text: each source string is a drawable
 * resource id.
 */
package com.valtarix.mobietalkie.act;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class ChatEmojiImageGetter implements android.text.Html.ImageGetter {
    private ChatActivity activity;

    ChatEmojiImageGetter(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Drawable getDrawable(String source) {
        // The source must be a decimal int; any other text throws NumberFormatException.
        int resId = Integer.parseInt(source);
        Drawable drawable = activity.getResources().getDrawable(resId);
        // Fixed 35 by 35 pixel bounds give the inline image its size.
        drawable.setBounds(0, 0, 35, 35);
        return drawable;
    }
}

/*
 * Holder of four view references for one list row: two image views, a text view and a relative
 * layout.
 */
package com.valtarix.mobietalkie.widget;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ChatItemHolder
{
	ImageView icon;
    TextView label;
    ImageView badge;
    RelativeLayout rootLayout;
}

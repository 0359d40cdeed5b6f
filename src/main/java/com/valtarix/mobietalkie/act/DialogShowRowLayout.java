/*
 * Lays out a centered horizontal row of a button acting as a tick box and a label. Taps on either
 * one go to a ToggleTickListener holding this row and the button, and isTicked reports the
 * selected flag.
 */
package com.valtarix.mobietalkie.act;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;

final class DialogShowRowLayout extends LinearLayout {
	/**
	 * Starts unticked; read through isTicked.
	 */
	boolean selected = false;

	public DialogShowRowLayout(Context context) {
		super(context);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);

		// 选择框
		Button checkbox = new Button(context);
		checkbox.setBackgroundResource(R.drawable.point);

		// 文字
		TextView showView = new TextView(context);
		showView.setText(context.getString(R.string.dialog_show));
		showView.setTextSize(15);
		showView.setPadding(15, 8, 0, 0);

		checkbox
				.setOnClickListener(new ToggleTickListener(
						this, checkbox));
		showView.setOnClickListener(new ToggleTickListener(
				this, checkbox));

		addView(checkbox);
		addView(showView);
	}

	public boolean isTicked() {
		return selected;
	}
}

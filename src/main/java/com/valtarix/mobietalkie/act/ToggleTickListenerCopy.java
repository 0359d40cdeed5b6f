package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.Button;

import com.valtarix.mobietalkie.R;

/**
 * Same toggle as ToggleTickListener: flips state.selected and sets the ticked or point image
 * accordingly.
 */
final class ToggleTickListenerCopy implements View.OnClickListener {
	private DialogShowRowLayout state;
	private final Button button;

	ToggleTickListenerCopy(DialogShowRowLayout state, Button button) {
		this.state = state;
		this.button = button;
	}

	public final void onClick(View arg0) {
		if (state.selected) {
			state.selected = false;
			button.setBackgroundResource(R.drawable.point);
		} else {
			state.selected = true;
			button.setBackgroundResource(R.drawable.ticked);
		}
	}
}

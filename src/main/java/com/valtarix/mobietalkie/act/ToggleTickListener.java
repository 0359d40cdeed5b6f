/*
 * Flips the row's selected flag on each click and shows the matching image on the button: ticked
 * when selected, point when not.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.Button;

import com.valtarix.mobietalkie.R;

final class ToggleTickListener implements View.OnClickListener {
	private DialogShowRowLayout state;
	private final Button button;

	ToggleTickListener(DialogShowRowLayout state, Button button) {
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

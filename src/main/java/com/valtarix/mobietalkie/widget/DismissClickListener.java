package com.valtarix.mobietalkie.widget;

import android.view.View;

/**
 * Closes the panel's popup on any click. The popup must already exist.
 */
final class DismissClickListener implements View.OnClickListener {
	private ThumbnailPanel panel;
	DismissClickListener(ThumbnailPanel thumbPanel) {
		this.panel = thumbPanel;
	}

	@Override
	public final void onClick(View view) {
		panel.popup.dismiss();
	}
}

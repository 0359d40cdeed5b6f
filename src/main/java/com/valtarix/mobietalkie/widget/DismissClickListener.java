/*
 * Click handler that dismisses the owning message item's popup and changes nothing else.
 */
package com.valtarix.mobietalkie.widget;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private MessageItemView panel;
	DismissClickListener(MessageItemView itemView) {
		this.panel = itemView;
	}

	@Override
	public final void onClick(View view) {
		panel.popup.dismiss();
	}
}

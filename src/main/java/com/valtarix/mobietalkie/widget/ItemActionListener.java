/*
 * Click handler for a message item whose behaviour is chosen by the action byte. Action 1 opens
 * the item's image in a popup; action 2 toggles voice playback, with status 1 meaning stopped and
 * 2 meaning playing.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.valtarix.mobietalkie.R;

final class ItemActionListener implements View.OnClickListener {
	private MessageItemView panel;
	ItemActionListener(MessageItemView itemView, byte type) {
		this.panel = itemView;
		this.action = type;
	}

	private final byte action;

	@Override
	public final void onClick(View view) {
		if (action == 1) {
			if (panel.background != null) {
				// Expects background to be a BitmapDrawable; any other drawable type makes this
				// cast throw.
				panel.itemImage.setImageBitmap(((BitmapDrawable) panel.background).getBitmap());
				panel.showPopup();
			}
		} else if (action == 2) {
			if (panel.status == 1) {
				if (panel.player != null) {
					// If the player is already playing, nothing happens and status stays 1.
					if (!panel.player.isPlaying()) {
						panel.player.start();
						panel.status = 2;
						panel.contentView.setBackgroundResource(R.drawable.btn_stop);
					}
				}
			} else if (panel.status == 2) {
				if (panel.player != null) {
					panel.player.pause();
					panel.status = 1;
					panel.contentView.setBackgroundResource(R.drawable.btn_play);
				}
			}
		}
	}
}

/*
 * When playback ends, puts the owning message item back in the stopped state, restores the play
 * button and shows the clip length.
 */
package com.valtarix.mobietalkie.widget;

import android.media.MediaPlayer;

import com.valtarix.mobietalkie.R;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        private AudioLoadTask holder;
		PlaybackCompletionListener(AudioLoadTask task) {
			this.holder = task;
		}
		@Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
			this.holder.owner.status = 1;
			this.holder.owner.contentView.setBackgroundResource(R.drawable.btn_play);
			
			// Shows whole seconds, e.g. a 2600 ms duration rounds to 3 and appears as a space, 3
			// and a double quote.
			holder.owner.timeView.setText(" " + String.valueOf(
				Math.round((float) this.holder.owner.player.getDuration() / (float) 1000)) + "\"");
		}
	}

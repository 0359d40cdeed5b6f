/*
 * Mutes playback on the voicing screen: the sound toggle switches to its off image, and the volume
 * bar is emptied and redrawn before the music stream is set to zero.
 */
package com.valtarix.mobietalkie.act;

import android.media.AudioManager;

import com.valtarix.mobietalkie.R;

final class VoicingMuteRunnable implements Runnable {
    private VoicingActivity activity;

    VoicingMuteRunnable(VoicingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.soundToggle.setBackgroundResource(R.drawable.btn_off);
        activity.volumeBar.setProgress(0);
        activity.volumeBar.invalidate();
        // The music stream set to volume 0 with no flags.
        activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}

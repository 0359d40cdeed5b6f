/*
 * Restores full volume on the voicing screen: the toggle shows its on image, and the volume bar
 * and the music stream are both set to maxVolume.
 */
package com.valtarix.mobietalkie.act;

import android.media.AudioManager;

import com.valtarix.mobietalkie.R;

final class VoicingVolumeUpRunnable implements Runnable {
    private VoicingActivity activity;

    VoicingVolumeUpRunnable(VoicingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.soundToggle.setBackgroundResource(R.drawable.btn_on);
        // The bar progress and the stream level share maxVolume, which keeps them in step.
        activity.volumeBar.setProgress(activity.maxVolume);
        activity.volumeBar.invalidate();
        // Flag 0 shows no volume UI.
        activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, activity.maxVolume, 0);
    }
}

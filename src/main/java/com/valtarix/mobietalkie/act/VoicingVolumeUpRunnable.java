package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.R;

/**
 * Sets the media stream to maxVolume and turns the sound toggle on.
 */
final class VoicingVolumeUpRunnable implements Runnable {
    private VoicingActivity activity;

    VoicingVolumeUpRunnable(VoicingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.soundToggle.setBackgroundResource(R.drawable.btn_on);
        activity.volumeBar.setProgress(activity.maxVolume);
        activity.volumeBar.invalidate();
        // Stream 3 is the music stream; flag 0 shows no volume UI.
        activity.audioManager.setStreamVolume(3, activity.maxVolume, 0);
    }
}

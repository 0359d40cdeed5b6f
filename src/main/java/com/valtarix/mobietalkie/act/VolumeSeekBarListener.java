/*
 * Sets the music stream volume to the seek bar position on every change, user-driven or not; the
 * other callbacks do nothing.
 */
package com.valtarix.mobietalkie.act;

import android.media.AudioManager;
import android.widget.SeekBar;

final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	private VoicingActivity activity;
	
	VolumeSeekBarListener(VoicingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// progress is passed unchanged as the volume index, and flags of 0 ask for no volume panel
		// or sound.
		activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}
}

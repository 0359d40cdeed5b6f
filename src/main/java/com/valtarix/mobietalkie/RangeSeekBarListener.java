/*
 * Maps the range seek bar's position to a search radius in meters and a matching label. It writes
 * both into the activity and shows the label in the activity's text view. computeBounds later
 * reads searchRadius to size the search box.
 */
package com.valtarix.mobietalkie;

import android.widget.SeekBar;

final class RangeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	private SelectLocationActivity activity;
		
	RangeSeekBarListener(SelectLocationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The position is read from the activity's seek bar rather than the argument. The
		// thresholds are checked from the top down, so 1700 fails 3000, 2500 and 2000 and lands on
		// 70000 m, "70km".
		progress = activity.rangeSeekBar.getProgress();
		if (progress >= 3000) {
			activity.searchRadius = 200000;
			activity.radiusLabel = "200km";
		} else if (progress >= 2500) {
			activity.searchRadius = 150000;
			activity.radiusLabel = "150km";
		} else if (progress >= 2000) {
			activity.searchRadius = 100000;
			activity.radiusLabel = "100km";
		} else if (progress >= 1500) {
			activity.searchRadius = 70000;
			activity.radiusLabel = "70km";
		} else if (progress >= 1000) {
			activity.searchRadius = 50000;
			activity.radiusLabel = "50km";
		} else if (progress >= 500) {
			activity.searchRadius = 20000;
			activity.radiusLabel = "20km";
		} else if (progress >= 0) {
			activity.searchRadius = 10000;
			activity.radiusLabel = "10km";
		}
		activity.rangeText.setText(activity.radiusLabel);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}

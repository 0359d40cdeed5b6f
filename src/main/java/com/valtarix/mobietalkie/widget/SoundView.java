/*
 * Level meter made of a leading sound3 view followed by 37 bars drawn with sound1; setLevel
 * switches the first bars to sound2.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;

public class SoundView extends LinearLayout {
	
	private Context context;
	private TextView[] bars;

	public SoundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.bars = new TextView[37];
		this.context = context;
		buildBars();
	}

	private void buildBars() {
		removeAllViews();
		TextView voiceLeft = new TextView(context);
		voiceLeft.setBackgroundResource(R.drawable.sound3);
		addView(voiceLeft);

		for(int i = 0; i < bars.length; ++i) {
			bars[i] = new TextView(context);
			bars[i].setBackgroundResource(R.drawable.sound1);
			addView(bars[i]);
		}
	}
	
	/**
	 * Level 5 lights bars 0 to 4; 0 or below lights none, and 37 or more lights all of them.
	 */
	public final void setLevel(int level) {
		for(int i = 0; i < bars.length; ++i)
			if(i < level)
				bars[i].setBackgroundResource(R.drawable.sound2);
			else
				bars[i].setBackgroundResource(R.drawable.sound1);
	}

}

/*
 * Maps the talk toggle to sound on or off by posting the matching runnable to the activity's
 * handler rather than running it inline.
 */
package com.valtarix.mobietalkie.act;

import android.widget.CompoundButton;

final class TalkCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	private VoicingActivity activity;
	
	TalkCheckedListener(VoicingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean flag) 
	{
		if(flag)
		{
			activity.handler.post(activity.soundOnRunnable);
		}
		else
		{
			activity.handler.post(activity.soundOffRunnable);
		}
	}
}

/*
 * Destroys the voice activity's recorder thread when run, doing nothing if none exists.
 */
package com.valtarix.mobietalkie.act;

final class EngineDestroyer implements Runnable
{
	private VoicingActivity activity;
	
	EngineDestroyer(VoicingActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		if(activity.recorderThread != null)
			activity.recorderThread.destroy();
	}
}

/*
 * Shows the voice activity's toastMessage in a short toast; the message is read when the task
 * runs, not when it is built.
 */
package com.valtarix.mobietalkie.act;

import android.widget.Toast;

final class VoicingToastTask implements Runnable
{
	private VoicingActivity activity;
	
	VoicingToastTask(VoicingActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		Toast.makeText(activity, activity.toastMessage, Toast.LENGTH_SHORT).show();
	}
}

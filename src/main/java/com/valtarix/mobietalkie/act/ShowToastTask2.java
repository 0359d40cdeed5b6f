package com.valtarix.mobietalkie.act;

import android.widget.Toast;

final class ShowToastTask2 implements Runnable
{
	private VoicingActivity activity;
	
	ShowToastTask2(VoicingActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		Toast.makeText(activity, activity.toastMessage, Toast.LENGTH_SHORT).show();
	}
}

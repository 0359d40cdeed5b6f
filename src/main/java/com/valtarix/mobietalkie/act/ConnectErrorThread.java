package com.valtarix.mobietalkie.act;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;

//显示连接错误提示的线程
final class ConnectErrorThread extends Thread
{
	private MainActivity activity;//主界面
	
	ConnectErrorThread(MainActivity mainActivity)
	{
		this.activity = mainActivity;
	}
	
	/**
	 * Toast needs a Looper on the calling thread, so this worker prepares its own before showing
	 * the message.
	 */
	public final void run()
	{
		Looper.prepare();
		Toast.makeText( this.activity, this.activity.getString(R.string.register_connecterror), Toast.LENGTH_SHORT ).show();
		// the looper only has to outlive the toast; then the thread ends and lets go of the screen
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				Looper.myLooper().quit();
			}
		}, 3500);
		// This call blocks until the delayed quit runs, and then the thread ends.
		Looper.loop();
	}
}

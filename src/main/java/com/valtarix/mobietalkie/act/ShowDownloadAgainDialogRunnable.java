/*
 * Shows the download-again alert. OK is wired to RetryClickListener, Cancel to
 * DownloadAgainCancelListener, and key presses to ExitKeyListener. Each of these is built with
 * this runnable.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;

import com.valtarix.mobietalkie.R;

//显示重新下载提示对话框
final class ShowDownloadAgainDialogRunnable implements Runnable
{
	final WelcomeActivity activity;

	ShowDownloadAgainDialogRunnable(WelcomeActivity welcomeActivity)
	{
		this.activity = welcomeActivity;
	}

	public final void run()
	{
		// The dialog uses the activity as its context, and show() opens a window, so this run has
		// to happen on the activity's UI thread.
		AlertDialog.Builder builder = new AlertDialog.Builder( this.activity );

		( builder.setMessage(this.activity.getString(R.string.down_again)) ).setPositiveButton( this.activity.getString(R.string.ok),
				new RetryClickListener(this)
			).setNegativeButton( this.activity.getString(R.string.cancel), new DownloadAgainCancelListener(this) )
				.setOnKeyListener( new ExitKeyListener(this) ).show();
	}
}

/*
 * Closes the dialog and starts a new ApkDownloadThread, giving it this listener.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

//关闭对话框并启动连接线程
final class RetryDownloadListener implements DialogInterface.OnClickListener 
{
	final WelcomeActivity activity;
	
	RetryDownloadListener(WelcomeActivity welcomeActivity) 
	{ 
		this.activity = welcomeActivity;
	}

	public final void onClick(DialogInterface dialog, int id) 
	{
		dialog.cancel();
		new ApkDownloadThread( this ).start();
	}
}

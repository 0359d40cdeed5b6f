/*
 * Drives the welcome screen's download display from messages. what 0 sets the bar's maximum to
 * contentLength and falls into what 1, which shows the layout, sets the progress and writes a
 * percentage. what 2 hides the layout, hands the downloaded APK to the system installer and
 * finishes the activity. Other codes go straight to the superclass.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;

//下载安装包过程中的处理句柄
final class DownloadProgressHandler extends Handler
{
	private WelcomeActivity activity;

	DownloadProgressHandler(WelcomeActivity welcomeActivity)
	{
		this.activity = welcomeActivity;
	}

	public void handleMessage(Message message)
	{
		// When the current thread is interrupted, the switch is skipped and only the super call at
		// the end runs.
		if ( !Thread.currentThread().isInterrupted() )
		{
			switch ( message.what )
			{
				default:
					super.handleMessage( message );
					return;
					
				// There is no break here, so the first message also draws the initial progress.
				case 0:
					this.activity.downloadProgress.setMax( this.activity.contentLength );
					
				case 1:
					this.activity.downloadLayout.setVisibility( View.VISIBLE );
					this.activity.downloadProgress.setProgress( this.activity.downloadedBytes );
					// Multiplying before dividing keeps the integer percentage. For example,
					// 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. A contentLength of 0
					// throws here, and the int product stays exact only up to 21474836 downloaded
					// bytes.
					int downloadedRatio = ( this.activity.downloadedBytes * 100 / this.activity.contentLength );
					this.activity.downloadText.setText( downloadedRatio + "%" );
					break;
					
				case 2:
					this.activity.downloadLayout.setVisibility( View.GONE );
					WelcomeActivity client = this.activity;
					Intent intent = new Intent("android.intent.action.VIEW");
					
					try
					{
						// A VIEW intent with the package-archive MIME type on the fixed APK path
						// opens the file in the system installer.
						intent.setDataAndType((Uri.fromFile(new File("/sdcard/MobieTalkie/download/MobieTalkie.apk"))), "application/vnd.android.package-archive");
					} 
					catch (Exception exception)
					{
						intent.setDataAndType((Uri.fromFile(new File("/sdcard/MobieTalkie/download/MobieTalkie.apk"))), "application/vnd.android.package-archive");
					}
					
					client.startActivity( intent );
					// The welcome activity finishes right after launching the installer.
					client.finish();
					super.handleMessage( message );
					return;
			}	
		}
		
		super.handleMessage(message);
	}
}

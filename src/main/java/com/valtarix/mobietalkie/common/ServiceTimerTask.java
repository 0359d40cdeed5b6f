package com.valtarix.mobietalkie.common;

import android.content.Context;

import java.util.TimerTask;

/** @class ServiceTimerTask
 *  @brief 
 *  inherits the TimerTask class. It will override run function to trigger service disconnect and release resources method.
 */
final class ServiceTimerTask extends TimerTask {
	private Context context;
	private boolean notify;
	
	protected ServiceTimerTask(Context context, boolean notify) {
		this.context = context;
		this.notify = notify;
	}
	
	//triggers disconnect and releases resources
	@Override
	public final void run(){
		
    	// Order matters: notify first, then disconnect, then release resources.
    	ClientSession.showDisconnectNotification(context, this.notify);
		
		//disconnect service
		ClientSession.disconnect(this.context);
		
		//release resources
		ClientSession.exitApplication(context);
		
		// The shared exit timer is cancelled after cleanup, so no further scheduled tasks run
		// on it.
		if(ClientSession.exitTimer != null){
			ClientSession.exitTimer.cancel();
		}

		
		// This task is also cancelled, so even a repeating schedule runs it only once.
		this.cancel();
	}

}

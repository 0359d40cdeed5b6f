package com.valtarix.mobietalkie.service;

import android.util.Log;

import com.valtarix.mobietalkie.common.ClientSession;

import java.util.TimerTask;

final class NetCheckTask extends TimerTask {

	private LiveService service;
    
    NetCheckTask(LiveService service) {

        super();
    	
        this.service = service;
    }
    
	@Override
	public final boolean cancel() {
		return super.cancel();
	}
    
	/**
	 * Runs on the Timer thread. After one failed heartbeat, the timer is cancelled, the exit is
	 * scheduled and the service stops.
	 */
	@Override
	public final void run() {

		if(LiveService.sendHeartbeat()) {
			Log.i("jordan ", "Net is ok.Server is ok!");
		} else {
			Log.i("jordan ", "Net or Server is close!");
			service.timer.cancel();
			ClientSession.scheduleExit(service.getApplicationContext(), true);
			service.stopSelf();
		}
	}

}

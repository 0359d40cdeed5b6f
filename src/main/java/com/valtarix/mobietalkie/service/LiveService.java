package com.valtarix.mobietalkie.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;
import java.util.Timer;

public class LiveService extends Service {

	Timer timer;
	
    /**
     * Sends a 5-byte heartbeat on the session socket. Returns false when
     * ClientSession.exitIfDisconnected() returns true or when the write throws.
     */
    static boolean sendHeartbeat() {
    	
        boolean reValue = true;
        
        int textLength = 0;
        
        if(!ClientSession.exitIfDisconnected()) {
	    	DataOutputStream dos = null;
	    	// heartbeat packet: message code followed by a zero body length
	        byte[] head = new byte[5]; 
			try {
				
				dos = new DataOutputStream(ClientSession.socket.getOutputStream());
				
				head[0] = (byte)ClientSession.msgCode17;
				// The length is written big-endian, high byte first. With a length of 0, bytes 1
				// to 4 are all zero.
				head[1] = (byte)(textLength >> 24);
				head[2] = (byte) (textLength >> 16);
				head[3] = (byte) (textLength >> 8);
				head[4] = (byte) textLength;
				
				dos.write(head);
				
			} catch (Exception e) {
				e.printStackTrace();
		        reValue = false;
			}
        
        } else {
        	reValue = false;
        }
        
        return reValue;
        
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		Log.i("jordan ", "LiveService onDestroy ");

		timer.cancel();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start replaces the running timer.
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		// The first check runs after 1 ms and then every 15000 ms. START_STICKY asks the system to
		// restart the service if it is killed.
		timer.schedule(new NetCheckTask(this), 1, 15000);
		return START_STICKY;
	}
}

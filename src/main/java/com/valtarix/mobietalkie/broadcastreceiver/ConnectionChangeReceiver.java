package com.valtarix.mobietalkie.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtarix.mobietalkie.common.ClientSession;

/** @class ConnectionChangeReceiver
 *  @brief Receives connectivity changes and checks the Wifi connected status
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();
	Context appContext = null;
      
    /** @fn 
	 *  @brief On receiving a connectivity change, if Wifi is not connected it shows a "disconnected" toast message
	 *  and schedules the exit.
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
    	//Connectivity Manager class to get the connected status
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi counts as connected here. A live mobile data link still marks the network as
        // not ready.
        boolean isConnected = NetworkInfo.State.CONNECTED == connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        // The application context is kept because the receiver's own context is only valid during
        // onReceive, and the task uses it later.
        appContext = context.getApplicationContext();                
        
        if(!isConnected){
        	// The flag is cleared before the task starts, so readers see the network as down
        	// during the wait.
        	ClientSession.isNetworkReady = false;
        	//show toast
        	new NetworkDisconnectTask(this).execute("");
        } else {
			ClientSession.isNetworkReady = true;
        }
    }
 

}

package com.valtarix.mobietalkie.broadcastreceiver;

import android.os.AsyncTask;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

/** @class NetworkDisconnectTask
 *  @brief 
 *  shows a disconnected toast, waits and then schedules the exit.
 */
final class NetworkDisconnectTask extends AsyncTask {

	private ConnectionChangeReceiver receiver;

	NetworkDisconnectTask(ConnectionChangeReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return waitBeforeExit();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// onPreExecute runs on the UI thread, so the toast appears before the background wait
		// begins.
		Toast.makeText(receiver.appContext,
				receiver.appContext.getString(R.string.your_network_has_disconnected),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		// Runs on the UI thread only after the wait in doInBackground has finished.
		ClientSession.scheduleExit(receiver.appContext, true);
	}
	
	/** @fn private static Object waitBeforeExit() 
	 *  @brief 
	 *  waits before the exit is scheduled
	 */
	private static Object waitBeforeExit(){
		
		// waits for 5 seconds
		try {
			// Sleeps on the task's background thread, not the UI thread. An interrupt only
			// shortens the delay.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}

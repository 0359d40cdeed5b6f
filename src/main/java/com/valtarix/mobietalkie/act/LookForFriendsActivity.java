/*
 * Menu of friend-search modes. Each row tap starts a worker thread that requests the server's
 * /IMWebServer/ root with two-second timeouts. Only on HTTP 200 does it return to the UI thread
 * and open the matching screen with a "searchtype" extra. Types 1 (exact) and 2 (vague) open
 * LookForFriendsNextActivity, 31 and 32 open SelectLocationActivity, and 4 opens
 * LookForFriendsResultActivity. An unreachable server leaves the screen unchanged, with no
 * message.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.SelectLocationActivity;
import com.valtarix.mobietalkie.common.ClientSession;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LookForFriendsActivity extends Activity implements
		OnClickListener {

	private RelativeLayout exactSearchRow;
	private RelativeLayout vagueSearchRow;
	private RelativeLayout baseMyLocationRow;
	private RelativeLayout baseAssignLocationRow;
	private RelativeLayout introduceFriendsRow;
	
	
	
	/**
	 * Returns true only for HTTP 200. Any other status, a connect or read timeout over 2000 ms, or
	 * any other exception yields false; a 404, for example, returns false.
	 */
	private static boolean isServerReachable() {
		URL url = null;
		HttpURLConnection conn = null;
		boolean result = false;
		try {
			url = new URL("http://"+ClientSession.serverEndpoint+"/IMWebServer/");
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			// getResponseCode sends the request itself, so no explicit connect call is needed.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			conn.disconnect();
		} catch (SocketTimeoutException se) {
			result =  false;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	@Override
	public void onClick(final View v) {
		// The reachability check opens a connection, so it runs on a worker thread and the
		// screen is opened on the UI thread.
		new Thread() {
			@Override
			public void run() {
				if (!isServerReachable()) {
					return;
				}
				// Starting an activity must happen on the UI thread, so the switch runs inside
				// runOnUiThread once the check passes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						switch (v.getId()) {
						// Exact search
						case R.id.rl_btn_lookforfriends_exactsearch:
							intent.putExtra("searchtype", 1);
							intent.setClass(LookForFriendsActivity.this,
									LookForFriendsNextActivity.class);
							startActivity(intent);
							break;
						// Vague search
						case R.id.rl_btn_lookforfriends_vaguesearch:
							intent.putExtra("searchtype", 2);
							intent.setClass(LookForFriendsActivity.this,
									LookForFriendsNextActivity.class);
							startActivity(intent);
							break;
						// baseMyLocationSearch
						case R.id.rl_btn_lookforfriends_basemylocation:
							// Types 31 and 32 both open the location picker; the extra alone tells
							// that screen which of the two searches was chosen.
							intent.putExtra("searchtype", 31);
							intent.setClass(LookForFriendsActivity.this,
									SelectLocationActivity.class);
							startActivity(intent);
							break;
						// basePointSearch
						case R.id.rl_btn_lookforfriends_baseassignlocation:
							intent.putExtra("searchtype", 32);
							intent.setClass(LookForFriendsActivity.this,
									SelectLocationActivity.class);
							startActivity(intent);
							break;
						case R.id.rl_btn_lookforfriends_introduce_friends:
							// Introducing friends needs no criteria, so it skips the criteria
							// screen and goes straight to the result list with type 4.
							intent.putExtra("searchtype", 4);
							intent.setClass(LookForFriendsActivity.this,
									LookForFriendsResultActivity.class);
							startActivity(intent);
							break;
						default:
							break;
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		setContentView(R.layout.lookforfriends);

		exactSearchRow = (RelativeLayout) findViewById(R.id.rl_btn_lookforfriends_exactsearch);
		vagueSearchRow = (RelativeLayout) findViewById(R.id.rl_btn_lookforfriends_vaguesearch);

		baseMyLocationRow = (RelativeLayout) findViewById(R.id.rl_btn_lookforfriends_basemylocation);
		baseAssignLocationRow = (RelativeLayout) findViewById(R.id.rl_btn_lookforfriends_baseassignlocation);
		introduceFriendsRow = (RelativeLayout) findViewById(R.id.rl_btn_lookforfriends_introduce_friends);

		exactSearchRow.setOnClickListener(this);
		vagueSearchRow.setOnClickListener(this);

		baseMyLocationRow.setOnClickListener(this);
		baseAssignLocationRow.setOnClickListener(this);
		introduceFriendsRow.setOnClickListener(this);
		
		// The analytics tracker is initialised and started once here; onPause and onResume forward
		// to it so it sees every pause and resume.
		com.analytics.tracker.LifecycleTracker.init(this);
		com.analytics.tracker.LifecycleTracker.start(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.analytics.tracker.LifecycleTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		com.analytics.tracker.LifecycleTracker.onResume(this);
	}

}

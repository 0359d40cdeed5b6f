/*
 * Shows the static help layout. Apart from that, it only records itself as the session's current
 * context and forwards create, pause and resume to LifecycleTracker.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.os.Bundle;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class HelpActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on creation so that code reading ClientSession.appContext uses this screen while it
		// is open.
		ClientSession.appContext = this;
		setContentView(R.layout.help);
		LifecycleTracker.init(this);
		LifecycleTracker.start(this);									
	}

	@Override
	public void onPause() {
				super.onPause();
				LifecycleTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LifecycleTracker.onResume(this);
	}
}

/*
 * Displays the terms layout, sets ClientSession.appContext on creation, and reports each lifecycle
 * step to LifecycleTracker.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.os.Bundle;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class TermsActivity extends Activity {
	// create activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		setContentView(R.layout.terms);
		// Tracking is initialised and started only after the layout is set.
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

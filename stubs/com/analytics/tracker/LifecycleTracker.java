// Stand-in for the analytics SDK's lifecycle tracker: the screens report their lifecycle to it, and it sends nothing anywhere.
package com.analytics.tracker;

import android.app.Activity;

public final class LifecycleTracker {
	private LifecycleTracker() {
	}

	public static void init(Activity activity) {
	}

	public static void start(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}
}

package com.valtarix.mobietalkie.act;

/**
 * Runs the activity's APK download again on its own thread so the caller does not block.
 */
final class ApkDownloadRetryThread extends Thread {
	private RetryClickListener holder;

	ApkDownloadRetryThread(RetryClickListener paramRetryClickListener) {
		holder = paramRetryClickListener;
	}

	public final void run() {
		// Reads apkPath when the thread runs, not when it was created.
		holder.owner.activity.downloadApk(holder.owner.activity.apkPath);
	}
}

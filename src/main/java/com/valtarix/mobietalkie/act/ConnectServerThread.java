package com.valtarix.mobietalkie.act;

/**
 * Runs the parent's connect on its own thread so the caller does not block.
 */
final class ConnectServerThread extends Thread {
	private RetryClickListener holder;

	ConnectServerThread(RetryClickListener paramRetryClickListener) {
		holder = paramRetryClickListener;
	}

	public final void run() {
		holder.owner.activity.downloadApk(holder.owner.activity.apkPath);
	}
}

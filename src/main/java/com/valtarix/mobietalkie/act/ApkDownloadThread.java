/*
 * Runs the activity's APK download on a background thread, passing the activity's stored apkPath
 * to downloadApk.
 */
package com.valtarix.mobietalkie.act;

final class ApkDownloadThread extends Thread {
    private RetryDownloadListener listener;

    ApkDownloadThread(RetryDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.activity.downloadApk(listener.activity.apkPath);
    }
}

package com.valtarix.mobietalkie.act;

/**
 * Downloads the APK off the UI thread, using the path the activity holds.
 */
final class ApkDownloadThread extends Thread {
    private RetryDownloadListener connection;

    ApkDownloadThread(RetryDownloadListener listener) {
        connection = listener;
    }

    @Override
    public final void run() {
        connection.activity.downloadApk(connection.activity.apkPath);
    }
}

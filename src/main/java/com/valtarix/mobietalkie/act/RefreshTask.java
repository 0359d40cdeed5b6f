/*
 * Runs MainActivity.refreshData on the AsyncTask background thread. When that finishes,
 * onPostExecute tells the friends adapter to redraw on the UI thread.
 */
package com.valtarix.mobietalkie.act;

import android.os.AsyncTask;

final class RefreshTask extends AsyncTask {
    private MainActivity activity;

    RefreshTask(final MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    private Void doRefresh() {
        // The lock is this task instance, so it orders calls within one task only, not across
        // separate RefreshTask objects.
        synchronized (this) {
            activity.refreshData();
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return doRefresh();
    }

    @Override
    protected final void onPostExecute(Object result) {
        activity.friendsAdapter.notifyDataSetChanged();
    }

    @Override
    protected final void onPreExecute() {

    }
}

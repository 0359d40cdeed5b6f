/*
 * Runs a task and then posts a cleanup runnable through the handler. Meanwhile it shows the
 * progress dialog when the activity starts and hides it when the activity stops. It registers
 * itself with the activity in the constructor.
 */
package com.valtarix.mobietalkie.widget;

import android.app.ProgressDialog;
import android.os.Handler;

final class ProgressDialogTask
	extends LifecycleAdapter
	implements Runnable
{
	final MonitoredActivity activity;

	final ProgressDialog dialog;
	
	private final Runnable task;

	private final Handler handler;
	
	public ProgressDialogTask(MonitoredActivity activity, Runnable task,
			ProgressDialog dialog, Handler handler) {
		this.activity = activity;
		this.dialog = dialog;
		this.task = task;
        this.activity.addLifecycleListener(this);
		this.handler = handler;
	}
	
	private final Runnable cleanupTask = new DismissDialogRunnable(this);
	
	@Override
    public final void onHostDestroy()
    {
        // On host destroy the cleanup runs at once, and any posted copy is removed so it does not
        // run a second time later.
        cleanupTask.run();
        handler.removeCallbacks(cleanupTask);
    }

    @Override
    public final void onHostStart() {
		dialog.show();
    }

    @Override
    public final void onHostStop() {
		dialog.hide();
    }

    @Override
    public final void run()
    {
        try
        { 
        	task.run();
        }
        finally
        {
            // Posting in finally queues the cleanup even when the task throws.
            handler.post(cleanupTask);
        }
    }

}

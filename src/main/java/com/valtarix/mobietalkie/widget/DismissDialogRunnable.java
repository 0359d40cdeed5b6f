/*
 * Ends a progress task: removes it from its activity's lifecycle listeners, then dismisses its
 * dialog only while the dialog still has a window.
 */
package com.valtarix.mobietalkie.widget;

final class DismissDialogRunnable implements Runnable {
	private ProgressDialogTask progressTask;
	DismissDialogRunnable(ProgressDialogTask task) {
		this.progressTask = task;
	}

	@Override
	public final void run() {
		this.progressTask.activity.removeLifecycleListener(this.progressTask);
		if (this.progressTask.dialog.getWindow() != null) {
			this.progressTask.dialog.dismiss();
		}
	}
}

package com.valtarix.mobietalkie.widget;

final class DismissPopupRunnable implements Runnable {
	private ProgressDialogTask progressTask;
	DismissPopupRunnable(ProgressDialogTask popupTask) {
		this.progressTask = popupTask;
	}

	@Override
	public final void run() {
		// The lifecycle listener is removed first. The dialog is dismissed only while it still has
		// a window.
		this.progressTask.activity.removeLifecycleListener(this.progressTask);
		if (this.progressTask.dialog.getWindow() != null) {
			this.progressTask.dialog.dismiss();
		}
	}
}

/*
 * Runnable that closes UserProfileActivity by calling finish when run.
 */
package com.valtarix.mobietalkie.act;

final class UserProfileFinishTask implements Runnable {
	private UserProfileActivity activity;

	UserProfileFinishTask(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}

/*
 * Touch handler that dismisses the activity's popup on any touch and clears the reference, then
 * returns true to consume the event.
 */
package com.valtarix.mobietalkie.act;

import android.view.MotionEvent;
import android.view.View;

final class UserEditProfileTouchListener implements View.OnTouchListener {

	private UserEditProfileActivity activity;

	UserEditProfileTouchListener(UserEditProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (activity.popupWindow != null) {
			activity.popupWindow.dismiss();
			activity.popupWindow = null;
		}
		return true;
	}
}

/*
 * Dismisses the registration screen's popup on any touch and has RegisterActivity clear its
 * reference.
 */
package com.valtarix.mobietalkie.act;

import android.view.MotionEvent;
import android.view.View;

final class RegisterTouchListener implements View.OnTouchListener
{

	private RegisterActivity activity;
	
	RegisterTouchListener(RegisterActivity activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		
		if(activity.popupWindow != null){
			activity.popupWindow.dismiss();
			RegisterActivity.clearPopupWindow(activity);
		}
		
		// Returning false passes the touch on to the view's normal handling.
		return false;
	}

}

/*
 * Gesture handler for MyList that opens VoicingActivity when a fling moves right by more than 50
 * pixels, but only while the session has a background context set. onDown returns true so the
 * detector keeps tracking the gesture and can report the fling.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.act.RoomChatActivity;
import com.valtarix.mobietalkie.act.VoicingActivity;
import com.valtarix.mobietalkie.common.ClientSession;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	private MyList list;

	SwipeGestureListener(MyList list) {
		this.list = list;
	}

	@Override
	public final boolean onDown(MotionEvent motionevent) {
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
		if(ClientSession.backgroundContext != null) {
			float x1 = ev1.getX();
			float x2 = ev2.getX();
			float deltaX = x2 - x1;
            if(deltaX > 50.0F) {
                Intent intent = new Intent();
                intent.setClass(list.context, VoicingActivity.class);
                list.context.startActivity(intent);
                ((RoomChatActivity)list.context).overridePendingTransition(R.anim.push_left_in,
                		R.anim.push_right_out);
            }
            // Returns false in every case, so the fling is never reported as consumed.
            return false;
        }
        return false;
    }

	@Override
	public final boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX,
			float distanceY) {
		return false;
	}

}

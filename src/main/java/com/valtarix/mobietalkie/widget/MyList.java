/*
 * ListView that passes every touch event both to normal list handling and to a GestureDetector
 * backed by SwipeGestureListener, which can open another screen on a rightward fling.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class MyList extends ListView {

	Context context;

	private GestureDetector.OnGestureListener gestureListener;
	private GestureDetector gestureDetector;

	public MyList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.gestureListener = new SwipeGestureListener(this);
		this.context = context;
		this.gestureDetector = new GestureDetector(context, this.gestureListener);
	}

	@Override   
	public boolean dispatchTouchEvent(MotionEvent ev) { 
		super.dispatchTouchEvent(ev);
		// The list's own dispatch result is dropped; the detector's answer is returned instead.
		return gestureDetector.onTouchEvent(ev);
	} 	

}

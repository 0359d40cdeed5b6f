/*
 * Draws the user's current position on the map as a bitmap marker. Each draw projects the
 * activity's currentPoint to screen pixels and paints the marker there. The activity adds this
 * overlay only once currentPoint has a value.
 */
package com.valtarix.mobietalkie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

final class LocationOverlay extends Overlay {
	
	private SelectLocationActivity activity;
	
	LocationOverlay(SelectLocationActivity activity){
		this.activity = activity;
	}
	public final boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {

		super.draw(canvas, mapView, shadow);
		//---Show Symbol---//
		Paint pt = new Paint();
		Point ps = new Point();
		mapView.getProjection().toPixels(activity.currentPoint, ps);
	 	pt.setStrokeWidth(1);
	 	pt.setARGB(255, 255, 0, 0);
		pt.setStyle(Paint.Style.STROKE);
	 	
		Bitmap icn = BitmapFactory.decodeResource(activity.getResources(),R.drawable.btn_mypoint);
	 	// The bitmap's top-left corner is placed 9 px left of and 8 px above the projected point.
	 	canvas.drawBitmap(icn, ps.x - 9,ps.y - 8,pt);

		return true;
	}
}

/*
 * Draws a marker at the activity's selectedPoint, the search target for mode 32. The activity adds
 * this overlay only once selectedPoint has a value, and each draw projects that point to screen
 * pixels.
 */
package com.valtarix.mobietalkie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

final class SelectedPointOverlay extends Overlay {
	
	private SelectLocationActivity activity;
	
	SelectedPointOverlay(SelectLocationActivity activity) {
		this.activity = activity;
	}

	public final boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
	
		super.draw(canvas, mapView, shadow);
		//---Show Symbol---//
		Paint pt = new Paint();
		Point ps = new Point();
		mapView.getProjection().toPixels(activity.selectedPoint, ps);
	 	pt.setStrokeWidth(1);
	 	pt.setARGB(255, 255, 0, 0);
		pt.setStyle(Paint.Style.STROKE);

		Bitmap icn = BitmapFactory.decodeResource(activity.getResources(),R.drawable.btn_point);
	 	// The bitmap's left edge starts at the point's x and its top is 92 px above the point's y,
	 	// so the image sits above and to the right of the target.
	 	canvas.drawBitmap(icn,ps.x,ps.y-92,pt);

		return true;
	}
}

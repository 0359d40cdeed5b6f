// Stand-in for the Google Maps v1 add-on (com.google.android.maps): a plain map view, no tiles; linear projection around the centre at the zoom level, draws its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoomLevel = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores its argument, unlike the add-on, whose MapView turns a traffic layer on or off.
	 */
	public void setTraffic(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Equirectangular: 256 * 2^zoom pixels span 360 degrees, both ways, around the centre. */
	public Projection getProjection() {
		// Latitude scales linearly here, not by Mercator as in the add-on.
		final double pixelsPerDegree = 256.0 * (1 << zoomLevel) / 360.0;
		final int cx = getWidth() / 2;
		final int cy = getHeight() / 2;
		final GeoPoint c = center;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = cx + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 * pixelsPerDegree);
				out.y = cy - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) / 1E6 * pixelsPerDegree);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lat = c.getLatitudeE6() / 1E6 - (y - cy) / pixelsPerDegree;
				double lng = c.getLongitudeE6() / 1E6 + (x - cx) / pixelsPerDegree;
				return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(200, 225, 200));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false, getDrawingTime());
	}
}

/*
 * Shows the image with crop windows drawn over it and turns touches into window moves, resizes,
 * pans and zooms. On a press, the first window whose hitTest is not 1 becomes active and its hit
 * mode is kept. Later moves pass the finger's incremental offset to applyDrag and pan the view so
 * the window stays visible. On release, the view zooms toward the window. panBy, zoomTo and
 * onLayout keep every window's imageMatrix in step with the view's matrix and refresh its display
 * rectangle. All touch handling stops once the owning CropImage is saving.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

class CropImageView extends ImageViewTouchBase {

	ArrayList cropWindows = new ArrayList();
	
	private CropWindow activeWindow = null;

	/**
	 * Must hold a CropImage, because onTouchEvent casts it without a check.
	 */
	Context cropActivity; // the owning CropImage

	public CropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private float touchX;
	private float touchY;

	private int touchMode;

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int i;
		boolean bOK = true;

		if (!((CropImage) cropActivity).isSaving())
		{
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				// Windows are tested in list order and the first hit wins. A hit code of 32 moves
				// the window and any other non-1 code resizes it.
				for (i = 0; i < cropWindows.size(); i++) 
				{
					CropWindow window = (CropWindow) cropWindows.get(i);
					int mode = window.hitTest(event.getX(), event.getY());
					// 1: outside the window, 32: inside (move)
					if (mode != 1) {
						touchMode = mode;
						activeWindow = window;
						touchX = event.getX();
						touchY = event.getY();
						activeWindow.setMode((mode == 32) ? CropMode.Move : CropMode.Grow);
						break;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (activeWindow != null) 
				{
					// The offset is measured from the previous event and the anchor is then reset,
					// so each move applies only the newest increment.
					activeWindow.applyDrag(touchMode, event.getX() - touchX, event.getY() - touchY);
					touchX = event.getX();
					touchY = event.getY();
					keepRectInView(activeWindow);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (activeWindow != null) 
				{
					zoomToWindow(activeWindow);
					activeWindow.setMode(CropMode.None);
				}
				activeWindow = null;
				break;
			}

			// After a release the image is always re-centred. During a drag this happens only at
			// scale 1, where nothing is zoomed in.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				center();
				break;

			case MotionEvent.ACTION_MOVE:
				if(getScale() == 1f)	center();
				break;
			}
		}
		else
		{
			bOK = false;
		}
		// Returning false while saving leaves the gesture unconsumed.
		return bOK;
	}

	private void keepRectInView(CropWindow window)
	{
		Rect displayRect = window.displayRect;

		int deltaX = 0, deltaY = 0;
		int viewLeft = getLeft();
		int viewRight = getRight();
		int viewTop = getTop();
		int viewBottom = getBottom();
		int dleft = viewLeft-displayRect.left;
		int dright = viewRight-displayRect.right;
		int dtop = viewTop-displayRect.top;
		int dbottom = viewBottom-displayRect.bottom;
		// When both edges are out, the left (or top) correction wins. Example with a view from 0
		// to 480: a rect from -30 to 200 gives deltaX=30. A rect from 100 to 520 gives dleft=-100
		// and dright=-40, so deltaX=-40.
		if ((dleft > 0) || (dright < 0)) 
		{
			deltaX = Math.max(0, dleft);
			if (deltaX == 0) deltaX = Math.min(0, dright);
		}

		if ((dtop > 0) || (dbottom < 0)) 
		{
			deltaY = Math.max(0, dtop);
			if (deltaY == 0) deltaY = Math.min(0, dbottom);
		}

		if ((deltaX != 0) || (deltaY != 0)) panAndUpdate(deltaX, deltaY);
	}

	private void zoomToWindow(CropWindow window) 
	{
		Rect displayRect = window.displayRect;
		RectF imageRect = window.imageRect;
		float width = displayRect.width();
		float height = displayRect.height();
		float thisWidth = getWidth();
		float thisHeight = getHeight();
		// The target zoom makes the window fill 60% of the view on its tighter axis, relative to
		// the current scale, and is never below 1. Example in a 480x800 view at scale 1: a 240x200
		// window gives min(1.2, 2.4)=1.2. The change 0.2/1.2 is about 0.17, above the 0.1
		// threshold, so it animates about the window's centre mapped into view coordinates.
		float z1 = thisWidth / width * 0.6f;
		float z2 = thisHeight / height * 0.6f;
		float zoom = Math.min(z1, z2);
		zoom *= getScale();
		zoom = Math.max(1f, zoom);
		if ((Math.abs(zoom - getScale()) / zoom) > .1) 
		{
			float[] coordinates = new float[] { imageRect.centerX(), imageRect.centerY() };
			getImageMatrix().mapPoints(coordinates);
			zoomAnimated(zoom, coordinates[0], coordinates[1]);
		}
		keepRectInView(window);
	}

	@Override
	protected final void panBy(float dx, float dy) 
	{
		super.panBy(dx, dy);
		for (int i = 0; i < cropWindows.size(); i++) 
		{
			CropWindow window = (CropWindow) cropWindows.get(i);
			Matrix m = window.imageMatrix;
			// Each window's matrix gets the same translation as the view, so the window stays
			// fixed over the same image area.
			m.postTranslate(dx, dy);
			window.updateDisplayRect();
		}
	}

	@Override
	protected final void zoomTo(float scale, float centerX, float centerY) 
	{
		super.zoomTo(scale, centerX, centerY);
		for (Object obj : cropWindows) 
		{
			CropWindow window = (CropWindow) obj;
			// After a zoom, each window copies the view's matrix outright instead of applying the
			// change step by step.
			window.imageMatrix.set(getImageMatrix());
			window.updateDisplayRect();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{	
		super.onDraw(canvas);
		for (int i = 0; i < cropWindows.size(); i++) 
		{
			CropWindow hv = (CropWindow) cropWindows.get(i);
			hv.draw(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);

		// Until the holder has a bitmap there is nothing to map, so windows are left unsynced.
		if (holder.getBitmap() == null) return;

		for (int i = 0; i < cropWindows.size(); i++) 
		{
			CropWindow w = (CropWindow) cropWindows.get(i);
			w.imageMatrix.set(getImageMatrix());
			w.updateDisplayRect();
			// Only the active window is zoomed to on layout; the others are just resynced.
			if (w.active) zoomToWindow(w);
		}
	}
}

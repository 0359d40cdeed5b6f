/*
 * Image view base class that draws a bitmap with a rotation through a matrix built from two parts.
 * baseMatrix fits the bitmap into the view, and suppMatrix carries the user's zoom and pan on top
 * of it. Each change recomputes displayMatrix as base followed by supp and installs it with
 * setImageMatrix. A bitmap set before the view has a width is stored as a runnable and applied at
 * the next onLayout, which also refits baseMatrix to the new size. Subclasses zoom, pan and center
 * through the protected methods.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

abstract class ImageViewTouchBase extends ImageView {
	
    public ImageViewTouchBase(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        displayMatrix = new Matrix();
        matrixValues = new float[9];
        // The holder starts with a null bitmap, so center and the refit in onLayout do nothing
        // until a bitmap is set.
        holder = new RotateBitmap(null);
        viewWidth = -1;
        viewHeight = -1;
        handler = new Handler();
        pendingLayout = null;
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap through the superclass, then records it and its rotation in holder, which
     * the fit, center and maxScale code read back.
     */
    private void applyBitmap(Bitmap bitmap, int i)
    {
        super.setImageBitmap(bitmap);
        Drawable drawable = getDrawable();
        if(drawable != null)
            drawable.setDither(true);
        holder.setBitmap(bitmap);
        holder.setRotation(i);
    }

    /**
     * Fits the holder's size into the view. It applies the holder's own matrix, then one uniform
     * scale capped at 3, then a centering shift. For example, a 200x100 bitmap in a 600x600 view
     * has ratios 3 and 6, so the scale is 3, the result is 600x300, and the shift is dx 0, dy 150.
     */
    private void computeFitMatrix(RotateBitmap rotatebitmap, Matrix matrix)
    {
        float width = getWidth();
        float height = getHeight();
        float bitmapWidth = rotatebitmap.getWidth();
        float bitmapHeight = rotatebitmap.getHeight();
        matrix.reset();
        float scale = Math.min(Math.min(width / bitmapWidth, 3F), Math.min(height / bitmapHeight, 3F));
        matrix.postConcat(rotatebitmap.getImageMatrix());
        matrix.postScale(scale, scale);
        float dx = (width - bitmapWidth * scale) / 2.0F;
        float dy = (height - scale * bitmapHeight) / 2.0F;
        matrix.postTranslate(dx, dy);
    }

    /**
     * Reuses one Matrix instance, so the returned object is overwritten by the next call.
     */
    private Matrix computeDisplayMatrix()
    {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * Maps the bitmap bounds through the display matrix and pans each axis. An axis smaller than
     * the view is centered; a larger one is moved so no gap shows at an edge. For example, a
     * mapped height of 300 in a 600-high view with top 50 gives deltaY = 150 - 50 = 100.
     */
    protected final void center()
    {
        if(holder.getBitmap() != null) { 
	        Matrix matrix = computeDisplayMatrix();
	        RectF rectf = new RectF(0.0F, 0.0F, holder.getBitmap().getWidth(), holder.getBitmap().getHeight());
	        matrix.mapRect(rectf);
	        float f = rectf.height();
	        float f1 = rectf.width();
	        float deltaX = 0.0F, deltaY = 0.0F;
	        int height = getHeight();
	        if(f < (float) height)
	            deltaY = ((float) height - f) / 2.0F - rectf.top;
	        else
	        if(rectf.top > 0.0F)
	            deltaY = -rectf.top;
	        else
	        if(rectf.bottom < (float) height)
	            deltaY = (float) getHeight() - rectf.bottom;
	        int width = getWidth();
	        if(f1 < (float) width)
	            deltaX = ((float) width - f1) / 2.0F - rectf.left;
	        else
	        if(rectf.left > 0.0F)
	            deltaX = -rectf.left;
	        else
	        if(rectf.right < (float) width)
	            deltaX = (float) width - rectf.right;
	        panBy(deltaX, deltaY);
	        setImageMatrix(computeDisplayMatrix());
        }
    }

    /**
     * This only moves suppMatrix; nothing is redrawn until a caller installs
     * computeDisplayMatrix(), as panAndUpdate and center do.
     */
    protected void panBy(float dx, float dy)
    {
        suppMatrix.postTranslate(dx, dy);
    }

    /**
     * Works out the ratio from the current zoom so postScale lands on the target. From 2 to 3 the
     * ratio is 1.5, about the pivot (centerX, centerY).
     */
    protected void zoomTo(float scale, float centerX, float centerY)
    {
        if(scale > maxScale)
            scale = maxScale;

        float ratio = scale / getScale();

        suppMatrix.postScale(ratio, ratio, centerX, centerY);
        setImageMatrix(computeDisplayMatrix());
        // Centering after the scale pulls any edge that the zoom moved away from the view border
        // back into place.
        center();
    }

    public final void setBitmap(Bitmap bitmap)
    {
        setBitmapHolder(new RotateBitmap(bitmap), true);
    }

    public final void setBitmapHolder(RotateBitmap rotatebitmap, boolean resetSupp)
    {
        // Before the first layout the width is 0 and no fit can be computed, so the call is stored
        // for onLayout to replay. A later call before layout replaces the stored one.
        if(getWidth() <= 0)
        {
        	pendingLayout = new ImageSetRunnable(this, rotatebitmap, resetSupp);
        } else
        {
            if(rotatebitmap.getBitmap() != null)
            {
                computeFitMatrix(rotatebitmap, baseMatrix);
                applyBitmap(rotatebitmap.getBitmap(), rotatebitmap.getRotation());
            } else
            {
                baseMatrix.reset();
                setImageBitmap(null);
            }
            // When resetSupp is false the user's zoom and pan carry over to the new bitmap.
            if(resetSupp)
                suppMatrix.reset();
            setImageMatrix(computeDisplayMatrix());
            // maxScale is 4 times the larger ratio of bitmap size to view size. For example, a
            // 1600x800 bitmap in a 400x400 view gives 4 * max(4, 2) = 16. With no bitmap it is 1.
            maxScale = holder.getBitmap() != null ? 4F * Math.max((float)holder.getWidth() / (float)viewWidth, (float)holder.getHeight() / (float)viewHeight) : 1.0F;
        }
    }

    /**
     * suppMatrix only ever receives scales and translations here, so element 0 (scale X) is the
     * user's zoom. A value of 1 means the fitted size, whatever baseMatrix scaled.
     */
    protected final float getScale()
    {
        suppMatrix.getValues(matrixValues);
        return matrixValues[0];
    }

    protected final void panAndUpdate(float dx, float dy)
    {
        panBy(dx, dy);
        setImageMatrix(computeDisplayMatrix());
    }

    protected final void zoomAnimated(float scale, float centerX, float centerY)
    {
        // Splits the scale change into 300 equal steps; going from 1 to 2.5 gives 0.005 per step.
        // The runnable gets the start time and start scale to step from.
        float deltaScale = (scale - getScale()) / 300F;

		handler.post(new ZoomAnimationRunnable(this, System.currentTimeMillis(), getScale(), deltaScale, centerX, centerY));
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        // Consuming the first Back press lets onKeyUp decide: when zoomed in, Back zooms out
        // around the view center instead of reaching the activity.
        if(i == KeyEvent.KEYCODE_BACK && keyevent.getRepeatCount() == 0)
            return true;
        else
            return super.onKeyDown(i, keyevent);
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        boolean flag;
        if(i == KeyEvent.KEYCODE_BACK && getScale() > 1.0F)
        {
            zoomTo(1.0F, (float)getWidth() / 2.0F, (float)getHeight() / 2.0F);
            flag = true;
        } else
            flag = super.onKeyUp(i, keyevent);
        return flag;
    }

    @Override
    protected void onLayout(boolean flag, int i, int j, int k, int l)
    {
        super.onLayout(flag, i, j, k, l);
        // The size recorded here feeds the maxScale computation in setBitmapHolder.
        viewWidth = k - i;
        viewHeight = l - j;
        // The stored call is cleared before it runs, so it replays only once.
        Runnable runnable = pendingLayout;
        if(runnable != null)
        {
            pendingLayout = null;
            runnable.run();
        }
        // baseMatrix is refit on every layout, while suppMatrix, the user's zoom and pan, is kept.
        if(holder.getBitmap() != null)
        {
            computeFitMatrix(holder, baseMatrix);
            setImageMatrix(computeDisplayMatrix());
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        // applyBitmap calls super.setImageBitmap, so this override does not recurse. Plain sets
        // get rotation 0 and keep the current baseMatrix.
        applyBitmap(bitmap, 0);
    }

	/**
	 * Current bitmap and rotation; a null bitmap means there is nothing to fit, center or bound
	 * for zoom.
	 */
	protected final RotateBitmap holder;
	private int viewWidth;
	private int viewHeight;
	protected Handler handler;
	/**
	 * A setBitmapHolder call deferred until the view has been laid out.
	 */
	private Runnable pendingLayout;
	
	private Matrix baseMatrix;
	private Matrix suppMatrix;
	/**
	 * Scratch result of computeDisplayMatrix, reused on each call.
	 */
	private final Matrix displayMatrix;
	/**
	 * Scratch array for reading suppMatrix in getScale.
	 */
	private final float[] matrixValues;
	
	// This is the maximum scale we allow the user to zoom in
	// calculated as a multiple of the initial scale. The initial scale
	// is defined as the scale at which the picture is fully contained
	// within the canvas (without cropping)
	private float maxScale;
}

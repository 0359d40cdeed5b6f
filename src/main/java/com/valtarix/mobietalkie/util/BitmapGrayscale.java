/*
 * Converts a bitmap to grayscale by drawing it, through a color matrix filter with zero
 * saturation, onto a new bitmap of the same width and height.
 */
package com.valtarix.mobietalkie.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public final class BitmapGrayscale {


	public static Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    int originalHeight = bmpOriginal.getHeight();
	    int originalWidth = bmpOriginal.getWidth();
	    // RGB_565 has no alpha channel, so the result keeps no transparency from the source.
	    Bitmap bmpGrayscale = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.RGB_565);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}
}

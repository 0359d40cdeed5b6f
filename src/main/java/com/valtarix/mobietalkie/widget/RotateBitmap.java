/*
 * Pairs a bitmap with a rotation in degrees and reports the size and the transform of the rotated
 * image; the bitmap's pixels are never changed.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class RotateBitmap {
	private Bitmap bitmap;

	private int rotation;

	public RotateBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		rotation = 0;
	}

	private boolean isSwapped() {
		// Odd multiples of 90 swap width and height: 90 and 270 swap, 180 does not, and 45 divides
		// down to 0, so it does not swap.
		return rotation / 90 % 2 != 0;
	}

	public final int getRotation() {
		return rotation;
	}

	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final Matrix getImageMatrix() {
		Matrix matrix = new Matrix();

		// Rotates about the bitmap's centre, then moves that centre to the middle of the rotated
		// bounds; a 400 by 300 bitmap at 90 degrees ends centred at (150, 200).
		if (rotation != 0) {
			int cx = bitmap.getWidth() / 2;
			int cy = bitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(rotation);
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	public final int getHeight() {
		return isSwapped() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public final int getWidth() {
		return isSwapped() ? bitmap.getHeight() : bitmap.getWidth();
	}
}

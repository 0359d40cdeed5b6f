/*
 * Holds a deferred call: when run, it passes the RotateBitmap and reset flag fixed at construction
 * to the view's setBitmapHolder.
 */
package com.valtarix.mobietalkie.widget;

final class ImageSetRunnable implements Runnable {
	private ImageViewTouchBase view;
	ImageSetRunnable(ImageViewTouchBase view, RotateBitmap bitmap, boolean resetSupp) {
		this.view = view;
		this.bitmap = bitmap;
		this.resetSupp = resetSupp;
	}
	private final RotateBitmap bitmap;

	private final boolean resetSupp;

	@Override
	public final void run() {
		this.view.setBitmapHolder(bitmap, resetSupp);
	}
}

package com.valtarix.mobietalkie.widget;

/**
 * Defers setBitmapHolder, so the bitmap and reset flag are applied only when this runnable runs.
 */
final class ImageSetRunnable implements Runnable {
	private ImageViewTouchBase view;
	ImageSetRunnable(ImageViewTouchBase view, RotateBitmap bitmap, boolean resetSupp) {
		this.view = view;
		this.bitmap = bitmap;
		this.resetBase = resetSupp;
	}
	private final RotateBitmap bitmap;

	private final boolean resetBase;

	@Override
	public final void run() {
		this.view.setBitmapHolder(bitmap, resetBase);
	}
}

/*
 * Animates a zoom over 300 ms by reposting itself to the view's handler, calling zoomTo each time
 * with a scale that grows linearly with elapsed time about a fixed centre.
 */
package com.valtarix.mobietalkie.widget;

final class ZoomAnimationRunnable implements Runnable {
	private ImageViewTouchBase view;
	ZoomAnimationRunnable(
		ImageViewTouchBase zoomableImageView, long startTime, float oldScale,
		float deltaScale, float centerX, float centerY) {
		this.view = zoomableImageView;
		this.duration = 300F;
		this.startTime = startTime;
		this.startScale = oldScale;
		this.deltaScale = deltaScale;
		this.centerX = centerX;
		this.centerY = centerY;
	}
	private final float centerX;

	private final float centerY;

	private final float duration;

	private final float startScale;

	private final long startTime;

	private final float deltaScale;

	@Override
	public final void run() {
		long now = System.currentTimeMillis();
		float currentMs = Math.min(duration, now - startTime);

		// deltaScale is per millisecond, e.g. zooming from 1 to 2 needs 1/300; because elapsed
		// time is clamped at 300, the last frame lands exactly on the target and stops the
		// reposting.
		float targetScale = startScale + deltaScale * currentMs;
		view.zoomTo(targetScale, centerX, centerY);

		if (currentMs < duration) {
			view.handler.post(this);
		}
	}
}

/*
 * Places the first crop box on the crop screen. run() stores the crop view's current image matrix
 * and posts a SelectionUpdater to the activity's handler. addDefaultHighlight builds a CropWindow
 * from that stored matrix, the source bitmap size and the requested aspect, adds it to the view's
 * crop windows and redraws, so it needs run() to have set the matrix first.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

final class CropWindowSetup implements Runnable {
	private float scale;
		final CropImage cropImage;
		CropWindowSetup(CropImage cropImage) {
			this.cropImage = cropImage;
			scale = 1f;
		}

		// Adds a centred crop box covering four fifths of the shorter image side
		static void addDefaultHighlight(CropWindowSetup runner) {
			CropWindow item = new CropWindow(runner.cropImage.cropView);
			int width = runner.cropImage.sourceBitmap.getWidth();
			int height = runner.cropImage.sourceBitmap.getHeight();
			Rect imageRect = new Rect(0, 0, width, height);

			// For a 1000 by 600 bitmap with aspect 16:9, cropSize is 480, the height is 9 * 480 /
			// 16 = 270, and centring gives left 260 and top 165.
			int cropSize = Math.min(width, height) * 4 / 5;
			int cropHeight;
			int cropWidth;
			if (runner.cropImage.aspectX != 0 && runner.cropImage.aspectY != 0) {
				if (runner.cropImage.aspectX > runner.cropImage.aspectY) {
					cropHeight = runner.cropImage.aspectY * cropSize / runner.cropImage.aspectX;
					cropWidth = cropSize;
				} else {
					cropWidth = runner.cropImage.aspectX * cropSize / runner.cropImage.aspectY;
					cropHeight = cropSize;
				}
			} else {
				cropHeight = cropSize;
				cropWidth = cropSize;
			}

			int left = (width - cropWidth) / 2;
			int top = (height - cropHeight) / 2;
			RectF cropRect = new RectF(left, top, cropWidth + left, cropHeight + top);
			// The aspect is locked only when both aspect values are nonzero.
			item.setup(runner.matrix, imageRect, cropRect, runner.cropImage.circleCrop,
				runner.cropImage.aspectX != 0 && runner.cropImage.aspectY != 0);

			CropImageView view = runner.cropImage.cropView;
			view.cropWindows.add(item);
			view.invalidate();
		}

		@Override
		public final void run() {
			
			matrix = cropImage.cropView.getImageMatrix();

			scale = 1f / scale;
			cropImage.handler.post(new SelectionUpdater(this));
		}

		/**
		 * Null until run() assigns it; addDefaultHighlight passes it to CropWindow.setup.
		 */
		Matrix matrix;

	}

/*
 * Click handler that cancels cropping: it reports RESULT_CANCELED to the caller, then closes the
 * crop screen, so no crop result comes back.
 */
package com.valtarix.mobietalkie.widget;

import android.app.Activity;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
        private CropImage cropImage;

		CancelClickListener(CropImage cropImage) {
			this.cropImage = cropImage;
		}
		@Override
		public final void onClick(View view) {
			cropImage.setResult(Activity.RESULT_CANCELED);
			cropImage.finish();
		}
	}

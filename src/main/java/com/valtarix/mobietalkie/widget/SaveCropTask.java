package com.valtarix.mobietalkie.widget;

import android.os.AsyncTask;

/**
 * Runs CropImage.saveCroppedImage off the UI thread. It then dismisses the progress dialog and finishes
 * the crop screen.
 */
final class SaveCropTask extends AsyncTask {
        private CropImage cropImage;

		SaveCropTask(CropImage cropImage) {
			super();
			this.cropImage = cropImage;
		}

		private Void performCrop() {
			synchronized (this) {
				CropImage.saveCroppedImage(cropImage);
			}

			return null;
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return performCrop();
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Dismisses only a dialog that exists and is still showing.
			if (cropImage.progressDialog != null && cropImage.progressDialog.isShowing()) {
				cropImage.progressDialog.dismiss();
			}
			cropImage.finish();
		}

	}

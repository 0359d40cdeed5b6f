/*
 * On save, shows a wait dialog on the crop activity and starts SaveCropTask to run the crop in the
 * background; the dialog is kept in progressDialog so the task can dismiss it afterwards.
 */
package com.valtarix.mobietalkie.widget;

import android.app.ProgressDialog;
import android.view.View;

import com.valtarix.mobietalkie.R;

final class SaveClickListener implements View.OnClickListener {
        private CropImage cropImage;

		SaveClickListener(CropImage cropImage) {
			this.cropImage = cropImage;
		}
		@Override
        public final void onClick(View view) {
			cropImage.progressDialog = new ProgressDialog(cropImage);
			cropImage.progressDialog.setMessage(cropImage.getString(R.string.cropimage_wait));
			cropImage.progressDialog.show();

			new SaveCropTask(cropImage).execute("");
		}
	}

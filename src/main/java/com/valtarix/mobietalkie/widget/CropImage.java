/*
 * Lets the user crop an image and saves the result as a PNG at a fixed path. onCreate reads
 * aspect, output-size and scaling extras, decodes the image from the intent's data URI at half
 * resolution and shows it in a CropImageView. It then starts a ProgressDialogTask on a new thread
 * with a progress dialog and the main-thread handler. The save button leads to saveCroppedImage.
 * That method copies the crop window's imageRect from sourceBitmap, either centred at its own size
 * or scaled and trimmed to outputX by outputY. It then sets RESULT_OK with a "saveYN" extra. The
 * saving flag also makes CropImageView ignore touches.
 */
package com.valtarix.mobietalkie.widget;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.valtarix.mobietalkie.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImage extends MonitoredActivity {

	boolean saving;

	public final boolean isSaving() {
		return saving;
	}

	int aspectX;
	int aspectY;
	CropImageView cropView;

	int outputX;
	int outputY;
	boolean scale;
	boolean scaleUpIfNeeded = true;
	Intent intent;

	Bitmap sourceBitmap;

	ProgressDialog progressDialog;

	CropWindow cropWindow;

	boolean circleCrop = false;

	final Handler handler = new Handler();

	Runnable cropRunnable = new CropWindowSetup(this);

	static void saveCroppedImage(CropImage image)
	{
		// A missing crop window or a save already under way returns at once. saving is set and
		// never cleared here, so after one save both later saves and touches in CropImageView are
		// refused.
		if (image.cropWindow == null || image.saving)
		{
			return;
		}
		image.saving = true;

		Bitmap bitmap;
		if (image.outputX != 0 && image.outputY != 0 && !image.scale)
		{
			bitmap = Bitmap.createBitmap(image.outputX, image.outputY, Bitmap.Config.RGB_565);
			// Without scaling, the middle of the crop window is copied at its own size, centred in
			// the output.
			CropWindow window = image.cropWindow;
			Rect srcRect = new Rect((int) window.imageRect.left, (int) window.imageRect.top,
					(int) window.imageRect.right, (int) window.imageRect.bottom);
			Rect dstRect = new Rect(0, 0, image.outputX, image.outputY);
			// Worked numbers: a 300x200 crop into 100x100 gives dx=100, dy=50, so the source
			// shrinks to its middle 100x100. An 80x60 crop into 100x100 gives dx=-10, dy=-20, so
			// the destination shrinks instead and the 80x60 patch is centred with blank borders.
			int dx = (srcRect.width() - dstRect.width()) / 2;
			int dy = (srcRect.height() - dstRect.height()) / 2;
			srcRect.inset(Math.max(0, dx), Math.max(0, dy));
			dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));
			new Canvas(bitmap).drawBitmap(image.sourceBitmap, srcRect, dstRect, null);
		}
		else
		{
			CropWindow window = image.cropWindow;
			Rect srcRect = new Rect((int) window.imageRect.left, (int) window.imageRect.top,
					(int) window.imageRect.right, (int) window.imageRect.bottom);
			int width = srcRect.width();
			int height = srcRect.height();
			// Without a fixed output size, or with scale set, the crop region is first copied 1:1
			// into a bitmap of its own size.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Rect dstRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(image.sourceBitmap, srcRect, dstRect, null);

			// fit the cropped area to the requested output size
			if (image.outputX != 0 && image.outputY != 0 && image.scale)
			{
				Matrix matrix = new Matrix();
				int targetWidth = image.outputX;
				int targetHeight = image.outputY;
				boolean scaleUp = image.scaleUpIfNeeded;
				int deltaX = bitmap.getWidth() - targetWidth;
				int deltaY = bitmap.getHeight() - targetHeight;
				// Example without upscaling: an 80x150 crop into 100x100 gives deltaX=-20,
				// deltaY=50. The source becomes (0,25)-(80,125) and is drawn at (10,0)-(90,100),
				// centring it while trimming the excess height.
				if (!scaleUp && (deltaX < 0 || deltaY < 0))
				{
					// too small and no upscaling: center it on a target-sized bitmap
					Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
					Canvas targetCanvas = new Canvas(target);
					int deltaXHalf = Math.max(0, deltaX / 2);
					int deltaYHalf = Math.max(0, deltaY / 2);
					Rect src = new Rect(deltaXHalf, deltaYHalf,
							Math.min(targetWidth, bitmap.getWidth()) + deltaXHalf,
							Math.min(targetHeight, bitmap.getHeight()) + deltaYHalf);
					int dstX = (targetWidth - src.width()) / 2;
					int dstY = (targetHeight - src.height()) / 2;
					targetCanvas.drawBitmap(bitmap, src, new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY), null);
					bitmap.recycle();
					bitmap = target;
				}
				else
				{
					float bitmapWidth = bitmap.getWidth();
					float bitmapHeight = bitmap.getHeight();
					// A crop that is wider in aspect than the target is scaled by the height
					// ratio, otherwise by the width ratio, so the scaled image covers the target
					// on both axes. A ratio in 0.9 to 1.0 skips the rescale and only trims.
					// Example: a 400x200 crop into 100x100 gives ratio 0.5, a 200x100 image, then
					// extraX=100, so the 100x100 cut starts at x=50.
					if (bitmapWidth / bitmapHeight > (float) targetWidth / targetHeight)
					{
						float ratio = targetHeight / bitmapHeight;
						if (!(ratio < 0.9F) && !(ratio > 1.0F)) {
							matrix = null;
						} else {
							matrix.setScale(ratio, ratio);
						}
					}
					else
					{
						float ratio = targetWidth / bitmapWidth;
						if (!(ratio < 0.9F) && !(ratio > 1.0F)) {
							matrix = null;
						} else {
							matrix.setScale(ratio, ratio);
						}
					}

					Bitmap scaled;
					if (matrix != null) {
						scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					} else {
						scaled = bitmap;
					}
					// The intermediate bitmap is recycled only when createBitmap produced a new
					// one, since the unscaled path reuses the same object.
					if (scaled != bitmap) {
						bitmap.recycle();
					}

					int extraX = Math.max(0, scaled.getWidth() - targetWidth);
					int extraY = Math.max(0, scaled.getHeight() - targetHeight);
					bitmap = Bitmap.createBitmap(scaled, extraX / 2, extraY / 2, targetWidth, targetHeight);
					// createBitmap can return its source unchanged when the cut covers the whole
					// image, so recycling only on inequality keeps the result alive.
					if (bitmap != scaled) {
						scaled.recycle();
					}
				}
			}
		}

		// Each save overwrites this single file. If it cannot be opened, the exception is logged
		// and no result is set.
		File file = new File("/sdcard/MobieTalkie/head/head");
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
				image.intent.putExtra("saveYN", true);
				image.setResult(RESULT_OK, image.intent);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// The bitmap is recycled only after a successful close, and only when the stream was
		// opened.
		if (stream != null) {
			try {
				stream.close();
				bitmap.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		
		try {
			setContentView(R.layout.cropimage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		cropView = (CropImageView) findViewById(R.id.image);

		// CropImageView casts this back-reference to CropImage to check isSaving, so it must be
		// set before any touch arrives.
		cropView.cropActivity = this;


		intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			// Bundle.getInt yields 0 for a missing key. saveCroppedImage treats a 0 output size as
			// "no fixed size".
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");

			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");

			// Without any extras, scale keeps its field default false and scaleUpIfNeeded stays
			// true.
			scale = extras.getBoolean("scale", true);
			scaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", true);
		}

		if (sourceBitmap == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 2 decodes at half width and half height, so crop coordinates refer to
			// this reduced bitmap.
			options.inSampleSize = 2;

			InputStream in2 = null;
			try{
				Uri sourceUri = intent.getData();
				in2 = getContentResolver().openInputStream(sourceUri);
				sourceBitmap = BitmapFactory.decodeStream(in2, null, options);
			} catch(IOException ex) {
				// An unreadable URI becomes a RuntimeException, which aborts onCreate rather than
				// finishing quietly.
				throw new RuntimeException(ex);
			} finally {
				if (in2 != null)
					try {
						in2.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		// A stream that decodes to no bitmap closes the activity before any listener or dialog is
		// set up.
		if (sourceBitmap == null)
		{
			finish();
			return;
		}
		else {
			findViewById(R.id.discard).setOnClickListener(new CancelClickListener(this));

			findViewById(R.id.save).setOnClickListener(new SaveClickListener(this));
		}
		if(!isFinishing())
		{	
			cropView.setBitmap(sourceBitmap);

			// The dialog is indeterminate and not cancelable. The handler was created with the
			// activity on the main thread, so the background task can post work back to it.
			new Thread(new ProgressDialogTask(this, new CropSyncRunnable(this), ProgressDialog.show(this, null, "Please Wait", true, false), handler)).start();
		}
	}
 

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// The back key finishes the activity and is still passed on to the default
				// handling.
				finish();
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	boolean finished = false;

	@Override
	protected void onPause() {
		super.onPause();
	}
}

/*
 * Runnable that swaps a newly scaled bitmap into the crop view and recycles the previous source
 * bitmap. It then centers the image if it is unzoomed and counts down the latch, which releases
 * whoever awaits it.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

final class BitmapUpdater
	implements Runnable
{
	private CropSyncRunnable owner;
	private final Bitmap bitmap;
	private final CountDownLatch doneLatch;
	
	BitmapUpdater(CropSyncRunnable owner, Bitmap scaledBitmap, CountDownLatch doneLatch) {
		this.owner = owner;
		bitmap = scaledBitmap;
		this.doneLatch = doneLatch;
	}

	@Override
	public final void run()
    {
        // The swap is skipped when the bitmap is null or is already the source, so the live bitmap
        // is never recycled.
        if(bitmap != owner.cropImage.sourceBitmap && bitmap != null)
        {
        	owner.cropImage.cropView.setBitmap(bitmap);
        	owner.cropImage.sourceBitmap.recycle();
        	owner.cropImage.sourceBitmap = bitmap;
        }
        if(owner.cropImage.cropView.getScale() == 1.0F)
        	owner.cropImage.cropView.center();
        doneLatch.countDown();
    }

}

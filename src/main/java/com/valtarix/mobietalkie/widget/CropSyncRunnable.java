package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

final class CropSyncRunnable implements Runnable {

    final CropImage cropImage;

    CropSyncRunnable(CropImage image) {
        cropImage = image;
    }

    @Override
    public final void run() {
        CountDownLatch latch = new CountDownLatch(1);
        Bitmap bitmap = cropImage.sourceBitmap;
        // Hand the bitmap to the handler thread and wait until it is done
        cropImage.handler.post(new BitmapUpdater(this, bitmap, latch));
        try {
            // This blocks until the posted runnable counts down. Running this on the handler's own
            // thread would therefore deadlock.
            latch.await();
            cropImage.cropRunnable.run();
        } catch (InterruptedException e) {
            // An interruption skips cropRunnable and surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Loads a message thumbnail on a background thread through the holder's fetchBitmap, using the
 * first string argument. On the UI thread it then hides the holder's progress bar and, when a
 * bitmap arrives, installs it as the content view's background, sized from the bitmap's
 * dimensions.
 */
package com.valtarix.mobietalkie.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;

final class BitmapLoadTask extends AsyncTask {

    private MessageItemView holder;

    BitmapLoadTask(MessageItemView panel) {
        holder = panel;
    }

    private Bitmap loadBitmap(String... params) {
        synchronized (this) {
            return holder.fetchBitmap(params[0]);
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return loadBitmap((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        int width;
        int height;
        Bitmap bitmap = (Bitmap) result;
        // The spinner is hidden even when loading fails; a null bitmap leaves the content view's
        // size and background as they were.
        holder.progressBar.setVisibility(View.INVISIBLE);
        if (bitmap != null) {
            holder.background = new BitmapDrawable(bitmap);
            width = holder.background.getMinimumWidth();
            height = holder.background.getMinimumHeight();
            // Fit the thumbnail into a 150x150 box, keeping its aspect ratio
            if (width < 150 && height < 150) {
                holder.background.setBounds(0, 0, width, height);
                holder.contentView.setLayoutParams(new LayoutParams(width, height));
            } else if (width > height) {
                // An image wider than it is tall, and not inside the box, takes the full width:
                // 300x200 gives a height of 200*150/300 = 100.
                height = (int) (((float) height) * 150f / ((float) width));
                holder.background.setBounds(0, 0, 150, height);
                holder.contentView.setLayoutParams(new LayoutParams(150, height));
            } else {
                // Also reached when width equals height, so 200x200 becomes 150x150, while 100x200
                // becomes 75x150.
                holder.background.setBounds(0, 0, (int) (((float) width) * 150f / ((float) height)), 150);
                holder.contentView.setLayoutParams(new LayoutParams((int) (((float) width) * 150f / ((float) height)), 150));
            }

            holder.contentView.setBackgroundDrawable(holder.background);
        }
    }

    @Override
    protected final void onPreExecute() {
    }
}

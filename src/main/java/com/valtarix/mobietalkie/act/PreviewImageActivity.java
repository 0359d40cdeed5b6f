/*
 * Previews a picture from the "path" extra before sending it. onCreate shrinks an oversized image
 * into a temporary JPEG and shows the result. The send button posts an ImageUploadTask for this
 * activity and closes the screen. The resized path and the "state" extra are kept in
 * package-visible fields.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreviewImageActivity extends Activity implements View.OnClickListener {
    private Bitmap bitmap = null;
    private ImageView previewImageView;
    private Button sendButton;
    private Handler handler = new Handler();
    String imagePath;
    String state;

    /**
     * Reads the media DATA column from the first row of the query. Any exception, such as a null
     * cursor or an empty result, leaves the literal "Exception" as the return value instead of a
     * path.
     */
    public static String getRealPathFromUri(Activity context, Uri contentUri) {
        String result = "Exception";
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.managedQuery(contentUri, proj, null, null,
                    null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * First reads only the image bounds, then picks a sample size from the larger of the two scale
     * factors, truncated to an int. For example, 1920x1080 gives 4.0 and 1.35, so it uses 4 and
     * decodes at about 480x270. For 600x700 it gets 1.25 and 0.875, so the ratio is 1 and the
     * image is only re-encoded. The decoder may round other sample sizes down to a power of two.
     */
    private static String resizeImageToTemp(String picturePath) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // set inJustDecodeBounds to true, allowing the caller to query the
        // bitmap info
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, op);

        float scaleWidth = 1.f;
        float scaleHeight = 1.f;
        int height = op.outHeight;
        int width = op.outWidth;
        // Images larger than this are downsampled
        final int MAX_HEIGHT = 800;
        final int MAX_WIDTH = 480;
        // Images within 480x800 are not copied, and their own path is returned.
        if (width > MAX_WIDTH || height > MAX_HEIGHT) {
            int ratio = 1;
            scaleWidth = (float) width / MAX_WIDTH;
            scaleHeight = (float) height / MAX_HEIGHT;
            if (scaleWidth >= scaleHeight) {
                ratio = (int) (scaleWidth);
                op.inSampleSize = ratio > 0 ? ratio : 1;
            } else {
                ratio = (int) (scaleHeight);
                op.inSampleSize = ratio > 0 ? ratio : 1;
            }

            // set inJustDecodeBounds to false again so we can actually read the
            // Bitmap data
            op.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(picturePath, op);
            // The same temp file is overwritten on every call.
            File file = new File("/sdcard/MobieTalkie/photo/tempphoto.jpg");
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                // The stream is closed whether or not compression succeeds; the temp path is
                // returned even when writing failed.
                if (bm.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
                    out.flush();
                }
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file.getAbsolutePath();
        }
        return picturePath;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_previewimage_sendimage:
            // The task is posted to the main-thread handler. It still runs after finish, because
            // finish does not clear the message queue.
            handler.post(new ImageUploadTask(this));
            finish();
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previewimage);
        ClientSession.appContext = this;
        previewImageView = (ImageView) findViewById(R.id.iv_previewimage_image);
        sendButton = (Button) findViewById(R.id.btn_previewimage_sendimage);
        Intent intent = getIntent();
        state = intent.getStringExtra("state");
        imagePath = intent.getStringExtra("path");
        // From here on, imagePath may point at the temp copy rather than the original file.
        imagePath = resizeImageToTemp(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No further subsampling is applied, because any needed shrinking was already done when
        // the temp copy was written.
        options.inSampleSize = 1;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        previewImageView.setImageBitmap(bitmap);
        sendButton.setOnClickListener(this);
    }

}

// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): without showing a crop
// frame it decodes the source Uri, cuts the centred largest square when the aspect is fixed (else keeps the whole
// image), clears the corners outside the ellipse for OVAL, writes the result into the cache dir and returns its
// file Uri (RESULT_OK), or the exception under CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try {
            Bitmap source;
            try (InputStream is = getContentResolver().openInputStream((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
                source = BitmapFactory.decodeStream(is);
            }
            if (source == null) throw new IOException("Cannot decode the image");
            int w = source.getWidth(), h = source.getHeight();
            if (in.getBooleanExtra(CropImage.EXTRA_FIXED, false)) w = h = Math.min(w, h);
            Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            canvas.drawBitmap(source, -(source.getWidth() - w) / 2f, -(source.getHeight() - h) / 2f, null);
            boolean oval = CropImageView.CropShape.OVAL.name().equals(in.getStringExtra(CropImage.EXTRA_SHAPE));
            if (oval) {
                Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
                clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawOval(new RectF(0, 0, w, h), clear);
            }
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + (oval ? ".png" : ".jpg"));
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}

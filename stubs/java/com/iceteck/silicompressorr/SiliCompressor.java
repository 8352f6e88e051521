// Stand-in for SiliCompressor (com.iceteck.silicompressorr): compress(path, destDir, deleteSource) decodes the image,
// scales it down so its longer side is at most MAX_SIDE px, re-encodes it as a JPEG under a new name in destDir and
// returns that file's path (optionally deleting the source). Runs on the calling thread.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class SiliCompressor {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        // This stub ignores the context and makes a new object on each call, while the library
        // keeps one shared instance tied to the context.
        return new SiliCompressor();
    }

    public String compress(String imagePath, File destDir, boolean deleteSource) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException("Not an image: " + imagePath);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE) opts.inSampleSize *= 2;
        Bitmap bitmap = decode(imagePath, opts);
        if (bitmap == null) throw new IllegalArgumentException("Cannot decode " + imagePath);
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        destDir.mkdirs();
        File out = new File(destDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        for (int i = 1; out.exists() || out.getAbsolutePath().equals(new File(imagePath).getAbsolutePath()); i++) {
            out = new File(destDir, "IMG_" + System.currentTimeMillis() + "_" + i + ".jpg");
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (deleteSource) new File(imagePath).delete();
        return out.getAbsolutePath();
    }

    private static Bitmap decode(String path, BitmapFactory.Options opts) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

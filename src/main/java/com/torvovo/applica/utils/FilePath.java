/*
 * Gives a path to a readable file for a picked Uri. It tries three sources in order: the path of a
 * file Uri as given, the DATA column a content provider reports when this process can read that
 * file, and otherwise a copy of the stream written to the cache folder.
 */
package com.torvovo.applica.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves a picked Uri to a file path: a file Uri gives its own path, a content Uri the file the
 * provider names, or else a copy of its content in the cache folder. null when nothing can be read.
 */
public class FilePath {

    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        // Returned without checking that the file exists.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        // Any other scheme, such as http, gives null; only content Uris go on to the provider.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;

        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The column is used only when it is present, not null and names a file this
                // process can read. In every other case the code falls through to copying.
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead())
                    return cursor.getString(data);
                // The display name becomes the copy's file name, for example "cv.pdf" is written
                // as cacheDir/cv.pdf.
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0)
                    name = cursor.getString(display);
            }
        } catch (Exception e) {
            // A failed query does not stop the method: the name then comes from the Uri itself and
            // the copy is still tried.
            e.printStackTrace();
        }
        if (name == null)
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "attachment";

        // A later pick with the same name overwrites this copy.
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or write failure gives null, the same result as an unreadable Uri.
            return null;
        }
    }
}

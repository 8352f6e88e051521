// Stand-in for droidninja FilePicker's ContentUriUtils (a Kotlin object, hence INSTANCE): getFilePath turns a file://
// Uri into its path, and a content:// Uri into the provider's _data path when it gives a readable one, otherwise
// into a copy of the content in the cache dir. Null when the Uri cannot be read.
package droidninja.filepicker.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContentUriUtils {
    public static final ContentUriUtils INSTANCE = new ContentUriUtils();

    private ContentUriUtils() {
    }

    public String getFilePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        String name = null;
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int data = c.getColumnIndex("_data"), display = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (data >= 0 && c.getString(data) != null && new File(c.getString(data)).canRead()) return c.getString(data);
                if (display >= 0) name = c.getString(display);
            }
        } catch (RuntimeException ignored) {
            // providers that refuse the query can still be read below
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + new File(name == null ? "file" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            copy.delete();
            return null;
        }
    }
}

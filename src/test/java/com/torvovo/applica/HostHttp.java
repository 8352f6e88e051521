package com.torvovo.applica;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * The device's HTTP stack for tests. Volley sends its requests through HttpURLConnection, which on Android accepts
 * PATCH; under Robolectric it is the JDK's, whose fixed method list lacks PATCH ("Invalid HTTP method: PATCH").
 * allowPatch() puts PATCH in that list, so the app's PATCH goes out as written.
 */
public final class HostHttp {
    private HostHttp() {
    }

    public static synchronized void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        String[] list = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
        // Changed in place (TRACE, which the app never sends, becomes PATCH): compiled code may hold the array itself.
        int trace = Arrays.asList(list).indexOf("TRACE");
        if (trace >= 0) {
            list[trace] = "PATCH";
        }
    }
}

package com.torvovo.applica;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * The device's HTTP stack for tests. Volley sends its requests through HttpURLConnection, which on Android accepts
 * PATCH; under Robolectric it is the JDK's, whose fixed method list lacks PATCH ("Invalid HTTP method: PATCH").
 * allowPatch() adds PATCH to that list once, so the app's PATCH goes out as written.
 */
public final class HostHttp {
    private HostHttp() {
    }

    public static synchronized void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] list = (String[]) unsafe.getObject(base, offset);
        if (!Arrays.asList(list).contains("PATCH")) {
            String[] more = Arrays.copyOf(list, list.length + 1);
            more[list.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        }
    }
}

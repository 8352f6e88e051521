// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context handed to sdkInitialize (the app's
// Application does this at start) and gives it back.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) throw new IllegalStateException("FacebookSdk.sdkInitialize was not called");
        return applicationContext;
    }
}

/*
 * Application subclass that, once created, exposes itself through a static accessor and lazily
 * builds one Volley request queue that every addToRequestQueue call shares.
 */
package com.torvovo.applica;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;

/**
 * The Application. It holds the one Volley queue every request goes through and starts the
 * Facebook SDK.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        mInstance = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class name, so every queued request carries some
        // tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // The queue is built on first use from the application context, so it is not tied to any
        // activity.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        mRequestQueue.add(req);
    }
}

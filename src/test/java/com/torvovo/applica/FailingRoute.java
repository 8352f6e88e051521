package com.torvovo.applica;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays a server that fails one request: the app's request queue sends a request whose URL contains {@code part} to the
 * backend stand-in with that part replaced (a route or page that is not there, answered as such), other requests as usual.
 */
final class FailingRoute {
    private FailingRoute() {
    }

    /** Gives a flag that is set once such a reply has been handed to the app (or dropped as cancelled). */
    static AtomicBoolean install(String part, String instead) throws ReflectiveOperationException {
        AtomicBoolean delivered = new AtomicBoolean();
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                return super.createConnection(new URL(url.toString().replace(part, instead)));
            }
        }));
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains(part)) delivered.set(true);
        });
        queue.start();
        Field requestQueue = AppController.class.getDeclaredField("mRequestQueue");
        requestQueue.setAccessible(true);
        requestQueue.set(AppController.getInstance(), queue);
        return delivered;
    }
}

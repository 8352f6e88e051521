package com.torvovo.applica;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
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
        RequestQueue queue = SlowNet.use(new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                return super.createConnection(new URL(url.toString().replace(part, instead)));
            }
        });
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains(part)) delivered.set(true);
        });
        return delivered;
    }
}

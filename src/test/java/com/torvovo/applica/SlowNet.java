package com.torvovo.applica;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays a slow network under the app's request queue: requests whose URL contains the held part, sent before
 * release(), wait for it, then are answered, or fail as a dropped connection does.
 */
final class SlowNet {
    private final Set<String> finished = ConcurrentHashMap.newKeySet();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final String held;
    private final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    SlowNet(String held, boolean drop) throws ReflectiveOperationException {
        this.held = held;
        RequestQueue queue = use(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
                if (request.getUrl().contains(held) && gate.getCount() > 0) {
                    try {
                        gate.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    if (drop) throw new IOException("connection dropped");
                }
                return super.executeRequest(request, headers);
            }
        });
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request.getUrl());
        });
    }

    /** Gives the app a started request queue over the stack, in place of its own. */
    static RequestQueue use(HurlStack stack) throws ReflectiveOperationException {
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        queue.start();
        Field requestQueue = AppController.class.getDeclaredField("mRequestQueue");
        requestQueue.setAccessible(true);
        requestQueue.set(AppController.getInstance(), queue);
        return queue;
    }

    /**
     * A listing's first request stays in flight until the next request to that listing (the search) is queued, and
     * that one's reply waits until the first request is done with (handled or cancelled). The release comes at queueing
     * time because Volley holds a POST back while another to the same URL is in flight.
     */
    static void firstPageUntilNextRequest(String listing) throws ReflectiveOperationException {
        CountDownLatch searched = new CountDownLatch(1), firstDone = new CountDownLatch(1);
        AtomicReference<Request<?>> first = new AtomicReference<>();
        RequestQueue queue = use(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
                try {
                    if (request == first.get()) searched.await(20, TimeUnit.SECONDS);
                    else if (request.getUrl().contains(listing)) firstDone.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.executeRequest(request, headers);
            }
        });
        queue.addRequestEventListener((request, event) -> {
            if (!request.getUrl().contains(listing)) return;
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && !first.compareAndSet(null, request)) searched.countDown();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request == first.get()) firstDone.countDown();
        });
    }

    /** Runs the main looper until a request whose URL contains the part has ended (handed out, failed or cancelled). */
    void awaitEnd(String part) {
        Wait.until(() -> finished.stream().anyMatch(url -> url.contains(part)));
    }

    /** Lets the held requests go on and runs the main looper until the first has been handed out. */
    void release() {
        gate.countDown();
        awaitEnd(held);
    }

    /** Takes the device off the network, or puts it back on. */
    void online(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }
}

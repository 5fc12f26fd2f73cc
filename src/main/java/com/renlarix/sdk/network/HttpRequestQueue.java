/*
 * Keeps a process-wide singleton that owns one shared Volley queue, which has no disk cache and is
 * created and started on first use, plus an ImageLoader backed by an in-memory bitmap cache.
 * getInstance must run first because it stores the Context in a static field that
 * createConcurrentRequestQueue later reads for its cache directory. addToRequestQueue always
 * targets the shared queue, while createConcurrentRequestQueue builds a separate disk-cached queue
 * that callers manage themselves.
 */
package com.renlarix.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.io.File;

public class HttpRequestQueue {
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static HttpRequestQueue instance;
    private static Context ctx;

    private HttpRequestQueue(Context context) throws Throwable {
        ctx = context;
        // The queue is created and started here, before the ImageLoader, because the loader needs
        // it.
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized HttpRequestQueue getInstance(Context context) throws Throwable {
        if (instance == null) {
            instance = new HttpRequestQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) throws Throwable {
        getRequestQueue().add(req);
    }

    // This will return a queue that processes 4 requests concurrently
    public RequestQueue createConcurrentRequestQueue() throws Throwable {
        File cacheDir = new File(ctx.getCacheDir(), "volley");
        Cache cache = new DiskBasedCache(cacheDir);
        Network network = new BasicNetwork(new HurlStack());
        // The queue gets four network dispatcher threads and is returned unstarted, so the caller
        // must call start() before requests run.
        return new RequestQueue(cache, network, 4);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() throws Throwable {
        if (requestQueue == null) {
            HurlStack stack = new HurlStack();
            BasicNetwork network = new BasicNetwork(stack);

            // Use NoCache so responses are not stored on disk
            requestQueue = new RequestQueue(new NoCache(), network);
            requestQueue.start();
        }
        return requestQueue;
    }
}

/*
 * Wraps one Volley request queue and an image loader built over it, whose memory cache holds
 * bitmaps by url. Each request is tagged when queued, so all requests of one tag can be cancelled
 * together. The shared instance comes from MusicApplication, which builds it on first use.
 */
package com.dalvovik.dalvovik.FetchServerData;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dalvovik.dalvovik.MusicApplication;

/**
 * One request queue for the whole app, and an image loader over it that keeps the decoded
 * pictures in memory.
 */
public class VolleySingleton {

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    public VolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so this LruCache counts entries. At most 50 bitmaps are
            // kept whatever their byte size, and the least recently used is dropped first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(50);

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

    public static VolleySingleton getInstance() {
        return MusicApplication.getVolleySingleton();
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public <T> void addToRequestQ(Request<T> request, String tag) {
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public void cancelPendingRequests(String tag) {
        mRequestQueue.cancelAll(tag);
    }
}

/*
 * Gives the app one Volley ImageLoader, built lazily under the enum's lock. Its bitmaps go through
 * an in-memory cache keyed by the string ImageLoader passes in.
 */
package com.obnoro.tvbrowser.request;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.quamerio.lib.android.app.AppContextHolder;

/**
 * The shared Volley image loader, with its own queue and a cache of the last 20 bitmaps.
 */
public enum ImageLoaderHolder {

    INSTANCE;

    private ImageLoader loader;

    public synchronized ImageLoader getLoader() {
        if (loader == null) {
            // LruCache counts each entry as size 1 by default, so 20 means twenty bitmaps whatever
            // their byte size. When full, the least recently used bitmap is evicted first.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            loader = new ImageLoader(Volley.newRequestQueue(AppContextHolder.getContext()), new ImageLoader.ImageCache() {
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
        return loader;
    }
}

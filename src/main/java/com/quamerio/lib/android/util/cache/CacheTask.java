/*
 * Downloads one URL asynchronously through HttpUtil and, on a successful response, writes the body
 * text to the cache path. Failures and other status codes are only logged, and the cache file is
 * not touched in those cases. A task is made through its Builder; start() then queues the request
 * and returns at once, so the result arrives later on OkHttp's callback thread.
 */
package com.quamerio.lib.android.util.cache;

import com.quamerio.lib.android.util.FileUtils;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Fetches a URL in the background and keeps a successful body in the cache file.
 */
public final class CacheTask {

    private static final String TAG = "CacheTask";

    private final String cachePath;

    private final String url;

    private CacheTask(String cachePath, String url) {
        this.cachePath = cachePath;
        this.url = url;
    }

    public void start() {
        HttpUtil.enqueue(new Request.Builder().url(url).build(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.warn(TAG, "fetch " + url + " failed: " + e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The whole body is read into a string before writeFile is called. If that
                    // read throws, the IOException goes back to OkHttp and nothing is written.
                    FileUtils.writeFile(response.body().string(), cachePath);
                } else {
                    Logger.warn(TAG, "fetch " + url + " got " + response.code());
                }
            }
        });
    }

    public static class Builder {

        private String cachePath;

        private String url;

        public Builder setCachePath(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Neither value is checked here. A missing URL shows up only when start() builds the
         * request, and a missing path only when the body is written.
         */
        public CacheTask build() {
            return new CacheTask(cachePath, url);
        }
    }
}

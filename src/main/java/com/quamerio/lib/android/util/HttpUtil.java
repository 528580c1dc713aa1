/*
 * execute blocks and returns the Response; enqueue runs the call on OkHttp's own threads and
 * reports to the callback.
 */
package com.quamerio.lib.android.util;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One shared OkHttp client. A timeout given to a call (seconds unless a unit is given) applies to
 * that call only, through a copy of the shared client.
 */
public final class HttpUtil {

    private static final OkHttpClient client = new OkHttpClient();

    private static OkHttpClient withTimeout(long timeout, TimeUnit unit) {
        // clone copies the shared settings, so the three timeouts change only on the copy. One
        // value sets connect, read and write alike: enqueue(req, cb, 10) gives each phase a
        // 10-second limit.
        OkHttpClient copy = client.clone();
        copy.setConnectTimeout(timeout, unit);
        copy.setReadTimeout(timeout, unit);
        copy.setWriteTimeout(timeout, unit);
        return copy;
    }

    public static Response execute(Request request) throws IOException {
        // Blocks the calling thread; Android refuses network calls on the main thread. The caller
        // must close the returned Response body.
        return client.newCall(request).execute();
    }

    public static Response execute(Request request, int timeout) throws IOException {
        return withTimeout(timeout, TimeUnit.SECONDS).newCall(request).execute();
    }

    public static void enqueue(Request request, Callback callback) {
        // The callback runs on OkHttp's dispatcher thread, not on the caller's thread.
        client.newCall(request).enqueue(callback);
    }

    public static void enqueue(Request request, Callback callback, int timeout) {
        enqueue(request, callback, timeout, TimeUnit.SECONDS);
    }

    public static void enqueue(Request request, Callback callback, long timeout, TimeUnit unit) {
        withTimeout(timeout, unit).newCall(request).enqueue(callback);
    }

    private HttpUtil() {}
}

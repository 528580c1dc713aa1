/*
 * Runs tasks on the main thread's looper, either at once or after a delay, through one handler
 * that the whole process shares.
 */
package com.quamerio.lib.android.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    private MainThread() {}
}

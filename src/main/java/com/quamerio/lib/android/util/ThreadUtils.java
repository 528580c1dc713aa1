/*
 * Runs a task on the UI thread or on a shared cached pool of background threads. On the main
 * thread the task runs before runOnUiThread returns; on any other thread it is only posted through
 * MainThread.
 */
package com.quamerio.lib.android.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {

    private static final ExecutorService background = Executors.newCachedThreadPool();

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MainThread.post(r);
        }
    }

    public static void runInBackground(Runnable r) {
        background.execute(r);
    }

    private ThreadUtils() {}
}

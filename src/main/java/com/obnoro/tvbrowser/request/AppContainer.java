/*
 * Holds the app's two Volley queues in an enum singleton. Each getter builds its queue on its
 * first call from the application context and returns that same queue on every later call.
 */
package com.obnoro.tvbrowser.request;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.quamerio.lib.android.app.AppContextHolder;

/**
 * The app's two Volley queues, made on first use: content requests and log requests.
 */
public enum AppContainer {

    INSTANCE;

    private RequestQueue contentQueue;
    private RequestQueue logQueue;

    /**
     * Synchronized, so two threads making the first call at once cannot build two queues.
     * AppContextHolder.getContext() returns null until AppContextHolder.onCreate has run.
     */
    public synchronized RequestQueue getContentQueue() {
        if (contentQueue == null) {
            contentQueue = Volley.newRequestQueue(AppContextHolder.getContext());
        }
        return contentQueue;
    }

    public synchronized RequestQueue getLogQueue() {
        if (logQueue == null) {
            logQueue = Volley.newRequestQueue(AppContextHolder.getContext());
        }
        return logQueue;
    }
}

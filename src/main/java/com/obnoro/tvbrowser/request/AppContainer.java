package com.obnoro.tvbrowser.request;

import com.a.a.m;
import com.quamerio.lib.android.app.AppContextHolder;

/**
 * The app's two Volley queues, made on first use: content requests and log requests.
 */
public enum AppContainer {

    INSTANCE;

    private m contentQueue;
    private m logQueue;

    public synchronized m getContentQueue() {
        if (contentQueue == null) {
            contentQueue = new m(AppContextHolder.getContext());
        }
        return contentQueue;
    }

    public synchronized m getLogQueue() {
        if (logQueue == null) {
            logQueue = new m(AppContextHolder.getContext());
        }
        return logQueue;
    }
}

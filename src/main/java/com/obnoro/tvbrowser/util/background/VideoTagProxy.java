package com.obnoro.tvbrowser.util.background;

import com.obnoro.tvbrowser.fragment.javascript.JavaScriptHolder;
import com.obnoro.tvbrowser.fragment.webview.WebViewFactory;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.MainThread;

/**
 * Forwards player events to the page's qiguoVideoManager JavaScript object through the shared
 * WebView.
 */
public class VideoTagProxy {

    public static String TAG = "VideoTagProxy";

    public static void notifyEvent(final String action) {
        Logger.debug(TAG, "forward " + action);
        // Posted because the WebView must be driven from the main thread.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // action is placed inside single quotes unescaped, so it must not contain a quote
                // or backslash.
                final String url = JavaScriptHolder.toJavaScriptUrl("qiguoVideoManager.notify('" + action + "')");
                WebViewFactory.getOrCreate(null).loadUrl(url);
            }
        });
    }

    public static void setDuration(final long duration) {
        Logger.debug(TAG, "set duration " + duration);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                final String url = JavaScriptHolder.toJavaScriptUrl("qiguoVideoManager.setDuration(" + duration + ")");
                WebViewFactory.getOrCreate(null).loadUrl(url);
            }
        });
    }
}

// Stand-in for the Firedata analytics SDK: logs what it is given.
package com.firedata.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class Firedata {
    private static final String TAG = "Firedata";

    public static void init(Context context, String appKey, String channel) {
        Log.d(TAG, "init " + appKey + " " + channel);
    }

    public static void setDebug(boolean debug) {
    }

    public static void enableForegroundTracking(Context context) {
    }

    public static void onLogin(String userId, Props props) {
        Log.d(TAG, "login " + userId);
    }

    public static void pageViewStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void pageViewEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void event(String category, String name) {
        Log.d(TAG, "event " + category + " " + name);
    }

    public static void event(String category, String name, Props props) {
        Log.d(TAG, "event " + category + " " + name + " " + props);
    }

    public static void bindWebview(WebView webView, String name, Props props) {
    }

    public static void setUserInfo(String key, String value) {
        Log.d(TAG, "user " + key + "=" + value);
    }

    public static void removeUserInfo(String key) {
        Log.d(TAG, "user removed " + key);
    }
}

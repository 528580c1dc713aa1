/*
 * An Application subclass that records itself in onCreate, so any code can reach the app context
 * statically. All three getters return null before onCreate runs.
 */
package com.quamerio.lib.android.app;

import android.app.Application;
import android.content.Context;

public class AppContextHolder extends Application {

    private static AppContextHolder instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}

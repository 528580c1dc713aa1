/*
 * Runs the app's one-time startup steps from an activity. It reports the launch, starts loading
 * the config, and starts SDK setup from the config listener. It then sets up the JavaScript holder
 * and starts a cache task that fetches the tab list into the cache file. After setting up app
 * files and downloads, it sets the initialised flag and calls the callback. The callback runs
 * directly at the end of startInit, so it does not wait for the config listener to fire.
 */
package com.obnoro.tvbrowser.util;

import android.app.Activity;

import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.bean.MainContents;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.fragment.javascript.JavaScriptHolder;
import com.quamerio.lib.android.util.cache.CacheTask;

public enum AppInitializer {
    INSTANCE;

    /**
     * Set only at the end of startInit and never cleared, so it reports that startInit has run at
     * least once.
     */
    private boolean mIsInitialled = false;

    public boolean isInitialled() {
        return mIsInitialled;
    }

    public interface InitCallback {
        void onFinished();
    }

    private void initDownload() {
        DownloadManager.INSTANCE.init();
    }

    public void startInit(Activity activity, final InitCallback callback) {
        TrackingReporter.reportAppLaunch();

        AppConfig.loadConfig(new AppConfig.ConfigListener() {
            @Override
            public void onLoaded() {
                // SDK setup runs only once the config listener reports that loading is done, so it
                // comes after the config and not in order with the steps below.
                SdkInitializer.initSdk();
            }
        });

        JavaScriptHolder.init();
        new CacheTask.Builder().setCachePath(MainContents.CACHE_FILE_PATH).setUrl(UrlFactory.getTabListUrl()).build().start();
        AppFiles.INSTANCE.init(activity);
        initDownload();
        mIsInitialled = true;

        if (callback != null) {
            callback.onFinished();
        }
    }
}

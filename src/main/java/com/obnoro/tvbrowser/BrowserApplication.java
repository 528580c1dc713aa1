/*
 * Sets up process-wide services once, when the application is created. It builds a static Youku
 * player configuration whose caching and cached activity classes and download path are all null,
 * then turns off debug logging and starts Umeng analytics, Crashlytics and Fresco. It runs the
 * app's own file, init and tracking helpers last.
 */
package com.obnoro.tvbrowser;

import android.app.Activity;

import io.fabric.sdk.android.Fabric;

import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.util.AppFiles;
import com.obnoro.tvbrowser.util.InitManager;
import com.quamerio.lib.android.app.AppContextHolder;
import com.quamerio.lib.android.util.Logger;
import com.umeng.analytics.MobclickAgent;
import com.youku.player.YoukuPlayerBaseConfiguration;

public class BrowserApplication extends AppContextHolder {
    /**
     * Assigned only in onCreate, so it stays null until the application object has been created;
     * other code reads it statically.
     */
    public static YoukuPlayerBaseConfiguration playerConfiguration;

    @Override
    public void onCreate() {
        super.onCreate();
        playerConfiguration = new YoukuPlayerBaseConfiguration(BrowserApplication.this) {

            @Override
            public Class<? extends Activity> getCachingActivityClass() {
                return null;
            }

            @Override
            public Class<? extends Activity> getCachedActivityClass() {
                return null;
            }

            @Override
            public String configDownloadPath() {
                return null;
            }
        };
        Logger.setTag("TvBrowser");
        Logger.setDebug(false);
        // Debug output is switched off for the shared Logger and for Volley before any request or
        // log call can run.
        VolleyLog.DEBUG = false;
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(getAppContext(),
                "YOUR_UMENG_APP_KEY", "yundan"));
        MobclickAgent.setDebugMode(false);
        Fabric.with(this, new Crashlytics());
        Fresco.initialize(this);
        // The app's own helpers are initialized only after analytics, crash reporting and Fresco
        // are configured.
        AppFiles.INSTANCE.init(this);
        InitManager.getInstance().init(this);
        TrackingReporter.initialize(this);
    }

}

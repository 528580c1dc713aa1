/*
 * When the app config enables it, initialises the imported SdkManager with the configured key and
 * reports the init to tracking; otherwise it does nothing.
 */
package com.obnoro.tvbrowser.util;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.quamerio.lib.android.util.Logger;
import com.yunshang.android.sdk.manager.SdkManager;

public class SdkInitializer {

    public static void initSdk() {
        if (AppConfig.isYunshangEnabled()) {
            Logger.debugMessage("Init yunshang");
            SdkManager.getInstance(BrowserApplication.getContext()).init(
                    AppConfig.getYunshangKey());
            TrackingReporter.reportInit();
        }
    }
}

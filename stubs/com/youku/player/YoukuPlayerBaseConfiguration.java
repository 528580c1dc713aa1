// Stand-in for the Youku player SDK's base configuration: keeps the application; the app supplies the hooks.
package com.youku.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public abstract class YoukuPlayerBaseConfiguration {
    private final Application application;

    public YoukuPlayerBaseConfiguration(Application application) {
        this.application = application;
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    public abstract Class<? extends Activity> getCachingActivityClass();

    public abstract Class<? extends Activity> getCachedActivityClass();

    public abstract String configDownloadPath();
}

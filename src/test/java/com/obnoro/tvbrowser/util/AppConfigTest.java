/*
 * Checks that AppConfig fetches its config from the stub server, exposes the user agent and
 * per-site mouse state parsed from it, and sends the fetch's timing to the metrics host. It then
 * serves an HTML error page in place of the config and checks that the parsed values survive both
 * a reload and a start with the loaded flag already set. restart imitates a new process by
 * resetting AppConfig's static fields through reflection, and load blocks until the listener
 * reports completion.
 */
package com.obnoro.tvbrowser.util;

import static org.junit.Assert.*;

import com.obnoro.tvbrowser.ServerTest;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest extends ServerTest {

    /** A new process: nothing parsed, nothing fetched; the cache on disk stays. */
    private static void restart(boolean fetched) throws Exception {
        for (String name : new String[]{"instance", "configLoaded"}) {
            Field field = AppConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            // instance becomes null and configLoaded takes the argument, so passing true imitates
            // a process that has already fetched its config.
            field.set(null, name.equals("instance") ? null : fetched);
        }
    }

    private static void load() throws Exception {
        final AtomicBoolean loaded = new AtomicBoolean();
        AppConfig.loadConfig(new AppConfig.ConfigListener() {
            public void onLoaded() {
                loaded.set(true);
            }
        });
        assertTrue(idleUntil(loaded::get));
    }

    @Test
    public void configIsFetchedTimedAndKeptOnlyWhenItParses() throws Exception {
        restart(false);
        load();
        assertTrue(AppConfig.getUserAgent().endsWith("TvBrowser/3.7.7"));
        assertEquals(AppConfig.MouseSiteState.HIDE, AppConfig.getMouseSiteState("http://video-portal.example/a"));
        // the fetch's timing reached the metrics host
        assertTrue(idleUntil(() -> server.logFile().exists()
                && FileUtils.readFileToString(server.logFile(), "UTF-8").contains("production.ANDROID.api.config:")));

        // an error page answers next time: the values and the cache for the start after stay
        FileUtils.writeStringToFile(new File(data, "api-server.example/config"), "<html>Error</html>", "UTF-8");
        restart(false);
        load();
        assertTrue(AppConfig.getUserAgent().endsWith("TvBrowser/3.7.7"));
        // With the loaded flag set, the user agent must come from what was kept before the error
        // page was served.
        restart(true);
        assertTrue(AppConfig.getUserAgent().endsWith("TvBrowser/3.7.7"));
    }
}

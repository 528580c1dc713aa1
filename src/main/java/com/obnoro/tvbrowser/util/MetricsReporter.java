/*
 * Sends StatsD timings and counts through one static client, built at class load with the
 * "production.ANDROID" key prefix and the host from UrlFactory on port 8125. If building the
 * client throws, the client stays null and every record call does nothing. A successful call logs
 * the key before sending it.
 */
package com.obnoro.tvbrowser.util;

import com.quamerio.lib.android.util.Logger;
import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

public class MetricsReporter {
    private static StatsDClient client = createClient();

    private static StatsDClient createClient() {
        StatsDClient statsDClient;
        try {
            // Only exceptions from the constructor are caught here; later send failures are up to
            // the client.
            statsDClient = new NonBlockingStatsDClient("production.ANDROID", UrlFactory.getMetricsHost(), 8125);
        } catch (Exception e) {
            Logger.log("Failed to init statsd client");
            statsDClient = null;
        }
        return statsDClient;
    }

    public static void recordTiming(String key, int milliseconds) {
        if (client != null) {
            Logger.log("Metrics timing for key " + key + " " + milliseconds + " ms");
            client.time(key, milliseconds);
        }
    }

    public static void recordTiming(String key, long milliseconds) {
        // The long is narrowed with a plain cast, so only values within int range are passed on
        // unchanged.
        recordTiming(key, (int) milliseconds);
    }

    public static void recordCount(String key) {
        if (client != null) {
            Logger.log("Metrics count for key " + key);
            // Each call adds exactly 1 to the counter.
            client.count(key, 1);
        }
    }
}

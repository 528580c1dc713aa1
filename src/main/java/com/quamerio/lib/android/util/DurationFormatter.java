package com.quamerio.lib.android.util;

import java.util.Locale;

public final class DurationFormatter {

    /**
     * Milliseconds as "HH:mm:ss"; without showHours the hours are left out while under an hour.
     */
    public static String format(int millis, boolean showHours) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (showHours || hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private DurationFormatter() {}
}

package com.quamerio.lib.android.util;

public final class TimeUtils {

    /**
     * The wall-clock time as "HH:mm".
     */
    public static String now() {
        return DateUtils.formatCurrentTime("HH:mm");
    }

    private TimeUtils() {}
}

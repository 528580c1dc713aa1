package com.quamerio.lib.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    /**
     * The pattern uses SimpleDateFormat syntax. Locale.US keeps digits and month names fixed
     * whatever the device locale, and the default time zone applies.
     */
    public static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private DateUtils() {}
}

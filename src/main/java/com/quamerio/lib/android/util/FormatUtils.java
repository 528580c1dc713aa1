/*
 * Turns byte counts into short text for display.
 */
package com.quamerio.lib.android.util;

import java.util.Locale;

public final class FormatUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes as a short text with one decimal, e.g. "1.5MB".
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the size is under 1024 or the unit is TB. For example, 1536
        // becomes 1.5 after one step and prints "1.5KB", while 512 prints as a whole number,
        // "512B".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + UNITS[0] : String.format(Locale.US, "%.1f%s", size, UNITS[unit]);
    }

    private FormatUtils() {}
}

package com.quamerio.lib.android.util;

import android.util.Log;

/**
 * android.util.Log with one global tag and a debug switch; debug output is dropped when the switch
 * is off.
 */
public final class Logger {

    /**
     * All output goes under this single tag, and each call's subTag is put in brackets at the
     * start of the message. For example, debug("Net", "ok") logs "[Net] ok" under the tag
     * "Logger".
     */
    private static String tag = "Logger";

    private static boolean debug = true;

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * debug, d, log and debugMessage all route to debug(subTag, msg), so the switch mutes every
     * one of them. info, warn, error and e always log.
     */
    public static void debug(String msg) {
        debug(tag, msg);
    }

    public static void debug(String subTag, String msg) {
        if (debug) {
            Log.d(tag, "[" + subTag + "] " + msg);
        }
    }

    public static void d(String subTag, String msg) {
        debug(subTag, msg);
    }

    public static void log(String msg) {
        debug(tag, msg);
    }

    public static void debugMessage(String msg) {
        debug(tag, msg);
    }

    public static void info(String msg) {
        info(tag, msg);
    }

    public static void info(String subTag, String msg) {
        Log.i(tag, "[" + subTag + "] " + msg);
    }

    public static void warn(String msg) {
        warn(tag, msg);
    }

    public static void warn(String subTag, String msg) {
        Log.w(tag, "[" + subTag + "] " + msg);
    }

    public static void error(String msg) {
        error(tag, msg);
    }

    public static void error(String subTag, String msg) {
        Log.e(tag, "[" + subTag + "] " + msg);
    }

    public static void e(String subTag, String msg) {
        error(subTag, msg);
    }

    private Logger() {}
}

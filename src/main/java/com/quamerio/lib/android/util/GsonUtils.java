/*
 * Shares one default Gson instance; Gson is thread-safe, so callers can use it concurrently.
 */
package com.quamerio.lib.android.util;

import com.google.gson.Gson;

public final class GsonUtils {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    private GsonUtils() {}
}

/*
 * Serializes any object to JSON with the shared Gson instance.
 */
package com.quamerio.lib.android.util;

public final class JsonUtils {

    public static String toJson(Object obj) {
        return GsonUtils.getGson().toJson(obj);
    }

    private JsonUtils() {}
}

package com.quamerio.lib.android.util;

import android.net.Uri;

public final class UrlUtils {

    /**
     * The decoded value of the first parameter called name, or null when the url is null, has no
     * query or lacks the parameter.
     */
    public static String getQueryParameter(String url, String name) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    private UrlUtils() {}
}

/*
 * URL-encodes text, for example for query strings; URLEncoder turns spaces into "+".
 */
package com.quamerio.lib.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EncodeUtils {

    /**
     * URL-encodes as UTF-8.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. It is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    private EncodeUtils() {}
}

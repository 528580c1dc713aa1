/*
 * Base for analytics events: a subclass names its type and fills a ContentValues map through the
 * put methods, and toQueryString flattens the map into a query fragment.
 */
package com.obnoro.tvbrowser.event;

import android.content.ContentValues;

import com.quamerio.lib.android.util.EncodeUtils;

import java.util.Set;

public abstract class LogEvent {
    private ContentValues values = null;

    public LogEvent() {
        values = new ContentValues();
    }

    /**
     * Each pair, starting with type, is prefixed by '&', so type seek with start_position 5 gives
     * "&type=seek&start_position=5". Other keys follow keySet order.
     */
    public final String toQueryString() {
        final StringBuilder sb = new StringBuilder();
        appendParam(sb, "type", getType());

        Set<String> keys = values.keySet();
        for (String key : keys) {
            Object value = values.get(key);
            appendParam(sb, key, value);
        }
        return sb.toString();
    }

    protected abstract String getType();

    /**
     * Only this variant encodes; putString stores the value as given.
     */
    public final void putEncodedString(String key, String value) {
        values.put(key, EncodeUtils.encode(value));
    }

    public final void putString(String key, String value) {
        values.put(key, value);
    }

    public final void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public final void putLong(String key, long value) {
        values.put(key, value);
    }

    private void appendParam(final StringBuilder sb, final String key, final Object value) {
        sb.append('&').append(key).append('=');
        sb.append(value == null? "null" : value.toString());
    }
}

/*
 * Holds recommendation log fields as a string map. getParams returns the field itself, so callers
 * see and can change the live map.
 */
package com.obnoro.tvbrowser.event.recommend;

import java.util.HashMap;
import java.util.Map;

public class RecommendLogItem {

    private Map<String, String> params = null;

    public RecommendLogItem() {
        params = new HashMap<>();
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Null keys are dropped and null values stored as "", and a repeated key replaces the earlier
     * value.
     */
    public void putParam(String key, String value) {
        if (key == null) {
            return;
        }
        value = value == null ? "" : value;
        params.put(key, value);
    }

    @Override
    public String toString() {
        return "RecommendLogItem{" +
                "params=" + params +
                '}';
    }
}

// Stand-in for Firedata's event properties: an ordered key/value map.
package com.firedata.sdk;

import java.util.LinkedHashMap;

public class Props extends LinkedHashMap<String, Object> {

    public static Props eventProps(String key, Object value) {
        return new Props().event(key, value);
    }

    public Props event(String key, Object value) {
        put(key, value);
        return this;
    }
}

// Stand-in for React Native's bridge: a map kept in Java, in insertion order.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        Object value = values.get(name);
        // A non-string value gives its toString here, while React Native's getString casts, so a
        // number there throws.
        return value == null ? null : value.toString();
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    void put(String key, Object value) {
        values.put(key, value);
    }

    /** Nested maps and arrays become HashMaps and ArrayLists, as React Native's does. */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.put(entry.getKey(), Arguments.toJava(entry.getValue()));
        }
        return copy;
    }
}

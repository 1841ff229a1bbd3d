// Stand-in for React Native's bridge: creates the maps and arrays handed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Builds a map from plain Java values: nested Maps and Lists become maps and arrays. */
    public static WritableMap makeNativeMap(Map<String, Object> source) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            map.put(entry.getKey(), fromJava(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJava(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            JavaOnlyArray array = new JavaOnlyArray();
            for (Object item : (List<Object>) value) {
                array.push(fromJava(item));
            }
            return array;
        }
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof WritableArray) {
            return ((WritableArray) value).toArrayList();
        }
        return value;
    }
}

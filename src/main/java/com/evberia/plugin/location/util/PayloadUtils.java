/*
 * Fills a caller-supplied `WritableMap` with a reply envelope, either code "400" with message and
 * error or code "200" with message and data; a null map is left unchanged.
 */
package com.evberia.plugin.location.util;

import com.facebook.react.bridge.WritableMap;

public class PayloadUtils {

    public static void error(WritableMap writableMap, String errorMessage) {
        if(null != writableMap) {
            writableMap.putString("code", "400");
            writableMap.putString("message", errorMessage);
            writableMap.putString("error", errorMessage);
        }
    }

    public static void success(WritableMap writableMap, String message, WritableMap data) {
        if(null != writableMap) {
            writableMap.putString("code", "200");
            writableMap.putString("message", message);
            writableMap.putMap("data", data);
        }
    }

}

/*
 * Sends location events to JavaScript through the single context registered under "Location".
 * Unlike a lookup by prefix, sendEvent ignores the event name when it picks the context.
 */
package com.evberia.plugin.location;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

public class PluginManager {
    private static final String PLUGIN_CLASS = "Location";
    private static HashMap<String, ReactApplicationContext> contextMap = new HashMap<>();

    public static void setContext(String module, ReactApplicationContext context) {
        contextMap.put(module, context);
    }

    public static void sendEvent(String eventName, @Nullable WritableMap params) {
        // Needs setContext("Location", ...) to have run first, which RNLocationModule's
        // constructor does.
        contextMap.get(PLUGIN_CLASS).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

}

/*
 * Sends events to React Native JavaScript. Each module registers its ReactApplicationContext under
 * a name, and sendEvent picks the context by the event name's prefix.
 */
package com.evberia.plugin.facepp;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

public class PluginManager {
    /**
     * Shared by all callers; a second setContext with the same name replaces the earlier context.
     */
    private static HashMap<String, ReactApplicationContext> contextMap = new HashMap<>();

    public static void setContext(String moduleName, ReactApplicationContext context) {
        contextMap.put(moduleName, context);
    }

    public static void sendEvent(String eventName, WritableMap params) {
        // "Facepp/detectFace" yields "Facepp". The name must contain '/' and that module must
        // already be registered.
        String eventModuleName = eventName.substring(0, eventName.indexOf("/"));
        contextMap.get(eventModuleName)
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

}

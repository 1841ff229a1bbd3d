package com.evberia.plugin.cardreader;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

public class PluginManager {
    private static final String PLUGIN_CLASS = "CardReader";
    private static HashMap<String, ReactApplicationContext> contextMap = new HashMap<>();

    public static void setContext(String module, ReactApplicationContext context) {
        contextMap.put(module, context);
    }

    /**
     * Every "CardReader/..." event goes out through the context that RNCardReaderModule registered
     * under "CardReader".
     */
    public static void sendEvent(String eventName, WritableMap params) {
        contextMap.get(PLUGIN_CLASS).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}

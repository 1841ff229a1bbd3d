// Stand-in for React Native's bridge: the context modules live in. Its JavaScript side is the console in
// stubs/console: every event emitted is printed as one line of JSON and kept in EVENTS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    /** Every event emitted, as {"event":name,"data":{...}}, oldest first. */
    public static final List<JSONObject> EVENTS = new ArrayList<>();

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new DeviceEventManagerModule.RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            try {
                JSONObject event = new JSONObject();
                event.put("event", eventName);
                Object json = Arguments.toJava(data);
                event.put("data", json instanceof Map ? new JSONObject((Map<?, ?>) json) : JSONObject.wrap(json));
                synchronized (EVENTS) {
                    EVENTS.add(event);
                }
                System.out.println(event.toString().replace("\\/", "/"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        // Any interface asked for gets this emitter; React Native returns a proxy for the named
        // JavaScript module.
        return (T) emitter;
    }

    public void onHostResume(Activity activity) {
        // Only records the activity; React Native's also calls every lifecycle listener.
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }
}

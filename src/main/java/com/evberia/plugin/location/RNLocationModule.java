package com.evberia.plugin.location;

import android.text.TextUtils;

import com.evberia.plugin.location.amapLocation.GaoDeLocation;
import com.evberia.plugin.location.standardLocation.SystemLocation;
import com.evberia.plugin.location.util.PayloadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class RNLocationModule extends ReactContextBaseJavaModule {
    private static final String PROVIDER_TYPE_KEY = "LOCATION_USE_TYPE";
    private final ReactApplicationContext reactContext;
    /**
     * Static, so the provider outlives module instances, and each new module stops it and resets it
     * to the AMap-backed GaoDeLocation.
     */
    private static RNLocationProvider locationProvider;

    public RNLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        if (locationProvider != null) {
            locationProvider.stopLocation();
        }
        PluginManager.setContext("Location", reactContext);
        locationProvider = new GaoDeLocation(reactContext);
    }

    @Override
    public String getName() {
        return "RNLocation";
    }

    /**
     * Only "system" stops the current provider, switches to the system one and confirms with a
     * Location/config event. A null value returns early, and any other value keeps the current
     * provider without an event.
     */
    @ReactMethod
    public void config(ReadableMap payload) {
        String providerType = payload.getString(PROVIDER_TYPE_KEY);
        if (providerType == null) {
            return;
        }

        if (TextUtils.equals("system", providerType)) {
            locationProvider.stopLocation();
            locationProvider = new SystemLocation(reactContext);
            WritableMap map = Arguments.createMap();
            PayloadUtils.success(map, "配置系统定位成功", null);
            PluginManager.sendEvent("Location/config", map);
        }
    }

    @ReactMethod
    public void startLocation(ReadableMap payload) {
        locationProvider.startLocation();
    }

    @ReactMethod
    public void stopLocation(ReadableMap payload) {
        locationProvider.stopLocation();
    }

    @ReactMethod
    public void getLastLocation(ReadableMap payload) {
        locationProvider.getLastLocation();
    }
}

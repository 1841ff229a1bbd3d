/*
 * Android LocationManager backend. startLocation picks an enabled provider by accuracy preference
 * and subscribes a listener whose updates emit Location/startLocation. stopLocation unsubscribes
 * and reports on Location/stopLocation, and getLastLocation reads the cached fix. watchedProvider
 * records the subscribed provider so that repeated starts do not subscribe again, and stopLocation
 * clears it.
 */
package com.evberia.plugin.location.standardLocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.evberia.plugin.location.PluginManager;
import com.evberia.plugin.location.RNLocationProvider;
import com.evberia.plugin.location.util.LocationUtils;
import com.evberia.plugin.location.util.PayloadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

public class SystemLocation implements RNLocationProvider {
    private LocationManager locationManager = null;
    private SystemLocationListener systemLocationListener = null;
    private SystemLocationOptions locationOptions = null;
    /**
     * Null means no active subscription; otherwise it holds the provider name passed to
     * requestLocationUpdates.
     */
    @Nullable
    private String watchedProvider;

    public SystemLocation(ReactApplicationContext context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        systemLocationListener = new SystemLocationListener();
        locationOptions = new SystemLocationOptions();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startLocation() {
        WritableMap outPayload = Arguments.createMap();

        // A null result means no enabled provider qualifies, which is reported as an error before
        // anything is subscribed.
        String currentProvider = LocationUtils.getLocationProviderEnabledOnly(locationManager, locationOptions.isHighAccuracy());
        if (currentProvider == null) {
            PayloadUtils.error(outPayload, "未找到可用的定位器");
            PluginManager.sendEvent("Location/startLocation", outPayload);
            return;
        }

        // Two starts while GPS remains the choice subscribe once. If the choice changes to
        // network, the old listener is removed and a new one is subscribed.
        if (!currentProvider.equals(watchedProvider)) {
            locationManager.removeUpdates(systemLocationListener);
            systemLocationListener = new SystemLocationListener();
            // With the default options, updates come no more than every 2000 ms, and a distance
            // threshold of 0 m allows any movement.
            locationManager.requestLocationUpdates(currentProvider, locationOptions.getMinTime(), locationOptions.getMinDistance(),
                    systemLocationListener);
            // report the last known location right away
            Location location = locationManager.getLastKnownLocation(currentProvider);
            // If there is no cached fix, JavaScript hears nothing until the first update arrives.
            if (location != null) {
                PayloadUtils.success(outPayload, "定位成功", LocationUtils.getFromLocation(location));
                PluginManager.sendEvent("Location/startLocation", outPayload);
            }
        }
        // Set even when no resubscription happened, so it always names the provider chosen last.
        watchedProvider = currentProvider;
    }

    @Override
    public void stopLocation() {
        // Without a LocationManager nothing is removed and no stop event is sent.
        if (locationManager == null) {
            return;
        }

        // An exception from removeUpdates becomes an error event instead of propagating to the
        // caller.
        boolean success = true;
        if (systemLocationListener != null) {
            try {
                locationManager.removeUpdates(systemLocationListener);
            } catch (Exception e) {
                success = false;
            }
        }
        // Cleared even when removal failed, so the next startLocation subscribes again.
        watchedProvider = null;

        WritableMap outPayload = Arguments.createMap();
        if (success) {
            PayloadUtils.success(outPayload, "关闭定位成功", null);
        } else {
            PayloadUtils.error(outPayload, "关闭定位失败");
        }
        PluginManager.sendEvent("Location/stopLocation", outPayload);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getLastLocation() {
        WritableMap outPayload = Arguments.createMap();

        String currentProvider = LocationUtils.getLocationProviderEnabledOnly(locationManager, locationOptions.isHighAccuracy());
        if (currentProvider == null) {
            PayloadUtils.error(outPayload, "未找到可用的定位器");
            PluginManager.sendEvent("Location/startLocation", outPayload);
            return;
        }

        // This returns the cached fix without requesting a new one; the fix may be old, and null
        // becomes a failure payload.
        Location location = locationManager.getLastKnownLocation(currentProvider);
        if (location != null) {
            PayloadUtils.success(outPayload, "定位成功", LocationUtils.getFromLocation(location));
        } else {
            PayloadUtils.error(outPayload, "定位失败");
        }
        PluginManager.sendEvent("Location/getLastLocation", outPayload);
    }
}

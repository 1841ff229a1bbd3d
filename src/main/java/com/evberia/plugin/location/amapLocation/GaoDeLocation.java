/*
 * AMap-backed provider that keeps two clients per instance. The continuous client's listener emits
 * Location/startLocation, and a second client configured with onceOption emits
 * Location/getLastLocation. Options and listeners are static, so every instance shares the same
 * objects.
 */
package com.evberia.plugin.location.amapLocation;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evberia.plugin.location.RNLocationProvider;
import com.facebook.react.bridge.ReactApplicationContext;

public class GaoDeLocation implements RNLocationProvider {
    /**
     * Built once when the class loads; every GaoDeLocation client is configured with these same
     * instances.
     */
    private static AMapLocationClientOption option = GaoDeLocationOptions.getDefaultOption();
    private static AMapLocationClientOption onceOption = GaoDeLocationOptions.getOnceOption();
    private static AMapLocationListener listener = new GaoDeLocationListener();
    private static AMapLocationListener onceListener = new GaoDeLocationOnceListener();

    private AMapLocationClient locationClient = null;
    private AMapLocationClient onceLocationClient = null;

    public GaoDeLocation(ReactApplicationContext context) {
        this.locationClient = new AMapLocationClient(context);
        this.locationClient.setLocationOption(option);
        this.locationClient.setLocationListener(listener);

        // A separate client keeps last-location requests from changing the continuous client's
        // option or listener.
        this.onceLocationClient = new AMapLocationClient(context);
        this.onceLocationClient.setLocationOption(onceOption);
        this.onceLocationClient.setLocationListener(onceListener);
    }

    public void startLocation() {
        if (this.locationClient != null) {
            this.locationClient.startLocation();
        }
    }

    public void stopLocation() {
        if (this.locationClient != null ) {
            this.locationClient.stopLocation();
        }
    }

    public void getLastLocation() {
        if (this.onceLocationClient != null) {
            // Stopping first makes each call begin a fresh request on this client, even if an
            // earlier one is still running.
            this.onceLocationClient.stopLocation();
            this.onceLocationClient.startLocation();
        }
    }
}

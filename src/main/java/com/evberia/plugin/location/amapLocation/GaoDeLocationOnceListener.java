/*
 * Turns each AMap fix from the last-location client into a success payload and emits it as
 * Location/getLastLocation.
 */
package com.evberia.plugin.location.amapLocation;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.evberia.plugin.location.PluginManager;
import com.evberia.plugin.location.util.LocationUtils;
import com.evberia.plugin.location.util.PayloadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class GaoDeLocationOnceListener implements AMapLocationListener {

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null) {
            return;
        }
        WritableMap payload = Arguments.createMap();
        WritableMap data = LocationUtils.getFromLocation(location);
        // This payload matches the continuous listener's; only the event name differs, which lets
        // JavaScript tell replies from streamed updates.
        PayloadUtils.success(payload, "定位成功，定位类型:" + location.getLocationType(), data);
        PluginManager.sendEvent("Location/getLastLocation", payload);
    }
}

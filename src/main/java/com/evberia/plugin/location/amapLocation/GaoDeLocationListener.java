/*
 * Turns each continuous AMap fix into a success payload and emits it as Location/startLocation.
 */
package com.evberia.plugin.location.amapLocation;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.evberia.plugin.location.PluginManager;
import com.evberia.plugin.location.util.LocationUtils;
import com.evberia.plugin.location.util.PayloadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class GaoDeLocationListener implements AMapLocationListener {

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A null fix is dropped without any event.
        if (location == null) {
            return;
        }
        WritableMap payload = Arguments.createMap();
        WritableMap data = LocationUtils.getFromLocation(location);
        // The message includes the AMap location type, and the location fields come from
        // LocationUtils.
        PayloadUtils.success(payload, "定位成功，定位类型:" + location.getLocationType(), data);
        PluginManager.sendEvent("Location/startLocation", payload);
    }
}

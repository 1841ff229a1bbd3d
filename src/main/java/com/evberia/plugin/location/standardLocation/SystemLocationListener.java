/*
 * Receives Android location callbacks for SystemLocation. Each non-null fix becomes a success
 * payload emitted as Location/startLocation, the event SystemLocation also uses for its first
 * cached fix. Status changes and provider enable or disable changes are only logged under the
 * SYS_LOCATION tag.
 */
package com.evberia.plugin.location.standardLocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.evberia.plugin.location.PluginManager;
import com.evberia.plugin.location.util.LocationUtils;
import com.evberia.plugin.location.util.PayloadUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class SystemLocationListener implements LocationListener {
    private static final String TAG = "SYS_LOCATION";

    @Override
    public void onLocationChanged(Location location) {
        // A null fix produces no event.
        if (location == null) {
            return;
        }
        WritableMap payload = Arguments.createMap();
        PayloadUtils.success(payload, "更新定位成功", LocationUtils.getFromLocation(location));
        // Shares its event name with startLocation's immediate cached fix, so JavaScript receives
        // both on one channel.
        PluginManager.sendEvent("Location/startLocation", payload);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {// 定位器状态发生改变时触发
        Log.i(TAG, provider + "has changed status");
        // Only the three LocationProvider constants are logged; any other status is ignored.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:// GPS状态为服务区外状态
                Log.i(TAG, "当前GPS状态为服务区外状态");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:// GPS状态为暂停服务状态
                Log.i(TAG, "当前GPS状态为暂停服务状态");
                break;
            case LocationProvider.AVAILABLE:// GPS状态为可见状态
                Log.i(TAG, "当前GPS状态为可见状态");
                break;
            default:
                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {// 定位器可用时触发
        Log.i(TAG, provider + "is enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {// 定位器不可用时触发
        Log.i(TAG, provider + "is disabled");
    }
}

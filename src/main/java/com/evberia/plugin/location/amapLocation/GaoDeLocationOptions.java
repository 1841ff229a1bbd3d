package com.evberia.plugin.location.amapLocation;

import com.amap.api.location.AMapLocationClientOption;

/**
 * Both options locate by the device's GPS (Device_Sensors).
 */
public class GaoDeLocationOptions {

    /**
     * Continuous updates, one fix every 2000 ms.
     */
    public static AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        option.setInterval(2000);
        option.setOnceLocation(false);
        return option;
    }

    /**
     * A single fix, then the client stops.
     */
    public static AMapLocationClientOption getOnceOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        option.setOnceLocation(true);
        return option;
    }
}

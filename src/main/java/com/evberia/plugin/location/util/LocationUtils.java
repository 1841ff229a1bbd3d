/*
 * Helpers for a React Native location plugin that choose an Android location provider and turn a
 * platform `Location` or an `AMapLocation` into a `WritableMap`. Provider choice works either
 * through a `Criteria` query or through fixed GPS and network preferences checked against the
 * enabled list. Both converters write under the `LocationData` key names and render the timestamp
 * through `DateHelper`. Because both converters are static synchronized, they share the class
 * lock, so their calls into `DateHelper`'s single cached formatter never overlap.
 */
package com.evberia.plugin.location.util;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public final class LocationUtils {

    public static List<String> getAllLocationProvider(LocationManager locationManager) {
        return locationManager.getAllProviders();
    }

    public static LocationProvider getLocationProvider(LocationManager lm, String provider) {
        return lm.getProvider(provider);
    }

    // 根据Criteria中的条件，在已打开的location provider中选择最合适的一个
    public static String getBestProvider(LocationManager locationManager) {
        // Asks for coarse accuracy, no cost and speed reporting, with high power use allowed and
        // no altitude or bearing needed.
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setCostAllowed(false);// 不允许花费
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setPowerRequirement(Criteria.POWER_HIGH);
        c.setSpeedRequired(true);
        // The true argument limits the candidates to providers that are currently enabled.
        return locationManager.getBestProvider(c, true);
    }

    /**
     * Asks for GPS when highAccuracy is set, otherwise network. If that provider is disabled, it
     * falls back to GPS first, then network, whatever highAccuracy was. If neither is enabled, it
     * returns null.
     */
    public static String getLocationProviderEnabledOnly(LocationManager locationManager, boolean highAccuracy) {
        String provider = highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            // 如果指定的provider没有打开，那么就不应该指定这个provider了
            // 获取可用的provider列表
            List<String> enabledProviders = locationManager.getProviders(true);
            // 依次选择优先级高、精度高的LocationProvider
            if (enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                provider = null;
            }
        }
        return provider;
    }

    /**
     * Builds the map for a platform `Location`: longitude, latitude and time are always written,
     * while altitude, accuracy and speed are added only when the fix carries them, so the
     * JavaScript side must treat those three keys as optional.
     */
    public synchronized static WritableMap getFromLocation(Location location) {
        WritableMap data = Arguments.createMap();
        data.putDouble(LocationData.LONGITUDE_KEY, location.getLongitude());
        data.putDouble(LocationData.LATITUDE_KEY, location.getLatitude());
        // `formatUTC` renders with the formatter's default time zone rather than forcing UTC; for
        // example, a time of 0 in a UTC+8 default zone gives "1970-01-01 08:00:00".
        data.putString(LocationData.TIME_KEY, DateHelper.formatUTC(location.getTime()));
        if (location.hasAltitude()) {
            data.putDouble(LocationData.ALTITUDE_KEY, location.getAltitude());
        }
        // 经纬度精度
        if (location.hasAccuracy()) {
            data.putDouble(LocationData.ACCURACY_KEY, location.getAccuracy());
        }
        // 以 米/秒 为单位
        if (location.hasSpeed()) {
            data.putDouble(LocationData.SPEED_KEY, location.getSpeed());
        }
        return data;
    }

    /**
     * Unlike the platform overload, this one writes every field unconditionally, including the
     * provider, the administrative address parts and accuracy and speed even when they are zero.
     */
    public synchronized static WritableMap getFromLocation(AMapLocation location) {
        WritableMap data = Arguments.createMap();
        data.putString(LocationData.PROVIDER_KEY, location.getProvider());
        data.putDouble(LocationData.LONGITUDE_KEY, location.getLongitude());
        data.putDouble(LocationData.LATITUDE_KEY, location.getLatitude());
        data.putDouble(LocationData.ACCURACY_KEY, location.getAccuracy());
        data.putDouble(LocationData.SPEED_KEY, location.getSpeed());
        data.putString(LocationData.COUNTRY_KEY, location.getCountry());
        data.putString(LocationData.PROVINCE_KEY, location.getProvince());
        data.putString(LocationData.CITY_KEY, location.getCity());
        data.putString(LocationData.CITY_CODE_KEY, location.getCityCode());
        data.putString(LocationData.DISTRICT_KEY, location.getDistrict());
        data.putString(LocationData.AD_CODE_KEY, location.getAdCode());
        data.putString(LocationData.ADDRESS_KEY, location.getAddress());
        data.putString(LocationData.TIME_KEY, DateHelper.formatUTC(location.getTime()));
        // The network type is read from the location's quality report object, not from the
        // location itself.
        data.putString(LocationData.NETWORK_TYPE_KEY, location.getLocationQualityReport().getNetworkType());
        return data;
    }

    /**
     * Key names of the maps handed to JavaScript; both `getFromLocation` overloads write under
     * these, so renaming a value changes what the script side must read.
     */
    private static class LocationData {
        // 国家
        final static String COUNTRY_KEY = "Country";
        // 省（直辖市、自治区）
        final static String PROVINCE_KEY = "Province";
        // 市
        final static String CITY_KEY = "City";
        final static String CITY_CODE_KEY = "CityCode";
        // 区、县
        final static String DISTRICT_KEY = "District";
        // 区域编码
        final static String AD_CODE_KEY = "AdCode";
        // 经度
        final static String LONGITUDE_KEY = "Longitude";
        // 纬度
        final static String LATITUDE_KEY = "Latitude";
        // 海拔
        final static String ALTITUDE_KEY = "Altitude";
        // 经纬度精度
        final static String ACCURACY_KEY = "Accuracy";
        // 以 米/秒 为单位
        final static String SPEED_KEY = "Speed";
        // 时间戳长整型转格式化的显示字符
        final static String TIME_KEY = "TimeStamp";
        // 地址（国家 + 省 + 市 + 区 + 街道 + 门牌号）
        final static String ADDRESS_KEY = "Address";
        // 卫星个数
        final static String SATELLITES_KEY = "Satellites";
        // 方向角
        final static String BEARING_KEY = "Bearing";
        // 位置供应者
        final static String PROVIDER_KEY = "Provider";
        // 具体位置
        final static String POI_NAME_KEY = "PoiName";
        // 网络类型
        final static String NETWORK_TYPE_KEY = "NetworkType";
    }

    /**
     * Formats epoch milliseconds with one lazily created formatter that is reused across calls.
     */
    private static class DateHelper {
        final static String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

        /**
         * Null until the first `formatUTC` call, and left null if construction throws.
         */
        static SimpleDateFormat sdf;

        /**
         * 把从1970年1月1日0点0分0秒至发生的样式转换成标准时间字符串
         */
        static String formatUTC(long timeStamp, String pattern) {
            // Null or empty input selects the default pattern, which is how the one-argument
            // overload gets "yyyy-MM-dd HH:mm:ss".
            if (TextUtils.isEmpty(pattern)) {
                pattern = DEFAULT_PATTERN;
            }
            // The first call builds the formatter with its pattern; every later call re-applies
            // its own pattern to the same instance, so each call formats with the pattern it
            // passed.
            if (sdf == null) {
                try {
                    sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                } catch (Throwable ignored) {

                }
            } else {
                sdf.applyPattern(pattern);
            }
            // If the formatter could not be built, the literal string "NULL" is returned in place
            // of a date.
            return sdf == null ? "NULL" : sdf.format(timeStamp);
        }

        static String formatUTC(long timeStamp) {
            return formatUTC(timeStamp, null);
        }
    }

}

/*
 * Holds the time, distance and accuracy settings that SystemLocation reads when it chooses a
 * provider and subscribes. The interval and distance are fixed at construction, while the accuracy
 * flag can change later.
 */
package com.evberia.plugin.location.standardLocation;

/**
 * choose your options for system location
 */
public class SystemLocationOptions {

    /**
     * 最小定位时间间隔（毫秒）
     */
    private final int minTime;

    /**
     * 最小定位距离间隔（单位米）
     */
    private final int minDistance;

    /**
     * 是否获取高精度定位（如果获取失败则进行低精度尝试）
     */
    private boolean highAccuracy;

    /**
     * Defaults used by the no-argument constructor: 2000 ms between updates, 0 m distance and high
     * accuracy preferred.
     */
    private class DefaultOptions {
        static final int DEFAULT_MIN_TIME = 2000;
        static final int DEFAULT_MIN_DISTANCE = 0;
        static final boolean DEFAULT_HIGH_ACCURACY = true;
    }

    public SystemLocationOptions() {
        this.minTime = DefaultOptions.DEFAULT_MIN_TIME;
        this.minDistance = DefaultOptions.DEFAULT_MIN_DISTANCE;
        this.highAccuracy = DefaultOptions.DEFAULT_HIGH_ACCURACY;
    }

    /**
     * Values are stored as given, with no range checks here.
     */
    public SystemLocationOptions(int minTime, int minDistance, boolean highAccuracy) {
        this.minTime = minTime;
        this.minDistance = minDistance;
        this.highAccuracy = highAccuracy;
    }

    public int getMinTime() {
        return minTime;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public boolean isHighAccuracy() {
        return highAccuracy;
    }

    /**
     * The accuracy flag is the only setting that can change after construction, and it affects the
     * next provider lookup that reads this instance.
     */
    public void setHighAccuracy(boolean highAccuracy) {
        this.highAccuracy = highAccuracy;
    }

}

// Stand-in for the beacon kit's advertising intervals, with a small table of this project's own.
package com.midarel.beacon.kit.constants;

public enum AdvertisingInterval {
    MS_100(100), MS_152_5(152.5), MS_211_25(211.25), MS_417_5(417.5), MS_852_5(852.5), MS_1285(1285);

    private final double milliseconds;

    AdvertisingInterval(double milliseconds) {
        this.milliseconds = milliseconds;
    }

    public static Double getAdvertisingIntervalValue(AdvertisingInterval interval) {
        return interval == null ? null : interval.milliseconds;
    }
}

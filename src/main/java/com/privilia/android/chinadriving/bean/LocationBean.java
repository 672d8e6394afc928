package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One stored fix, handed to the exporters and posted as JSON through fastjson under the short keys
 * below. Values are kept as stored, so -9999 still marks a missing altitude, speed, bearing or
 * accuracy.
 */
public class LocationBean {
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "alt")
    private double altitude;
    @JSONField(name = "spd")
    private float  speed;
    @JSONField(name = "brg")
    private float  bearing;
    @JSONField(name = "acc")
    private float  accuracy;
    @JSONField(name = "ltm")
    private long   locationTime;

    public LocationBean(double latitude, double longitude, double altitude, float speed, float bearing,
                        float accuracy, long locationTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.locationTime = locationTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getLocationTime() {
        return locationTime;
    }
}

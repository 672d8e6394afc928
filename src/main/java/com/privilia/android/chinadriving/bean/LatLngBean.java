package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One point of a shared route's track, exchanged as JSON through fastjson under the short keys
 * below. A latitude below -500 stands for no point.
 */
public class LatLngBean {
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;

    /**
     * fastjson uses this constructor when it reads a list of points.
     */
    public LatLngBean() {
    }

    public LatLngBean(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}

package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A photo taken during a route, from the media store, exchanged as JSON through fastjson under the
 * short keys below. Latitude and longitude stay 0 until a fix is assigned.
 */
public class PhotoBean {
    @JSONField(name = "pid")
    private long   id;//the media store id
    @JSONField(name = "ort")
    private int    orientation;
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "pth")
    private String path;
    @JSONField(name = "tkt")
    private long   takeTime;

    /**
     * fastjson uses this constructor when a shared route's photo list is read.
     */
    public PhotoBean() {
    }

    public PhotoBean(long id, int orientation, double latitude, double longitude, String path, long takeTime) {
        this.id = id;
        this.orientation = orientation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.path = path;
        this.takeTime = takeTime;
    }

    public long getId() {
        return id;
    }

    public int getOrientation() {
        return orientation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPath() {
        return path;
    }

    public long getTakeTime() {
        return takeTime;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    // fastjson fills a downloaded photo list through these.
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTakeTime(long takeTime) {
        this.takeTime = takeTime;
    }
}

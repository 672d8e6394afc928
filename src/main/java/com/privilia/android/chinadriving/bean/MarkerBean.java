/*
 * Describes a single map marker as exchanged in JSON: position, title and snippet text, a colour
 * int, a make time and a selection flag, each bound by @JSONField to a three-letter key.
 * SharedRouteBean holds a list of these under the mkl key, so a marker also travels nested inside
 * a shared route's JSON.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class MarkerBean {
    /**
     * mid identifies the marker. An object built with the empty constructor keeps 0 here until
     * setMid or deserialization supplies a value.
     */
    @JSONField(name = "mid")
    private long    mid;//the ID of marker, stands for the unique marker
    @JSONField(name = "lat")
    private double  latitude;
    @JSONField(name = "lng")
    private double  longitude;
    @JSONField(name = "ttl")
    private String  title;
    @JSONField(name = "snp")
    private String  snippet;
    @JSONField(name = "clr")
    private int     color;
    @JSONField(name = "mkt")
    private long    makeTime;
    @JSONField(name = "slt")
    private boolean selected;

    /**
     * Sets mid and selected to the values Java already gives those fields, which makes the
     * defaults explicit. latitude and longitude stay 0.0, and title and snippet stay null.
     */
    public MarkerBean() {
        mid = 0;
        selected = false;
    }

    public MarkerBean(long mid, double latitude, double longitude, String title, String snippet, int color, long makeTime, boolean selected) {
        this.mid = mid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.snippet = snippet;
        this.color = color;
        this.makeTime = makeTime;
        this.selected = selected;
    }

    public long getMid() {
        return mid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getColor() {
        return color;
    }

    public long getMakeTime() {
        return makeTime;
    }

    /**
     * It is named getSelected rather than isSelected, but it still reads the selected field, which
     * is annotated with the slt key.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setMid(long mid) {
        this.mid = mid;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

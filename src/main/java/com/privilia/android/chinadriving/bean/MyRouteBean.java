/*
 * Describes one recorded route: ids, name and description, a route type, begin and end times,
 * duration, distance and speeds, a photo count, four mark-related ints, display colour and width,
 * a selection flag and place names. fastjson maps each field to a short JSON key through
 * @JSONField. The full constructor passes the raw type through
 * ChinaDrivingUtils.normalizeRouteType. The empty constructor and setRouteType store whatever they
 * receive, so the type is normalized only on the constructor path.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

public class MyRouteBean {
    /**
     * lid is sent under lid and srid under sid. SharedRouteBean uses srid as the key for its
     * server route id, so a JSON object written from one class does not fill the route id of the
     * other.
     */
    @JSONField(name = "lid")
    private long    lid;//log id
    @JSONField(name = "sid")
    private long    srid;//server route id
    @JSONField(name = "rnm")
    private String  routeName;//route name
    @JSONField(name = "dsc")
    private String  routeDesc;//route description
    @JSONField(name = "rtp")
    private int     routeType;
    @JSONField(name = "bgt")
    private long    beginTime;
    @JSONField(name = "edt")
    private long    endTime;
    /**
     * duration is stored as given and is not computed from beginTime and endTime. The three values
     * stay consistent only if callers set them that way.
     */
    @JSONField(name = "dur")
    private long    duration;
    /**
     * The keys dis, avg and max match the keys SharedRouteBean uses for the same three values.
     */
    @JSONField(name = "dis")
    private float   distance;
    @JSONField(name = "avg")
    private float   averageSpeed;
    @JSONField(name = "max")
    private float   maxSpeed;
    /**
     * photos is only a count. Unlike SharedRouteBean, this class has no photo list.
     */
    @JSONField(name = "pto")
    private int     photos;//the number of photos
    @JSONField(name = "sts")
    private int     speedThreshold;
    @JSONField(name = "mdt")
    private int     markDistance;
    @JSONField(name = "mdr")
    private int     markDuration;
    @JSONField(name = "msp")
    private int     markStop;
    @JSONField(name = "clr")
    private int     color;
    @JSONField(name = "wth")
    private int     width;
    @JSONField(name = "slt")
    private boolean selected;
    /**
     * country, province and city are not parameters of the full constructor. They stay null until
     * their setters run or JSON supplies ctr, prv and cit.
     */
    @JSONField(name = "ctr")
    private String country;
    @JSONField(name = "prv")
    private String province;
    @JSONField(name = "cit")
    private String city;

    /**
     * lid starts at 0, the same as Java's default, and srid also stays 0. SharedRouteBean's empty
     * constructor instead starts its route id at -1.
     */
    public MyRouteBean() {
        lid = 0;
        selected = false;
    }

    /**
     * The parameter order differs from the field order: averageSpeed comes before maxSpeed, and
     * selected comes before color and width. Two floats or two ints passed in the wrong slots
     * compile without error.
     */
    public MyRouteBean(long lid, long srid, String routeName, String routeDesc, int rawRouteType, long beginTime,
                       long endTime, long duration, float distance, float averageSpeed, float maxSpeed,
                       int photos, int speedThreshold, int markDistance, int markDuration, int markStop,
                       boolean selected, int color, int width) {
        this.lid = lid;
        this.srid = srid;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        // The stored routeType is the result of normalizeRouteType, not rawRouteType itself. This
        // is the only place in the class where that call is made.
        this.routeType = ChinaDrivingUtils.normalizeRouteType(rawRouteType);
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.photos = photos;
        this.speedThreshold = speedThreshold;
        this.markDistance = markDistance;
        this.markDuration = markDuration;
        this.markStop = markStop;
        this.selected = selected;
        this.color = color;
        this.width = width;
    }

    public long getLid() {
        return lid;
    }

    public long getSrid() {
        return srid;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public int getRouteType() {
        return routeType;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDuration() {
        return duration;
    }

    public float getDistance() {
        return distance;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public int getPhotos() {
        return photos;
    }

    public int getSpeedThreshold() {
        return speedThreshold;
    }

    public int getMarkDistance() {
        return markDistance;
    }

    public int getMarkDuration() {
        return markDuration;
    }

    public int getMarkStop() {
        return markStop;
    }

    public boolean getSelected() {
        return selected;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public void setLid(long lid) {
        this.lid = lid;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
    }

    /**
     * Stores the value unchanged, skipping the normalizeRouteType step that the full constructor
     * applies.
     */
    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public void setSpeedThreshold(int speedThreshold) {
        this.speedThreshold = speedThreshold;
    }

    public void setMarkDistance(int markDistance) {
        this.markDistance = markDistance;
    }

    public void setMarkDuration(int markDuration) {
        this.markDuration = markDuration;
    }

    public void setMarkStop(int markStop) {
        this.markStop = markStop;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }
}

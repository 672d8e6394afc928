/*
 * Models a route shared to a server group. It combines the route's own data (name, type, times,
 * distance, speeds, colour, width, place names) with sharing data (server route and group ids, the
 * sharer's account id and name, star, review and share counts, share time). It also holds nested
 * content: a points string plus lists of MarkerBean and PhotoBean. fastjson maps each field to a
 * short key through @JSONField and fills the nested lists from mkl and phl. The full constructor
 * covers only the scalar fields and normalizes the route type, so points and both lists arrive
 * only through setters or deserialization.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

import java.util.List;

public class SharedRouteBean {
    /**
     * MyRouteBean, ReviewBean and StarsReviewsBean send the server route id under sid, but this
     * class uses srid as the key.
     */
    @JSONField(name = "srid")
    private long                srid;//server route id
    @JSONField(name = "sgid")
    private long                sgid;//server group id
    @JSONField(name = "aid")
    private String              aid;//account id
    @JSONField(name = "mnm")
    private String              myName;//the creator's name of the route
    @JSONField(name = "rnm")
    private String              routeName;//route name
    @JSONField(name = "dsc")
    private String              routeDesc;//route description
    @JSONField(name = "rtp")
    private int                 routeType;
    @JSONField(name = "bgt")
    private long                beginTime;
    @JSONField(name = "edt")
    private long                endTime;
    @JSONField(name = "dur")
    private long                duration;
    @JSONField(name = "dis")
    private float               distance;
    @JSONField(name = "max")
    private float               maxSpeed;
    @JSONField(name = "avg")
    private float               averageSpeed;
    @JSONField(name = "clr")
    private int                 color;
    @JSONField(name = "wth")
    private int                 width;
    @JSONField(name = "pto")
    private int                 photos;
    /**
     * Here sta holds the star count, while StarsReviewsBean sends stars under str. The keys rvw
     * and shr match across both classes.
     */
    @JSONField(name = "sta")
    private int                 stars;
    @JSONField(name = "rvw")
    private int                 reviews;
    @JSONField(name = "shr")
    private int                 shares;//share times
    @JSONField(name = "sht")
    private long                shareTime;
    @JSONField(name = "ctr")
    private String              country;
    @JSONField(name = "prv")
    private String              province;
    @JSONField(name = "cit")
    private String              city;
    /**
     * points is an opaque String. Nothing in this class parses or checks it, and the full
     * constructor leaves it null.
     */
    @JSONField(name = "pts")
    private String              points;
    @JSONField(name = "slt")
    private boolean             selected;
    /**
     * markerList and photoList stay null, not empty, after either constructor until they are set.
     * Code that reads them has to allow for null.
     */
    @JSONField(name = "mkl")
    private List<MarkerBean>    markerList;
    @JSONField(name = "phl")
    private List<PhotoBean>     photoList;

    /**
     * srid starts at -1 rather than the 0 the other beans keep. Every other field takes its Java
     * default, which leaves the strings and lists null.
     */
    public SharedRouteBean() {
        srid = -1;
    }

    /**
     * sgid is the first parameter and srid the second, the reverse of the field order, and both
     * are long, so swapping them compiles. photos, stars, reviews and shares follow the speeds,
     * and selected again comes before color and width.
     */
    public SharedRouteBean(long sgid, long srid, String aid, String myName, String routeName, String routeDesc,
                           int rawRouteType, long beginTime, long endTime, long duration, float distance,
                           float averageSpeed, float maxSpeed, int photos, int stars, int reviews, int shares,
                           long shareTime, String country, String province, String city, boolean selected, int color,
                           int width) {
        this.sgid = sgid;
        this.srid = srid;
        this.aid = aid;
        this.myName = myName;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        // As in MyRouteBean, rawRouteType goes through normalizeRouteType before it is stored.
        // setRouteType skips that step.
        this.routeType = ChinaDrivingUtils.normalizeRouteType(rawRouteType);
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.photos = photos;
        this.stars = stars;
        this.reviews = reviews;
        this.shares = shares;
        this.shareTime = shareTime;
        this.country = country;
        this.province = province;
        this.city = city;
        this.selected = selected;
        this.color = color;
        this.width = width;
    }

    public long getSrid() {
        return srid;
    }

    public long getSgid() {
        return sgid;
    }

    public String getAid() {
        return aid;
    }

    public String getMyName() {
        return myName;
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

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public int getPhotos() {
        return photos;
    }

    public int getStars() {
        return stars;
    }

    public int getReviews() {
        return reviews;
    }

    public int getShares() {
        return shares;
    }

    public long getShareTime() {
        return shareTime;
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

    public boolean getSelected() {
        return selected;
    }

    /**
     * Returns the field itself, so the caller and this bean share the same list object.
     */
    public List<MarkerBean> getMarkerList() {
        return markerList;
    }

    public List<PhotoBean> getPhotoList() {
        return photoList;
    }

    public String getPoints() {
        return points;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public void setSgid(long sgid) {
        this.sgid = sgid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
    }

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

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setReviews(int reviews) {
        this.reviews = reviews;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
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

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Stores the caller's list reference, not a copy. Later changes made to that list through the
     * caller's reference show up here.
     */
    public void setMarkerList(List<MarkerBean> markerList) {
        this.markerList = markerList;
    }

    public void setPhotoList(List<PhotoBean> photoList) {
        this.photoList = photoList;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}

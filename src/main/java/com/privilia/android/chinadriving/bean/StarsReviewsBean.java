/*
 * Carries the star, review and share counts for one server route, keyed by the route id, with
 * fastjson mapping each field to a short JSON key.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class StarsReviewsBean {
    @JSONField(name = "sid")
    private long srid;//server route id
    /**
     * Here stars uses the key str, not sta as in SharedRouteBean, and the route id uses sid rather
     * than srid. A SharedRouteBean JSON object parsed into this class therefore fills reviews and
     * shares but not stars or srid.
     */
    @JSONField(name = "str")
    private int  stars;//number of stars
    @JSONField(name = "rvw")
    private int  reviews;//number of reviews
    @JSONField(name = "shr")
    private int  shares;

    public StarsReviewsBean() {
    }

    public StarsReviewsBean(long srid, int stars, int reviews, int shares) {
        this.srid = srid;
        this.stars = stars;
        this.reviews = reviews;
        this.shares = shares;
    }

    public long getSrid() {
        return srid;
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

    public void setSrid(long srid) {
        this.srid = srid;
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
}

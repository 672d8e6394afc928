/*
 * Carries one text review of a route, tying the server route id, the reviewer's account id and
 * name, the review text and a make time to short JSON keys through fastjson.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReviewBean {
    @JSONField(name = "sid")
    private long   srid;//server route id
    @JSONField(name = "aid")
    private String aid;//account id
    @JSONField(name = "mnm")
    private String myName;//the creator's name
    /**
     * In this class rvw holds the review text. SharedRouteBean and StarsReviewsBean use the same
     * key for an int count of reviews, so the type behind rvw depends on which bean parses it.
     */
    @JSONField(name = "rvw")
    private String review;
    @JSONField(name = "mkt")
    private long   makeTime;

    public ReviewBean() {
    }

    /**
     * The fields are assigned in a different order from the parameters, which has no effect on the
     * result. Callers still pass srid, aid, myName, review and makeTime in that order.
     */
    public ReviewBean(long srid, String aid, String myName, String review, long makeTime) {
        this.srid = srid;
        this.review = review;
        this.myName = myName;
        this.aid = aid;
        this.makeTime = makeTime;
    }

    public long getSrid() {
        return srid;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public String getMyName() {
        return myName;
    }

    public String getReview() {
        return review;
    }

    public String getAid() {
        return aid;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }
}

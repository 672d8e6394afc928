/*
 * Holds the status part of a reply to a query: an error code, a message, the number of records
 * returned and the latest time among the queried data. fastjson reads each of these from a short
 * JSON key.
 */
package com.privilia.android.chinadriving.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ResponseBean {
    /**
     * errorCode is a plain int. This class gives it no meaning and does not check the message
     * against it.
     */
    @JSONField(name = "err")
    private int errorCode;
    @JSONField(name = "msg")
    private String message;
    @JSONField(name = "rno")
    private int recordsNumber;//the records number return
    /**
     * latestTime is kept as a raw long. Nothing here converts or compares it, so its unit is
     * whatever the sender used.
     */
    @JSONField(name = "ltm")
    private long latestTime;//the latest time of queried data

    public ResponseBean() {
    }

    public ResponseBean(int errorCode, String message, int recordsNumber, long latestTime) {
        this.errorCode = errorCode;
        this.message = message;
        this.recordsNumber = recordsNumber;
        this.latestTime = latestTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getRecordsNumber() {
        return recordsNumber;
    }

    public long getLatestTime() {
        return latestTime;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRecordsNumber(int recordsNumber) {
        this.recordsNumber = recordsNumber;
    }

    public void setLatestTime(long latestTime) {
        this.latestTime = latestTime;
    }

}

/*
 * Stands in for the qiniu Android SDK's ResponseInfo (com.qiniu.android.http): how an upload ended.
 */
package com.qiniu.android.http;

public final class ResponseInfo {
    /** The HTTP status, or -1 when no reply came. */
    public final int statusCode;
    /** Why the upload failed; null when it was stored. */
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{statusCode:" + statusCode + ", error:" + error + "}";
    }
}

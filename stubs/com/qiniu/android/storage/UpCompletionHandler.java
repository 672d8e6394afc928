/*
 * Stands in for the qiniu Android SDK's UpCompletionHandler (com.qiniu.android.storage).
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** response is the server's JSON reply, or null when none came. */
    void complete(String key, ResponseInfo info, JSONObject response);
}

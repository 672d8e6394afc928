// Stand-in for the umeng analytics SDK's MobclickAgent (com.umeng.analytics), written from this
// project's callers: events and page views are only written to the log, nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent: " + eventId);
    }

    public static void onPageStart(String pageName) {
        Log.d(TAG, "onPageStart: " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Log.d(TAG, "onPageEnd: " + pageName);
    }
}

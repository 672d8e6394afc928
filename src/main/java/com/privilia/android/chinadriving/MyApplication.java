package com.privilia.android.chinadriving;

import android.app.Application;
import android.content.Context;

import com.amap.api.maps.model.LatLngBounds;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.record.RouteStorageMode;

import java.util.List;
import java.util.UUID;

/**
 * The application. Its static fields carry the state that the screens hand to each other.
 */
public class MyApplication extends Application {
    /** The app-instance id, read from the database; BackupActivity clears it after a restore. */
    public static String stringM;
    /** Only photos whose path contains DCIM are counted (pref_dcim_in_photo_path). */
    public static boolean dcimInPhotoPath;
    /** The distance unit pref, "1", "2" or "3". */
    public static String distanceUnit;
    public static boolean yardsAndMiles;

    public static MyRouteBean currentRoute;
    public static SharedRouteBean currentSharedRoute;
    /** Whether currentSharedRoute is among the starred routes. */
    public static boolean currentRouteStarred;
    public static RouteStorageMode recordMode = RouteStorageMode.NONE;
    public static List<MyRouteBean> myRoutes;
    /** The group routes shown, and the global routes shown. */
    public static List<SharedRouteBean> sharedRoutes;
    public static List<SharedRouteBean> sharedRoutesCache;
    public static List<MarkerBean> markers;
    public static LatLngBounds mapBounds;
    public static int selectedPhotoCount;

    /** The route list of entrance/ and of main/ reload on resume when theirs is set. */
    public static boolean routeListDirty;
    public static boolean routeListChanged;
    public static boolean groupsChanged;

    public static int activityState;
    public static int activityReturnState;
    public static int currentPage;
    public static int refreshInterval;
    public static boolean locationServiceDestroyed;
    public static boolean locationDbOpenFailed;
    public static float startAltitude;
    public static float maxAltitude;
    public static float minAltitude;
    public static float totalAscent;
    public static float totalDescent;
    private static boolean recordingFailed;

    @Override
    public void onCreate() {
        super.onCreate();
        RouteDatabase db = new RouteDatabase(this);
        db.open();
        // The install time is stored once, at the first start; the pref the trial checks read
        // always repeats the stored one.
        db.ensureInstallTime(System.currentTimeMillis());
        ChinaDrivingUtils.saveLongPref(this, "APP_INSTALL_TIME", db.getInstallTime());
        db.close();
        stringM = readAid(this);
    }

    /**
     * Returns the app-instance id kept in the database, making and saving one the first time.
     */
    static String readAid(Context context) {
        RouteDatabase db = new RouteDatabase(context);
        db.open();
        String aid = db.getAid();
        if ("".equals(aid)) {
            aid = UUID.randomUUID().toString().replace("-", "");
            db.saveAid(aid);
        }
        db.close();
        return aid;
    }

    public static void setRecordingFailed(boolean failed) {
        recordingFailed = failed;
    }
}

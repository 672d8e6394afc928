/*
 * Keeps the app's driving data in one SQLite file: GPS fixes in tPosition keyed by fix time,
 * recorded routes in tRoute as time windows over those fixes, and markers, photo records, shared
 * routes, reviews, stars and groups beside them. The handle, open count, helper and file path are
 * static, so every instance works on the same database. The constructor sets the path, open() must
 * come before any query, and each open() needs a matching close(). Most route readers select the
 * fixes between a route's begin and end times in time order and drop jumps whose implied speed
 * reaches the route's threshold.
 */
package com.privilia.android.chinadriving;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.LatLngBean;
import com.privilia.android.chinadriving.bean.LocationBean;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.PhotoBean;
import com.privilia.android.chinadriving.bean.ReviewBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.coord.GzipUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instances carry only a Context; every query goes through the static handle, so two instances
 * created on different screens share one connection and one open count.
 */
public class RouteDatabase {
    /**
     * Set by each constructor call, but DbHelper reads it only when its singleton is first built,
     * so a later constructor that picks another path does not move a database that is already
     * open.
     */
    private static String dbPath = "";

    /**
     * Run once from onCreate to seed one tGoogleChargePermission row. Its makeTime is taken from
     * System.currentTimeMillis when this class is loaded, not when the table is created, because
     * the string is built in a static initializer.
     */
    private static final String chargePermissionSql = "insert into tGoogleChargePermission(feature, detail, number, makeTime) values('trial_geocoding_planning','detail_trial_geocoding_planning',4," + System.currentTimeMillis() +")";

    /**
     * Shared handle, set each time the open count goes from 0 to 1. Only isOpen, getFirstPosition,
     * getFilteredLocations and getLocationBeans test it for null; every other method dereferences
     * it directly and so needs open() to have run first.
     */
    private static SQLiteDatabase database = null;

    /**
     * Counts open() calls minus close() calls across all instances; only the step from 0 to 1
     * fetches the connection and only the step from 1 to 0 closes it.
     */
    private static int openCount = 0;

    /**
     * Refreshed from DbHelper.getInstance on each open(); it is the same singleton every time, so
     * close() can use it even through another instance.
     */
    private static DbHelper dbHelper = null;
    private final Context context;

    /**
     * Blocks the calling thread while external storage reports "checking", sleeping 200 ms per
     * poll with no time limit; an interrupt or other exception in the sleep is swallowed and the
     * loop simply polls again. Only after that does it choose where the file lives.
     */
    public RouteDatabase(Context inputCtx) {
        this.context = inputCtx;
        while (Environment.getExternalStorageState().equals("checking")) {
            try {
                Thread.sleep(200);
                Log.i("ChinaDriving", "external storage checking...!");
            } catch (Exception e) {
            }
        }

        String status = Environment.getExternalStorageState();
        // Only the exact state "mounted" selects external storage; read-only and every other state
        // fall back to the bare file name.
        if (status.equals("mounted")) {
            dbPath = this.context.getExternalFilesDir(null).getPath()
                    + "/data/chinaRoutes2.sql";
        } else {
            dbPath = "chinaRoutes2.sql";
        }
    }

    /**
     * Reference-counted open. Example: open, open, close leaves the count at 1 and the handle
     * usable; a second close drops it to 0 and closes it, and a later open fetches a fresh
     * writable handle.
     */
    public void open() {
        dbHelper = DbHelper.getInstance(context);
        if (++openCount == 1) {
            database = dbHelper.getWritableDatabase();
            // With write-ahead logging on, readers can run beside a writer, and recent writes sit
            // in a side log file until a checkpoint moves them into the main file.
            database.enableWriteAheadLogging();
        }
    }

    /**
     * Closes through the helper, which also closes the shared handle. A close with no matching
     * open takes the count below 0, and then no later close reaches 0.
     */
    public void close() {
        if (--openCount == 0)
            dbHelper.close();
    }

    /**
     * Returns false before the first open() and after close() has brought the count back to 0,
     * because the static field keeps the closed handle rather than being reset to null.
     */
    public boolean isOpen() {
        if (database == null) {
            return false;
        }
        return database.isOpen();
    }

    /**
     * The file of the database: <extFiles>/data/chinaRoutes2.sql, or the app's private database
     * file when external storage was not mounted. The application opens the database once at its
     * start, so the handle is there.
     */
    public static String getDatabasePath() {
        return database.getPath();
    }

    /**
     * Writes what the write-ahead log holds into the database file, so a copy of the file alone
     * has every change.
     */
    public void checkpoint() {
        Cursor cursor = database.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Process-wide singleton so every RouteDatabase shares one SQLiteOpenHelper and therefore one
     * connection; onCreate and onUpgrade run inside the first getWritableDatabase call that open()
     * makes.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes onUpgrade run on existing files with their old number, while new
         * installs get the full schema from onCreate directly, so both methods must be changed
         * together.
         */
        private static final int DB_VERSION = 15;
        private static DbHelper instance = null;

        /**
         * Synchronized so two threads cannot build two helpers; it stores the application context
         * so the static instance never holds on to an Activity.
         */
        public static synchronized DbHelper getInstance(Context context) {
            if (instance == null)
                instance = new DbHelper(context.getApplicationContext());
            return instance;
        }

        private DbHelper(Context context) {
            // dbPath may be an absolute path, which SQLiteOpenHelper opens as given, or a bare
            // name, which it places in the app's databases folder.
            super(context, dbPath, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column defaults apply only when an insert leaves a column out; savePosition
            // always writes every reading, using -9999 for any the fix lacks.
            db.execSQL("CREATE TABLE tPosition (_id INTEGER PRIMARY KEY,lat REAL,lng REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0,sentTime INTEGER default 0)");
            // Apart from the cached summary and points text, a route row owns no fixes: its
            // beginTime and endTime select them from tPosition.
            db.execSQL("CREATE TABLE tRoute (_id INTEGER PRIMARY KEY,srid INTEGER default 0,routeName TEXT default'',routeType INTEGER default -1,routeDesc TEXT default'',arrowFrequency INTEGER default 0,speedThreshold INTEGER default 0,driveId TEXT default'',beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,photos INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,points TEXT default'',markDistance INTEGER default 0, markStop INTEGER default 0, selected INTEGER default 0, color INTEGER default 0, width INTEGER default 0, link TEXT default'')");
            // Pauses point at tRoute by routeId with no foreign key; deleteRoute removes them by
            // hand.
            db.execSQL("CREATE TABLE tRoutePause (_id INTEGER PRIMARY KEY,routeId INTEGER,fromTime INTEGER default 0,toTime INTEGER default 0)");
            db.execSQL("CREATE TABLE tMarker (_id INTEGER PRIMARY KEY,lat REAL,lng REAL,color INTEGER default 0,markerDesc TEXT default'',selected INTEGER default 0, makeTime INTEGER default 0)");
            db.execSQL("CREATE TABLE tAddress (_id INTEGER PRIMARY KEY,address TEXT default'',makeTime INTEGER default 0)");
            // Unique address text, so the same address is stored once.
            db.execSQL("CREATE UNIQUE INDEX addressIndex ON tAddress(address)");
            db.execSQL("CREATE TABLE tUploadedPhoto (_id INTEGER PRIMARY KEY,path TEXT default'',lat REAL default 0,lng REAL default 0,takeTime INTEGER default 0,makeTime INTEGER default 0)");
            // A plain, non-unique index that serves the path lookup in isPhotoUploaded.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_uploadedphoto_path ON tUploadedPhoto(path)");
            db.execSQL("CREATE TABLE tInAppShareRoute (_id INTEGER PRIMARY KEY,srid INTEGER default -1,imei TEXT default'',nickname TEXT default'',routeName TEXT default'',routeType INTEGER default -1,routeDesc TEXT default'',beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,photos INTEGER default 0,points TEXT default'',country TEXT default'',province TEXT default'',city TEXT default'',selected INTEGER default 0, color INTEGER default 0, width INTEGER default 0, stars INTEGER default 0,reviews INTEGER default 0,shares INTEGER default 0)");
            // One row per srid: saveGroupRouteInfo relies on this to keep the first stored copy of
            // a route that reaches the device through several groups.
            db.execSQL("CREATE UNIQUE INDEX sridIndex ON tInAppShareRoute(srid)");
            db.execSQL("CREATE TABLE tShareRoutePhoto (_id INTEGER PRIMARY KEY,srid INTEGER default 0,path TEXT default'',lat REAL default 0,lng REAL default 0,orientation INTEGER default 0,takeTime INTEGER default 0,makeTime INTEGER default 0)");
            // Unique per (srid, path), so saving a shared route's photos again adds no duplicate
            // rows.
            db.execSQL("CREATE UNIQUE INDEX spIndex ON tShareRoutePhoto(srid, path)");
            db.execSQL("CREATE TABLE tLocalPhotoShared (_id INTEGER PRIMARY KEY,path TEXT default'',shared INTEGER default 0,makeTime INTEGER default 0)");
            // One row per path; saveLocalPhotoShared uses CONFLICT_REPLACE against this index so
            // the newest shared flag wins.
            db.execSQL("CREATE UNIQUE INDEX pathIndex ON tLocalPhotoShared(path)");
            db.execSQL("CREATE TABLE tShareRouteMarker (_id INTEGER PRIMARY KEY,srid INTEGER default 0,lat REAL,lng REAL,markerDesc TEXT default'',color INTEGER default 0,makeTime INTEGER default 0)");
            // A shared route's markers are told apart by makeTime; a second marker with the same
            // time on the same route is dropped by the ignore inserts.
            db.execSQL("CREATE UNIQUE INDEX smIndex ON tShareRouteMarker(srid, makeTime)");
            db.execSQL("CREATE TABLE tShareRouteReview (_id \t\t\tINTEGER PRIMARY KEY,imei \t\tTEXT default'',nickname \tTEXT default'',srid \t\t\tINTEGER default 0,review \t\tTEXT default'',makeTime \tINTEGER default 0)");
            // Not unique: it only speeds getRouteReviews' srid filter and makeTime order, so it
            // never causes a review to be skipped.
            db.execSQL("CREATE INDEX stIndex ON tShareRouteReview(srid, makeTime ASC)");
            db.execSQL("CREATE TABLE tShareRouteMyStar (_id \t\t\tINTEGER PRIMARY KEY,srid \t\t\tINTEGER default 0,makeTime \tINTEGER default 0)");
            // One star row per srid; setRouteStar reads an ignored insert on this index as
            // "already starred".
            db.execSQL("CREATE UNIQUE INDEX idx_srms_srid ON tShareRouteMyStar(srid)");
            // Unique fix time: savePosition drops a second fix with a timestamp already stored,
            // and every reader below can count on a strictly rising positionTime.
            db.execSQL("CREATE UNIQUE INDEX idx_position_pt ON tPosition(positionTime)");
            // Unique begin time: a route cannot be inserted or updated to a beginTime another
            // route already has.
            db.execSQL("CREATE UNIQUE INDEX idx_route_bt ON tRoute(beginTime)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tGroup (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,groupName \t\tTEXT default'',groupNo \t\t\tTEXT default'',pwd\t\t \t\tTEXT default'',myAid\t \t\tTEXT default'',byAid\t \t\tTEXT default'',myName\t \t\tTEXT default'',makeTime \t\tINTEGER default 0)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_sgid ON tGroup(sgid)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteRelation (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,srid \t\t\t\tINTEGER default 0,deleted \t\t\tINTEGER default 0,shareTime \t\tINTEGER default 0)");
            // A group links a given route once; markGroupRouteDeleted keeps the row, so the pair
            // stays taken after a soft delete.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsrid  ON tGroupRouteRelation(sgid,srid)");
            // Within one group, two routes cannot share the same shareTime; the second relation
            // insert is ignored.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime ON tGroupRouteRelation(sgid,shareTime)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tCountry (_id \t\t\t\tINTEGER PRIMARY KEY,country \t\t\tTEXT default'')");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_country  ON tCountry(country)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tGoogleChargePermission (_id \t\t\tINTEGER PRIMARY KEY,feature \t\tTEXT default'',detail \t\tTEXT default'',number \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
            // Seeds the single permission row right after its table is created, in the same
            // onCreate pass.
            db.execSQL(RouteDatabase.chargePermissionSql);
            db.execSQL("CREATE TABLE IF NOT EXISTS tProvince (_id \t\t\t\tINTEGER PRIMARY KEY,province \t\tTEXT default'')");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_province  ON tProvince(province)");
            db.execSQL("CREATE TABLE tAppInstall (_id INTEGER PRIMARY KEY,installTime INTEGER default 0)");
            // Unique install time; ensureInstallTime only adds a row when the table is empty, so
            // normally it holds one.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_appinstall_time ON tAppInstall(installTime)");
            db.execSQL("CREATE TABLE tAid (_id INTEGER PRIMARY KEY,aid TEXT default '',makeTime INTEGER default 0)");


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("ChinaDriving", "Upgrading database from version "+ oldVersion + " to " + newVersion );

            switch(oldVersion + 1)
            {
                // Steps from version 10: province and city for shared routes, and the tProvince
                // table that saveProvince and getProvinces use.
                case 11:
                    db.execSQL("ALTER TABLE tInAppShareRoute ADD province  TEXT default ''");
                    db.execSQL("ALTER TABLE tInAppShareRoute ADD city      TEXT default ''");
                    db.execSQL("CREATE TABLE IF NOT EXISTS tProvince (_id \t\t\t\tINTEGER PRIMARY KEY,province \t\tTEXT default'')");
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_province  ON tProvince(province)");
                // Step from version 11: the install-time table that ensureInstallTime,
                // saveAppInstallTime and getInstallTime read and write.
                case 12:
                    db.execSQL("CREATE TABLE tAppInstall (_id INTEGER PRIMARY KEY,installTime INTEGER default 0)");
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_appinstall_time ON tAppInstall(installTime)");
                case 13:
                case 14:
                    // add selection and style columns, then map old route types to the new codes
                    try {
                        // ADD with no type name gives a column without declared affinity; SQLite
                        // still stores the integers later written to it.
                        db.execSQL("ALTER TABLE tRoute ADD markDistance default 0 ");
                        db.execSQL("ALTER TABLE tRoute ADD markStop default 0 ");
                        db.execSQL("ALTER TABLE tRoute ADD selected default 0 ");
                        db.execSQL("ALTER TABLE tRoute ADD color default 0 ");
                        db.execSQL("ALTER TABLE tRoute ADD width default 0 ");
                        db.execSQL("ALTER TABLE tInAppShareRoute ADD selected default 0 ");
                        db.execSQL("ALTER TABLE tInAppShareRoute ADD color default 0 ");
                        db.execSQL("ALTER TABLE tInAppShareRoute ADD width default 0 ");
                        db.execSQL("ALTER TABLE tMarker ADD selected default 0 ");
                    }catch(Exception ex){

                    }

                    // Runs in its own try so a failed ALTER above cannot stop it; a failure here
                    // is logged and the upgrade continues to case 15.
                    try {
                        db.execSQL("UPDATE tRoute set routeType = 1101 where routeType IN (0, 10, 1001, 1003, 1004, 1005, 1006, 1011) ");
                        db.execSQL("UPDATE tRoute set routeType = 1102 where routeType IN (11, 1002) ");
                        db.execSQL("UPDATE tRoute set routeType = 1103 where routeType IN (1, 16, 1007) ");
                        db.execSQL("UPDATE tRoute set routeType = 1104 where routeType IN (17, 1008) ");
                        db.execSQL("UPDATE tRoute set routeType = 1105 where routeType IN (3, 19, 1010) ");
                        db.execSQL("UPDATE tRoute set routeType = 1106 where routeType IN (2, 18, 1009) ");
                        db.execSQL("UPDATE tRoute set routeType = 1108 where routeType IN (5, 21, 1012) ");
                        db.execSQL("UPDATE tRoute set routeType = 1101 where routeType < 1001 OR routeType > 1012 ");

                        // Shared routes get the same mapping as local routes, with 501 added to
                        // the first group.
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1101 where routeType IN (0, 10, 501, 1001, 1003, 1004, 1005, 1006, 1011) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1102 where routeType IN (11, 1002) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1103 where routeType IN (1, 16, 1007) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1104 where routeType IN (17, 1008) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1105 where routeType IN (3, 19, 1010) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1106 where routeType IN (2, 18, 1009) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1108 where routeType IN (5, 21, 1012) ");
                        db.execSQL("UPDATE tInAppShareRoute set routeType = 1101 where routeType < 1001 OR routeType > 1012 ");
                    }catch(Exception ex){
                        Log.e("ChinaDriving","Exception when updating route type: ", ex);
                    }

                case 15:
                    // Step from version 14: the table that getAid, saveAid and readFirstAid use.
                    db.execSQL("CREATE TABLE tAid (_id INTEGER PRIMARY KEY,aid TEXT default '',makeTime INTEGER default 0)");
            }
        }
    }

    /**
     * Stores one fix and returns the new row id, -1 when the unique positionTime index drops it as
     * a duplicate, or -9 on a SQL error. A reading the fix lacks becomes -9999, which getLocations
     * turns back into 0 and queryRoutePoints skips for altitude.
     */
    public long savePosition(Location location) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("lat", location.getLatitude());
        initialValues.put("lng", location.getLongitude());
        initialValues.put("alt", location.hasAltitude() ? location.getAltitude() : -9999);
        initialValues.put("speed", location.hasSpeed() ? location.getSpeed() : -9999);
        initialValues.put("bearing", location.hasBearing() ? location.getBearing() : -9999);
        initialValues.put("accuracy", location.hasAccuracy()? location.getAccuracy() : -9999);
        // The fix's own time in milliseconds; every time-window query in the class filters and
        // orders on this column.
        initialValues.put("positionTime", location.getTime());
        try {
            return database.insertWithOnConflict("tPosition", "_id", initialValues,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of savePosition:"+sqle.toString());
            // -9 is kept apart from the -1 of an ignored duplicate, so callers can tell an error
            // from a fix that was already stored.
            return -9;
        }
    }

    /**
     * Geotags photos from the stored track. For each photo in list order it waits for the first
     * fix at or after the take time and picks whichever of that fix and the one before it is
     * nearer in time. The cursor only moves forward, so beans must be sorted by ascending take
     * time. Nothing happens for a null or empty list or a beginTime of 1000 or less.
     */
    public void assignPhotoLocations(long beginTime, long endTime, ArrayList<PhotoBean> beans)
    {
        if(beans == null || beans.size() < 1 || beginTime <= 1000L){
            return;
        }

        StringBuilder whereClause = new StringBuilder(100);
        whereClause.append(" positionTime>=" + beginTime);
        // An endTime of 1000 or less means open-ended, so every fix from beginTime on is read; the
        // same convention recurs in the route readers below.
        if(endTime > 1000L) {
            whereClause.append(" and positionTime<=" + endTime);
        }

        Cursor cursor = database.query("tPosition",
                new String[] {"_id", "lat", "lng", "positionTime"},
                whereClause.toString(), null, null, null, " positionTime ASC " );

        PhotoBean bean = beans.get(0);
        long imageTime = bean.getTakeTime();
        int i=0;
        double lastLat = 0, lastLng = 0, lat, lng;
        long lastTime = 0, posTime;
        while (cursor.moveToNext()) {
            lat = cursor.getDouble(1);
            lng = cursor.getDouble(2);
            posTime = cursor.getLong(3);
            // lastTime != 0 stops the very first fix from matching, since it has no earlier fix to
            // compare with. Example: fixes at 10 s and 14 s and a photo at 13 s give |13-10| = 3
            // against |13-14| = 1, so the 14 s fix is used.
            if(lastTime != 0 && posTime >= imageTime){
                if(Math.abs(imageTime-lastTime) > Math.abs(imageTime-posTime)) {
                    bean.setLatitude(lat);
                    bean.setLongitude(lng);
                }
                else {
                    bean.setLatitude(lastLat);
                    bean.setLongitude(lastLng);
                }
                // Only one photo is placed per fix; a second photo between the same two fixes is
                // placed on a later step, compared against the next pair of fixes.
                i++;
                if(i==beans.size()) break;
                else{
                    bean = beans.get(i);
                    imageTime = bean.getTakeTime();
                }
            }

            lastLat = lat;
            lastLng = lng;
            lastTime = posTime;

        }

        cursor.close();
        // Photos still unplaced, taken after the last fix or with the range empty, get the last
        // fix seen; when no fix was read at all that is 0,0.
        for(int j=i; j<beans.size(); j++){
            bean = beans.get(j);
            bean.setLatitude(lastLat);
            bean.setLongitude(lastLng);
        }
    }
    /**
     * Marks every gallery image whose DATE_TAKEN lies in [beginTime, endTime) with the given
     * shared flag, one replace per image. DATE_TAKEN is in epoch milliseconds, the same scale as
     * route times. A null cursor from the resolver is skipped, leaving nothing recorded.
     */
    public void recordLocalPhotos(ContentResolver cr, long beginTime, long endTime, boolean shared){
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };

        // Half-open range: an image taken exactly at endTime is left out.
        String where = " " + MediaStore.Images.Media.DATE_TAKEN + ">= "+beginTime+" and " +
                MediaStore.Images.Media.DATE_TAKEN + "< "+endTime;
        String order = " " + MediaStore.Images.Media.DATE_TAKEN + " ASC";

        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, order);
        if(cursor != null) {
            String path;
            // The DATA column holds the file path, which becomes the key of tLocalPhotoShared.
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                path = cursor.getString(column_index_data);
                saveLocalPhotoShared(path, shared);
            }
            cursor.close();
        }
    }

    /**
     * Opens a route row holding only its name and start time; every other column keeps its default
     * until updateRouteFinish or another update fills it. Returns the new _id, or -1 if another
     * route already has the same begin time.
     */
    public long saveRouteStart(String routeName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("routeName", routeName);
        initialValues.put("beginTime", System.currentTimeMillis());
        Log.d("ChinaDriving", "The route begin:" + new Timestamp(System.currentTimeMillis()).toString());
        return database.insert("tRoute", "_id", initialValues);
    }

    /**
     * Runs any SQL text on the shared handle with no argument binding; the caller builds the
     * statement.
     */
    public void execSql(String sql){
        database.execSQL(sql);
    }

    /**
     * Records a paused span of a route, both times in milliseconds; deleteRoute removes these rows
     * by routeId.
     */
    public long saveRoutePause(long routeId, long fromTime, long toTime) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("routeId", routeId);
        initialValues.put("fromTime", fromTime);
        initialValues.put("toTime", toTime);
        return database.insert("tRoutePause", "_id",
                initialValues);
    }

    /**
     * Links a local route to its shared srid and returns the number of rows changed, 0 for an
     * unknown routeId; setRouteUnshared later sets it back to 0.
     */
    public long updateRouteSrid(long routeId, long srid){
        ContentValues values = new ContentValues();
        values.put("srid", srid);
        return database.update("tRoute", values, "_id=" + routeId, null);
    }

    /**
     * Changes only name, description and type, leaving times, totals, style and the computed
     * threshold as they are.
     */
    public void updateRouteBasic(long routeId, String routeName, String routeDesc, int routeType){
        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("routeDesc",routeDesc);
        values.put("routeType", routeType);
        database.update("tRoute", values, "_id=" + routeId, null);
    }

    public void updateRouteStyle(long routeId, String routeName, String routeDesc, int routeType, int color, int width){
        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("routeDesc",routeDesc);
        values.put("routeType", routeType);
        values.put("color", color);
        values.put("width", width);
        database.update("tRoute", values, "_id=" + routeId, null);
    }

    /**
     * Keyed by srid, not _id, so it returns 0 when that shared route is not stored.
     */
    public int updateShareRouteStyle(long srid, String routeName, int color, int width){
        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("color", color);
        values.put("width", width);
        return database.update("tInAppShareRoute", values, "srid=" + srid, null);
    }

    /**
     * Closes a recording: writes the summary, then derives speedThreshold from maxSpeed through
     * ChinaDrivingUtils.scaleByFactor and an arrow interval from duration. The threshold stored
     * here is what getRoutePoints and getArrows later use to filter the route's fixes.
     */
    public void updateRouteFinish(long routeId, String routeName, String routeDesc, int routeType, long duration, float distance,
                                  float averageSpeed, float maxSpeed, String points, long endTime, int photos) {

        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("routeDesc",routeDesc);
        values.put("routeType", routeType);
        values.put("endTime", endTime);
        values.put("duration", duration);
        values.put("distance", distance);
        values.put("averageSpeed", averageSpeed);
        values.put("maxSpeed", maxSpeed);
        values.put("points", points);
        values.put("photos", photos);

        // The stored threshold is read back by the route readers, which divide it by 3.6 to
        // compare with stored speeds in m/s and compare it with jump speeds in km/h.
        int threshold = ChinaDrivingUtils.scaleByFactor(maxSpeed) ;
        values.put("speedThreshold", threshold);
        // arrow interval in seconds, longer for longer routes
        int arrowFrequency = 180;
        // duration is in milliseconds. Example: a 45-minute route (2,700,000 ms) passes only the
        // 30-minute test and gets 600 s; a 20-minute route keeps 180 s.
        if(duration > 18*60*60*1000){
            arrowFrequency = 3600;
        }
        else if(duration > 6*60*60*1000){
            arrowFrequency = 3600;
        }
        else if(duration > 2*60*60*1000){
            arrowFrequency = 30*60;
        }
        else if(duration > 30*60*1000){
            arrowFrequency = 10*60;
        }
        values.put("arrowFrequency", arrowFrequency);
        database.update("tRoute", values, "_id=" + routeId, null);
        Log.d("ChinaDriving", "The route(" + routeName + ") has been saved!");
    }

    /**
     * Overwrites the interval set by updateRouteFinish with the user's choice, in seconds as
     * getArrows expects, together with the distance and stop mark settings.
     */
    public void updateRouteMark(long routeId, int markDuration, int markDistance, int markStop) {
        ContentValues values = new ContentValues();
        values.put("arrowFrequency", markDuration);
        values.put("markDistance", markDistance);
        values.put("markStop", markStop);
        database.update("tRoute", values, "_id=" + routeId, null);
    }

    /**
     * Replaces a route's times and totals; duration is derived as endTime - beginTime rather than
     * passed in, e.g. times 1000 and 61000 give 60000 ms. A beginTime already used by another
     * route breaks the unique index, and the update fails.
     */
    public void updateRouteInfo(long routeId, String routeName, String routeDesc, int routeType, long beginTime,
                                long endTime, int photos, float distance, float maxSpeed, float averageSpeed) {
        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("routeDesc",routeDesc);
        values.put("routeType", routeType);
        values.put("photos",photos);

        values.put("beginTime", beginTime);
        values.put("endTime", endTime);
        values.put("duration", endTime-beginTime);
        values.put("distance", distance);
        values.put("maxSpeed", maxSpeed);
        values.put("averageSpeed", averageSpeed);

        database.update("tRoute", values, "_id=" + routeId, null);
    }

    /**
     * Same fields as updateRouteInfo with color and width added; duration is again derived from
     * the two times.
     */
    public void updateRouteFull(long routeId, String routeName, String routeDesc, int routeType, long beginTime,
                                long endTime, int photos, float distance, float maxSpeed, float averageSpeed, int color, int width) {
        ContentValues values = new ContentValues();
        values.put("routeName", routeName);
        values.put("routeDesc",routeDesc);
        values.put("routeType", routeType);
        values.put("photos",photos);

        values.put("beginTime", beginTime);
        values.put("endTime", endTime);
        values.put("duration", endTime-beginTime);
        values.put("distance", distance);
        values.put("maxSpeed", maxSpeed);
        values.put("averageSpeed", averageSpeed);

        values.put("color", color);
        values.put("width", width);

        database.update("tRoute", values, "_id=" + routeId, null);
    }

    /**
     * Rewrites only the derived figures, leaving name, times and style untouched.
     */
    public void updateRouteStats(long routeId, int arrowFrequency, int threshold, float distance, float averageSpeed){
        ContentValues values = new ContentValues();
        values.put("arrowFrequency", arrowFrequency);
        values.put("speedThreshold", threshold);

        values.put("distance", distance);
        values.put("averageSpeed", averageSpeed);

        database.update("tRoute", values, "_id=" + routeId, null);
    }

    /**
     * The only tRoute update here that catches SQLException; on failure the error is logged and
     * the stored count stays as it was.
     */
    public void updatePhotoCount(long routeId, int photos){
        ContentValues values = new ContentValues();
        values.put("photos", photos);
        try {
            database.update("tRoute", values, "_id=" + routeId, null);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "SQLException when set photos in ROUTE_TABLE", sqle);
        }
    }

    /**
     * Deletes the route row and its pauses but not its fixes in tPosition, which belong to routes
     * only by time. Returns how many route rows were removed, 0 for an unknown id.
     */
    public int deleteRoute(long routeId) {
        int deleted = database.delete("tRoute", "_id=" + routeId, null);
        database.delete("tRoutePause", " routeId=" + routeId,
                null);
        return deleted;
    }
    /**
     * Deletes fixes inside a time window and strictly inside the box between the two corners, so
     * fixes exactly on an edge stay. Returns the number removed, or -1 without touching anything
     * when endTime is not after beginTime. The box test expects southwest to be below and left of
     * northeast.
     */
    public int deletePositionsInBounds(long beginTime, long endTime, LatLng northeast, LatLng southwest) {
        if(endTime > beginTime){
            String whereClause = " positionTime >= " + beginTime + " and " +
                    "positionTime <= " + endTime + " and "+
                    "lat < " + northeast.latitude + " and " +
                    "lat > " + southwest.latitude + " and " +
                    "lng < " + northeast.longitude + " and " +
                    "lng > " + southwest.longitude;
            return database.delete("tPosition", whereClause, null);
        }
        return -1;
    }

    /**
     * Returns an open cursor the caller must close, with speed, time and altitude in that column
     * order, ascending by time; null when beginTime is 1000 or less.
     */
    public Cursor queryPositionCursor(long beginTime, long endTime){
        if(beginTime > 1000L){
            String whereClause = " positionTime>=" + beginTime;
            if(endTime > 1000L)
                whereClause += " and positionTime<=" + endTime;
            return database.query("tPosition",
                    new String[] {"speed", "positionTime", "alt"},
                    whereClause, null, null, null, " positionTime ASC " );
        }
        return null;
    }
    /**
     * Every fix in the window, with no speed or jump filter, as map points; empty for a beginTime
     * of 1000 or less.
     */
    public ArrayList<LatLng> getPositionPoints(long beginTime, long endTime){
        ArrayList<LatLng> points = new ArrayList<LatLng>();

        if(beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            while (cursor.moveToNext()) {
                points.add(new LatLng(cursor.getFloat(1), cursor.getFloat(2)));
            }

            cursor.close();

        }

        return points;
    }

    /**
     * Finds stops: a run of fixes with speed at most 0.1 m/s, ended by a faster fix or by the end
     * of the data, becomes one MarkerBean at the run's first fix if it lasts more than one second.
     * Fixes with a negative speed, the no-reading sentinel, are skipped without ending a run.
     */
    public ArrayList<MarkerBean> getStopSegments(long beginTime, long endTime){
        ArrayList<MarkerBean> stopSegments = new ArrayList<MarkerBean>();

        StringBuilder whereClause = new StringBuilder(100);
        whereClause.append(" positionTime >= " + beginTime + " and positionTime <= " + endTime);

        Cursor cursor = database.query("tPosition",
                new String[] {"_id", "lat", "lng", "speed", "positionTime"},
                whereClause.toString(), null, null, null, " positionTime ASC " );

        int stopNumber=0;
        double firstStopLat=0,firstStopLng=0;
        float speed;
        long firstStopTime=0,stopTime,tillNow=0;
        while (cursor.moveToNext()) {
            speed = cursor.getFloat(3);
            if(speed < 0)
                continue;
            if(speed <= 0.1f){ //stop!
                stopNumber ++;
                if(stopNumber == 1) {
                    firstStopLat = cursor.getDouble(1);
                    firstStopLng = cursor.getDouble(2);
                    firstStopTime = cursor.getLong(4);
                }
                tillNow = cursor.getLong(4);
            }
            else {
                if(stopNumber > 0){
                    // The stop is measured up to the first moving fix, so it includes the gap
                    // until motion resumed. Example: stopped fixes at 0 s and 5 s and a moving fix
                    // at 9 s give a 9000 ms stop.
                    tillNow = cursor.getLong(4);
                    if((stopTime = (tillNow - firstStopTime)) > 1000L){
                        // Here the MarkerBean's first argument is the stop duration, where other
                        // callers pass a row id.
                        MarkerBean markBean = new MarkerBean(stopTime,firstStopLat,firstStopLng,"","",0,
                                firstStopTime,false);
                        stopSegments.add(markBean);

                    }
                }
                stopNumber = 0;
            }
        }

        cursor.close();

        // A stop still running at the last fix is measured only up to that last stopped fix.
        if(stopNumber > 0){
            if((stopTime = (tillNow - firstStopTime)) > 1000L){
                MarkerBean markBean = new MarkerBean(stopTime,firstStopLat,firstStopLng,"","",0,
                        firstStopTime,false);
                stopSegments.add(markBean);

            }
        }

        return stopSegments;
    }

    /**
     * Reads the route's window and threshold and hands them to queryRoutePoints. An unknown
     * routeId leaves beginTime at 0, which yields an empty list and publishes the altitude
     * sentinels.
     */
    public ArrayList<LatLng> getRoutePoints(long routeId){
        Cursor routeCursor = database.query("tRoute",
                new String[] {"beginTime", "endTime", "speedThreshold"}, " _id=" + routeId, null, null,
                null, null);
        long beginTime = 0, endTime = 0;
        int speedThreshold = 0;
        if (routeCursor.moveToNext()) {
            beginTime = routeCursor.getLong(0);
            endTime = routeCursor.getLong(1);
            speedThreshold = routeCursor.getInt(2);
        }
        routeCursor.close();

        return  queryRoutePoints(beginTime, endTime, speedThreshold);
    }

    /**
     * Builds the drawable track and, as a side effect, publishes the route's start, highest and
     * lowest altitude and its total ascent and descent in static MyApplication fields, overwriting
     * whatever the last route read left there. With no altitude readings the sentinels -9999 and
     * 9999 and sums of 0 are published.
     */
    private ArrayList<LatLng> queryRoutePoints(long beginTime, long endTime, int speedThreshold){
        ArrayList<LatLng> points = new ArrayList<LatLng>();

        float startAltitude = -9999, lastAltitude = -9999, maxAltitude = -9999, minAltitude = 9999;
        float sumUp = 0f, sumDown = 0f;
        if(beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }
            // The threshold is in km/h and stored speeds in m/s, hence the division. Example: 120
            // km/h keeps fixes with speed up to about 33.3 m/s; fixes with the -9999 sentinel also
            // pass.
            if(speedThreshold > 0){
                whereClause.append(" and speed<=" + (speedThreshold/3.6f));
            }

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "positionTime", "speed", "alt"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            int i=0;
            float maxSpeed = 0;
            float lastLat = 0, lastLng = 0, lat, lng, speed;
            long lastTime = 0, posTime;
            while (cursor.moveToNext()) {
                lat = cursor.getFloat(1);
                lng = cursor.getFloat(2);
                posTime = cursor.getLong(3);
                speed = cursor.getFloat(4) * 3.6f;
                if(speed > maxSpeed)
                    maxSpeed = speed;

                float altitude = cursor.getFloat(5);
                // Only real readings count, so the -9999 sentinel is skipped. Ascent and descent
                // add every rise and fall between consecutive readings: 100, 110, 105 gives 10 up
                // and 5 down.
                if(altitude > -9999){
                    if(startAltitude == -9999)
                        startAltitude = altitude;
                    else {
                        if(altitude >= lastAltitude)
                            sumUp += altitude-lastAltitude;
                        else
                            sumDown += lastAltitude-altitude;

                    }
                    if(altitude > maxAltitude)
                        maxAltitude = altitude;
                    if(altitude < minAltitude){
                        minAltitude = altitude;
                    }
                    lastAltitude = altitude;
                }
                i++;
                // The first fix is always kept and becomes the reference for the jump test.
                if(i==1) {
                    points.add(new LatLng(lat,lng));
                    lastLng = lng;
                    lastLat = lat;
                    lastTime = posTime;
                    continue;
                }
                // skip points implying a speed above the threshold (GPS jumps)
                if(((ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng) * 3600) /
                        (posTime - lastTime)) < speedThreshold || speedThreshold==0){
                    // Reached only when the jump test passes. Distance is read as metres and time
                    // as milliseconds, so d*3600/t is km/h: 50 m in 1000 ms is 180 km/h, dropped
                    // under a 120 threshold. The unique positionTime index keeps the gap positive,
                    // and a dropped fix does not move the reference.
                    points.add(new LatLng(lat,lng));
                    lastLng = lng;
                    lastLat = lat;
                    lastTime = posTime;
                }
            }

            Log.d("ChinaDriving", "All locations' number-1:" + cursor.getCount());
            cursor.close();
        }

        // Written even when no fix was read, so the fields always describe the latest call.
        MyApplication.startAltitude = startAltitude;
        MyApplication.maxAltitude = maxAltitude;
        MyApplication.minAltitude = minAltitude;
        MyApplication.totalAscent = sumUp;
        MyApplication.totalDescent = sumDown;

        return points;
    }

    /**
     * Returns {distance, maxSpeed}. Distance adds only segments that pass the same jump test as
     * queryRoutePoints, in metres; maxSpeed is the largest stored speed among all fixes the query
     * returns, in km/h, including fixes the jump test drops. Both are 0 for a beginTime of 1000 or
     * less.
     */
    public float[] getDistanceAndMaxSpeed(long beginTime, long endTime, int speedThreshold){
        float distance = 0, maxSpeed = 0;
        if(beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }
            if(speedThreshold > 0){
                whereClause.append(" and speed<=" + (speedThreshold/3.6f));
            }

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "positionTime", "speed"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            int i=0;
            float lastLat = 0, lastLng = 0, lat, lng, speed;
            long lastTime = 0, posTime;
            while (cursor.moveToNext()) {
                lat = cursor.getFloat(1);
                lng = cursor.getFloat(2);
                posTime = cursor.getLong(3);
                // Stored speeds are m/s, so 25 m/s becomes 90 km/h; the -9999 sentinel turns
                // negative and never raises the maximum.
                speed = cursor.getFloat(4) * 3.6f;
                if(speed > maxSpeed)
                    maxSpeed = speed;
                i++;
                if(i==1) {
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                    continue;
                }
                float segment = ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng);
                // A dropped fix adds no distance and keeps the reference, so the next accepted
                // fix's segment spans the gap.
                if((segment * 3600) / (posTime - lastTime) < speedThreshold || speedThreshold==0){
                    distance += segment;
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                }
            }

            Log.d("ChinaDriving", "All locations' number-2:" + cursor.getCount());
            cursor.close();
        }
        return new float[]{distance, maxSpeed};
    }

    /**
     * Counts fixes at or after beginTime with no upper bound: -1 means the time was 1000 or less
     * and nothing was queried, 0 means no fixes matched.
     */
    public int countPositionsFrom(long beginTime){
        int number = -1;
        if(beginTime > 1000L){
            String whereClause = " positionTime>=" + beginTime;
            Cursor cursor = database.query("tPosition",
                    new String[] {"count(*)"},
                    whereClause, null, null, null, null);
            if(cursor.moveToNext()){
                number = cursor.getInt(0);
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Coordinates of the earliest fix in the window, or -999,-999 when the database is closed or
     * nothing matches. Unlike the other readers it still queries for a beginTime of 1000 or less,
     * so 0 returns the first fix ever stored.
     */
    public LatLngBean getFirstPosition(long beginTime, long endTime){
        double lat=-999, lng=-999;
        if(database != null && database.isOpen()) {

            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime>1000L)
                whereClause.append(" and positionTime<=" + endTime);

            Cursor cursor = database.query("tPosition",
                    new String[]{"_id", "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC ");
            while (cursor.moveToNext()) {
                lat = cursor.getDouble(1);
                lng = cursor.getDouble(2);
                break;
            }
            cursor.close();
        }
        return new LatLngBean(lat,lng);
    }

    /**
     * Thin wrappers over the shared handle: call beginTransaction, then commitTransaction to mark
     * success, then endTransaction in a finally block; without commitTransaction, endTransaction
     * rolls the work back.
     */
    public void beginTransaction(){
        database.beginTransaction();
    }
    public void endTransaction(){
        database.endTransaction();
    }

    public void commitTransaction(){
        database.setTransactionSuccessful();
    }

    /**
     * New markers start selected, so countSelectedMarkers and getSelectedMarkersOnly include them
     * at once. createTime becomes makeTime, which ties the marker to whichever route's time window
     * contains it. Returns the new row id.
     */
    public long saveMarker(long createTime, double latitude, double longitude, String desc, int color){
        ContentValues values = new ContentValues();
        values.put("lat", latitude);
        values.put("lng", longitude);
        values.put("color", color);
        values.put("makeTime", createTime);
        values.put("markerDesc", desc);
        values.put("selected", 1);

        return database.insert("tMarker", "_id", values);
    }
    /**
     * Returns the number of rows changed, 0 for an unknown id.
     */
    public int updateMarkerDesc(long markerId, String desc, int color){
        ContentValues values = new ContentValues();
        values.put("markerDesc", desc);
        values.put("color", color);
        return database.update("tMarker", values, " _id=" + markerId, null);
    }

    /**
     * Collects markers for the map: for each selected local route, the markers whose makeTime lies
     * in its [beginTime, endTime); then the stored markers of each selected shared route. A local
     * marker inside the windows of two selected routes appears twice.
     */
    public ArrayList<MarkerBean> getSelectedMarkers(){
        ArrayList<MarkerBean> markers = new ArrayList<MarkerBean>();

        Cursor cursor = database.query("tRoute",
                new String[]{"_id", "beginTime", "endTime"},
                "selected > 0", null, null, null, " beginTime DESC ");
        long routeId,beginTime,endTime;
        String whereClause;
        while (cursor.moveToNext()) {
            beginTime = cursor.getLong(1);
            endTime = cursor.getLong(2);
            // Half-open window: a marker made exactly at a route's endTime is not matched to that
            // route.
            whereClause = " makeTime >= " + beginTime + " and makeTime < " + endTime;

            Cursor markerCursor = database.query("tMarker",
                    new String[]{"_id", "lat", "lng", "markerDesc", "color", "makeTime", "selected"},
                    whereClause, null, null, null, null);
            long markerId;
            int color;
            while (markerCursor.moveToNext()) {
                markerId = markerCursor.getLong(0);
                color = markerCursor.getInt(4);
                // Local markers keep their stored selected flag; shared-route markers below are
                // always built with false.
                MarkerBean markerBean = new MarkerBean(markerId, markerCursor.getDouble(1), markerCursor.getDouble(2),
                        markerCursor.getString(3), "", color,
                        markerCursor.getLong(5), markerCursor.getInt(6) > 0);

                markers.add(markerBean);
            }
            markerCursor.close();
        }
        cursor.close();

        cursor = database.query("tInAppShareRoute",
                new String[]{"srid"},
                "selected > 0", null, null, null, " beginTime DESC ");
        while (cursor.moveToNext()) {
            routeId = cursor.getLong(0);
            long markId;
            Cursor markerCursor = database.query("tShareRouteMarker",
                    new String[]{"_id", "lat", "lng", "markerDesc", "color", "makeTime"},
                    "srid="+routeId, null, null, null, " makeTime DESC ");
            while (markerCursor.moveToNext()) {
                markId = markerCursor.getLong(0);
                int color = markerCursor.getInt(4);
                // offset keeps shared-route marker ids apart from local marker ids
                MarkerBean markerBean = new MarkerBean(10000000L+markId, markerCursor.getDouble(1), markerCursor.getDouble(2),
                        markerCursor.getString(3),"", color,markerCursor.getLong(5), false);

                markers.add(markerBean);
            }

            markerCursor.close();
        }
        cursor.close();



        return markers;
    }

    /**
     * Markers stored for one shared route, newest first, with the table's own _id and selected
     * false; no id offset is added here.
     */
    public ArrayList<MarkerBean> getShareRouteMarkers(long srid){
        ArrayList<MarkerBean> markers = new ArrayList<MarkerBean>();
        Cursor cursor = database.query("tShareRouteMarker",
                new String[]{"_id", "lat", "lng", "markerDesc", "color", "makeTime"},
                "srid=" + srid, null, null, null, " makeTime DESC ");
        while (cursor.moveToNext()) {
            markers.add(new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                    cursor.getString(3), "", cursor.getInt(4), cursor.getLong(5), false));
        }
        cursor.close();
        return markers;
    }

    /**
     * Counts selected local markers of any time, independent of which routes are selected.
     */
    public int countSelectedMarkers(){
        int count=0;
        Cursor cursor = database.query("tMarker",
                new String[]{"count(*)"},
                " selected > 0 ", null, null, null, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
    /**
     * Selected local markers of any time, each built with selected true because the query returns
     * only those.
     */
    public ArrayList<MarkerBean> getSelectedMarkersOnly(){
        ArrayList<MarkerBean> markers = new ArrayList<MarkerBean>();
        Cursor cursor = database.query("tMarker", new String[]{"_id", "lat",
                        "lng", "markerDesc", "color", "makeTime", "selected"},
                " selected > 0 ", null, null, null, null);

        while (cursor.moveToNext()) {
            MarkerBean markerBean = new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                    cursor.getString(3),"", cursor.getInt(4), cursor.getLong(5), true);
            markers.add(markerBean);
        }
        cursor.close();
        return markers;
    }

    /**
     * Markers made in [fromTime, toTime), newest first; selected is true only for a stored value
     * of exactly 1.
     */
    public ArrayList<MarkerBean> getMarkers(long fromTime, long toTime){
        ArrayList<MarkerBean> markers = new ArrayList<MarkerBean>();
        Cursor cursor = database.query("tMarker",
                new String[]{"_id", "lat", "lng", "markerDesc", "color", "makeTime", "selected"},
                " makeTime>=" + fromTime + " and makeTime<" + toTime+ " ", null, null, null, " makeTime DESC ");
        while (cursor.moveToNext()) {
            MarkerBean markerBean = new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                    cursor.getString(3),"", cursor.getInt(4), cursor.getLong(5), cursor.getInt(6)==1);
            markers.add(markerBean);
        }
        cursor.close();
        return markers;
    }

    /**
     * sortFactor 1 or any unknown value gives newest first, 2 oldest first, 3 and 4 description
     * descending and ascending; the window is the same half-open range as getMarkers.
     */
    public ArrayList<MarkerBean> getSortedMarkers(long fromTime, long toTime, int sortFactor){
        ArrayList<MarkerBean> markers = new ArrayList<MarkerBean>();
        String orderClause = " makeTime DESC";
        switch(sortFactor)
        {
            case 1:
                orderClause = " makeTime DESC";
                break;
            case 2:
                orderClause = " makeTime ASC";
                break;
            case 3:
                orderClause = " markerDesc DESC";
                break;
            case 4:
                orderClause = " markerDesc ASC";
                break;
        }

        Cursor cursor = database.query("tMarker",
                new String[]{"_id", "lat", "lng", "markerDesc", "color", "makeTime", "selected"},
                " makeTime>=" + fromTime + " and makeTime<" + toTime+ " ", null, null, null, orderClause);
        while (cursor.moveToNext()) {
            MarkerBean markerBean = new MarkerBean(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                    cursor.getString(3),"", cursor.getInt(4), cursor.getLong(5), cursor.getInt(6)==1);
            markers.add(markerBean);
        }
        cursor.close();
        return markers;
    }
    /**
     * Same half-open window as getMarkers; returns the number of rows removed.
     */
    public int deleteMarkersInRange(long fromTime, long toTime){
        return database.delete("tMarker", " makeTime>=" + fromTime + " and makeTime<" + toTime,null);
    }
    public int deleteMarker(long markerId){
        return database.delete("tMarker", " _id=" + markerId, null);
    }
    /**
     * Writes 1 or 0 and returns the number of rows changed, 0 for an unknown id.
     */
    public int setMarkerSelected(long markerId, boolean selected){
        ContentValues values = new ContentValues();
        values.put("selected", selected ? 1:0);
        return database.update("tMarker", values, " _id=" + markerId, null);
    }

    /**
     * Walks the window's fixes adding segment lengths in metres and places a marker at the first
     * fix where the total reaches each whole kilometre, labelled with its time and the total
     * formatted by df plus "km". Example: running totals 980, 1010, 1990 and 2003 m at four fixes
     * give markers at the 1010 m and 2003 m fixes and no extra end marker.
     */
    public ArrayList<MarkerBean> getKilometerMarkers(long beginTime, long endTime, DecimalFormat df) {
        ArrayList<MarkerBean> kilometerMarkers = new ArrayList<MarkerBean>();

        StringBuilder whereClause = new StringBuilder(100);
        whereClause.append(" positionTime >= " + beginTime + " and positionTime <= " + endTime);

        Cursor cursor = database.query("tPosition",
                new String[] {"_id", "lat", "lng", "speed", "positionTime"},
                whereClause.toString(), null, null, null, " positionTime ASC " );


        double firstKilometerLat=0,firstKilometerLng=0,lat=0,lng=0;
        float distance=0;
        long tillNow=0, lastKilometerTime = 0;
        int kilometerNumber=1;
        while (cursor.moveToNext()) {
            lat = cursor.getDouble(1);
            lng = cursor.getDouble(2);
            tillNow = cursor.getLong(4);
            if(lastKilometerTime == 0){
                firstKilometerLat = lat;
                firstKilometerLng = lng;
                lastKilometerTime = tillNow;
            }else{
                distance += ChinaDrivingUtils.calculateDistance(firstKilometerLat, firstKilometerLng, lat, lng);
                if(distance >= kilometerNumber*1000){
                    kilometerNumber++;
                    // Here the MarkerBean's first argument is the fix time, where other callers
                    // pass a row id.
                    MarkerBean markBean = new MarkerBean(tillNow,lat,lng,
                            ChinaDrivingUtils.formatTimestamp(tillNow, 19),df.format(distance/1000f)+"km",0,
                            tillNow,false);
                    kilometerMarkers.add(markBean);
                    lastKilometerTime = tillNow;
                }

                firstKilometerLat = lat;
                firstKilometerLng = lng;
            }
        }

        cursor.close();

        // A final marker goes at the last fix unless that fix already got one; no fix, or a single
        // fix, leaves the two times equal and adds nothing.
        if(lastKilometerTime != tillNow){
            MarkerBean markBean = new MarkerBean(tillNow,lat,lng,
                    ChinaDrivingUtils.formatTimestamp(tillNow, 19),df.format(distance/1000f)+"km",0,
                    tillNow,false);
            kilometerMarkers.add(markBean);
        }

        return kilometerMarkers;
    }

    /**
     * Samples a route for direction arrows: the first fix, then each fix passing the jump test
     * that comes at least the route's arrow interval after the previous arrow. Each TrackPoint
     * carries the distance covered up to it, counted over accepted segments only.
     */
    public ArrayList<TrackPoint> getArrows(long routeId){
        ArrayList<TrackPoint> arrows = new ArrayList<TrackPoint>();

        Cursor routeCursor = database.query("tRoute",
                new String[] {"beginTime", "endTime", "arrowFrequency",
                        "speedThreshold"}, " _id=" + routeId, null, null,
                null, null);
        long beginTime = 0, endTime = 0;
        int arrowFrequency = 0, speedThreshold = 0;
        if (routeCursor.moveToNext()) {
            beginTime = routeCursor.getLong(0);
            endTime = routeCursor.getLong(1);
            arrowFrequency = routeCursor.getInt(2);
            speedThreshold = routeCursor.getInt(3);
        }
        routeCursor.close();

        // Zero or a negative value means no interval was stored, and 180 s is used, the same value
        // updateRouteFinish starts from.
        if(arrowFrequency > 0) arrowFrequency *= 1000; // seconds to milliseconds
        else arrowFrequency = 180*1000;
        if(beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);

            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }

            Cursor cursor = database.query("tPosition",
                    new String[]{"_id", "lat", "lng", "bearing", "speed", "accuracy", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC ");
            int i=0;
            long markTime = 0;
            float distance = 0, lastLat = 0, lastLng = 0, lat, lng, bearing, speed, accuracy;
            long lastTime = 0, posTime;
            while (cursor.moveToNext()) {
                lat = cursor.getFloat(1);
                lng = cursor.getFloat(2);
                bearing = cursor.getFloat(3);
                speed = cursor.getFloat(4) * 3.6f;
                accuracy = cursor.getFloat(5);
                posTime = cursor.getLong(6);
                i++;
                if(i==1) {
                    // The first fix always gets an arrow with distance 0 and becomes the jump-test
                    // reference, but markTime is not set from it.
                    arrows.add(new TrackPoint(lat,lng,bearing,speed,accuracy,posTime,distance));
                    lastLng = lng;
                    lastLat = lat;
                    lastTime = posTime;
                    continue;
                }
                if((((ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng) * 3600) /
                        (posTime - lastTime)) < speedThreshold) || speedThreshold==0){
                    distance += ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng);
                    // markTime starts at 0, so the second accepted fix always gets an arrow; after
                    // that one arrow is placed each time the interval, e.g. 600000 ms, has passed
                    // since the last.
                    if ((posTime - markTime) >= arrowFrequency) {
                        arrows.add(new TrackPoint(lat,lng,bearing,speed,accuracy,posTime,distance));
                        markTime = posTime;
                    }
                    lastLng = lng;
                    lastTime = posTime;
                    lastLat = lat;
                }
            }
            cursor.close();
        }

        Log.d("ChinaDriving", "===Arrows length:" + arrows.size());

        return arrows;
    }

    /**
     * Rebuilds Location objects from every fix in the window, unfiltered. The -9999 sentinel
     * becomes 0 for altitude and speed, while bearing and accuracy are passed on as stored,
     * sentinel included. Empty for a beginTime of 1000 or less.
     */
    public ArrayList<Location> getLocations(long beginTime, long endTime) {
        ArrayList<Location>  locations = new ArrayList<Location>();
        if(beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            while (cursor.moveToNext()) {
                // AMapLocation is used as a plain Location with an empty provider name.
                Location location = new AMapLocation("");
                location.setLatitude(cursor.getDouble(1));
                location.setLongitude(cursor.getDouble(2));
                double alt = cursor.getDouble(3);
                // Anything below -9998 can only be the sentinel written by savePosition.
                if(alt < -9998){
                    alt = 0;
                }
                float speed = cursor.getFloat(4);
                if(speed < -9998){
                    speed = 0;
                }
                location.setAltitude(alt);
                location.setSpeed(speed);
                location.setBearing(cursor.getFloat(5));
                location.setAccuracy(cursor.getFloat(6));
                location.setTime(cursor.getLong(7));
                locations.add(location);
            }

            cursor.close();

        }

        return locations;
    }

    /**
     * Returns Locations carrying only latitude and longitude. After the first fix, one is kept
     * when it has a speed reading of 0 or more, when the threshold is 0, or when the jump test
     * passes, so the jump test decides only for fixes without a speed reading. Empty when the
     * database is closed or beginTime is 1000 or less.
     */
    public ArrayList<Location> getFilteredLocations(long beginTime, long endTime, int speedThreshold) {
        ArrayList<Location>  locations = new ArrayList<Location>();
        if(database != null && database.isOpen() && beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }
            int i=0;
            double lat, lng, lastLat=0, lastLng=0;
            float speed;
            long posTime, lastTime=0;

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            while (cursor.moveToNext()) {
                lat = cursor.getDouble(1);
                lng = cursor.getDouble(2);
                speed = cursor.getFloat(4);
                posTime = cursor.getLong(7);
                Location location = new AMapLocation("");
                location.setLatitude(cursor.getDouble(1));
                location.setLongitude(cursor.getDouble(2));

                i++;
                if(i==1) {
                    locations.add(location);
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                    continue;
                }
                if(speed >= 0
                        || speedThreshold==0
                        || (((ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng) * 3600) /
                        (posTime - lastTime)) < speedThreshold)){
                    locations.add(location);
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                }
            }
            cursor.close();
        }
        return locations;

    }

    /**
     * Keeps every stored field in a LocationBean, sentinels included, and applies the jump test to
     * every fix after the first whatever its speed; a threshold of 0 keeps all fixes.
     */
    public List<LocationBean> getLocationBeans(long beginTime, long endTime, int speedThreshold) {
        List<LocationBean>  locations = new ArrayList<LocationBean>();
        if(database != null && database.isOpen() && beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }
            int i=0;
            double lat, lng, lastLat=0, lastLng=0, alt;
            float speed, bearing, accuracy;
            long posTime, lastTime=0;

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            while (cursor.moveToNext()) {
                lat = cursor.getDouble(1);
                lng = cursor.getDouble(2);
                alt = cursor.getDouble(3);
                speed = cursor.getFloat(4);
                bearing = cursor.getFloat(5);
                accuracy = cursor.getFloat(6);
                posTime = cursor.getLong(7);
                LocationBean location = new LocationBean(lat,lng,alt,speed,bearing,accuracy,posTime);
                i++;
                if(i==1) {
                    locations.add(location);
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                    continue;
                }
                if(speedThreshold==0
                        || (((ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng) * 3600) /
                        (posTime - lastTime)) < speedThreshold)){
                    locations.add(location);
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                }
            }
            cursor.close();
        }
        return locations;

    }
    /**
     * Produces a route's geometry for upload: the fixes passing the SQL speed filter and the jump
     * test, as a JSON array of LatLngBean, then gzip-compressed by GzipUtils. If compression
     * throws, the plain JSON is returned instead, which toPointString recognises by its leading
     * bracket. With no fixes the result is the encoding of an empty array.
     */
    public String getCompressedPoints(long beginTime, long endTime, int speedThreshold){
        ArrayList<LatLngBean> points = new ArrayList<LatLngBean>();

        if(beginTime > 1000L){
            StringBuilder whereClause = new StringBuilder(100);
            whereClause.append(" positionTime>=" + beginTime);
            if(endTime > 1000L) {
                whereClause.append(" and positionTime<=" + endTime);
            }
            if(speedThreshold > 0){
                whereClause.append(" and speed<=" + (speedThreshold/3.6f));
            }

            Cursor cursor = database.query("tPosition",
                    new String[] {"_id", "lat", "lng", "alt", "speed", "bearing", "accuracy", "positionTime"},
                    whereClause.toString(), null, null, null, " positionTime ASC " );
            int i=0;
            double lastLat = 0, lastLng = 0, lat, lng;
            long lastTime = 0, posTime;
            while (cursor.moveToNext()) {
                lat = cursor.getFloat(1);
                lng = cursor.getFloat(2);
                posTime = cursor.getLong(7);
                i++;
                if(i==1) {
                    LatLngBean bean = new LatLngBean(lat,lng);
                    points.add(bean);
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                    continue;
                }
                if(((ChinaDrivingUtils.calculateDistance(lastLat,lastLng, lat, lng) * 3600) /
                        (posTime - lastTime)) < speedThreshold || speedThreshold==0){
                    LatLngBean bean = new LatLngBean(lat,lng);
                    points.add(bean);
                    lastLat = lat;
                    lastLng = lng;
                    lastTime = posTime;
                }
            }
            cursor.close();

            Log.d("ChinaDriving", "end to get Points---");
        }

        String pointsString = JSON.toJSONString(points);
        Log.d("ChinaDriving", "length of locations:"+points.size()+", String length:"+pointsString.length());
        try
        {
            pointsString = GzipUtils.compress(JSON.toJSONString(points));
            Log.d("ChinaDriving", "Zip string length:" + pointsString.length());
        }
        catch (IOException ie)
        {
            Log.e("ChinaDriving", "Zip Exception", ie);
        }
        return pointsString;
    }

    /**
     * The stored points text of one shared route, or empty when no row has that srid.
     */
    public String getShareRoutePoints(long srid){
        String points = "";
        Cursor cursor = database.query("tInAppShareRoute", new String[]{"points"}, " srid=" + srid,
                null, null, null, null);
        if (cursor.moveToNext()) {
            points = cursor.getString(0);
        }
        cursor.close();
        return points;
    }

    /**
     * Returns 1 when the shared route is stored and 0 otherwise, since srid is unique.
     */
    public int updateReviewCount(long srid, int reviews){
        ContentValues values = new ContentValues();
        values.put("reviews", reviews);
        return database.update("tInAppShareRoute", values, " srid=" + srid, null);

    }

    /**
     * Groups the routes of one type by local-time year, month, week or day of beginTime, newest
     * bucket first, with count, total duration, total distance and top speed per bucket. Any other
     * timeType returns an empty list without querying.
     */
    public ArrayList<HashMap<String, Object>> getRouteStatistics(String timeType, int routeType) {
        if(timeType.equals("yearly") || timeType.equals("monthly") || timeType.equals("weekly") || timeType.equals("daily")){
            ArrayList<HashMap<String, Object>> statistics = new ArrayList<HashMap<String, Object>>();

            String timeClause = "";
            switch (timeType) {
                case "yearly":
                    // beginTime is in milliseconds, so it is divided by 1000 to get the seconds
                    // that 'unixepoch' expects before being shifted to local time.
                    timeClause = " strftime('%Y', beginTime/1000,'unixepoch','localtime') as ftime ";
                    break;
                case "monthly":
                    timeClause = " strftime('%Y-%m', beginTime/1000,'unixepoch','localtime') as ftime ";
                    break;
                case "weekly":
                    // %W gives the week of the year from 00 to 53, with week 01 starting on the
                    // first Monday; the key is then rewritten by ChinaDrivingUtils.nextWeekLabel.
                    timeClause = " strftime('%Y-%W', beginTime/1000,'unixepoch','localtime') as ftime ";
                    break;
                case "daily":
                    timeClause = " strftime('%Y-%m-%d', beginTime/1000,'unixepoch','localtime') as ftime ";
                    break;
            }

            // The alias "as ftime" inside the projection is what lets the GROUP BY and ORDER BY
            // arguments name the bucket. Routes still recording are counted too, with their
            // duration and distance at the defaults of 0.
            Cursor cursor = database.query("tRoute", new String[]{timeClause, "count(*)", "sum(duration)",
                            "sum(distance)", "max(maxSpeed)"}, " routeType=" +routeType,
                    null, "ftime", null, " ftime DESC ");
            String timeCell;
            while (cursor.moveToNext()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                timeCell = cursor.getString(0);
                if(timeType.equals("weekly")) timeCell = ChinaDrivingUtils.nextWeekLabel(timeCell);
                // The key is "yearMonth" for every period type, so readers use the same key for
                // years, weeks and days.
                item.put("yearMonth", timeCell);
                item.put("tracks", cursor.getInt(1));
                item.put("duration", cursor.getLong(2));
                item.put("distance", cursor.getFloat(3));
                item.put("maxSpeed", cursor.getFloat(4));
                statistics.add(item);
            }
            cursor.close();
            return statistics;
        }
        return new ArrayList<HashMap<String, Object>>();
    }

    public ArrayList<Integer> getRouteTypesByCount(){
        ArrayList<Integer> routeTypes = new ArrayList<Integer>();
        // One entry per route type present, ordered from most to least used; ties come in no fixed
        // order.
        Cursor cursor = database.query("tRoute", new String[]{"routeType", "count(*) as countNumber"}, null,
                null, "routeType", null, "countNumber DESC");
        while (cursor.moveToNext()) {
            routeTypes.add(cursor.getInt(0));
        }
        cursor.close();
        return routeTypes;
    }

    /**
     * Finished routes only, endTime over 1000, newest start first; limit 0 means no limit. The 19
     * columns map by position into MyRouteBean, so the projection order and the constructor
     * argument order must change together.
     */
    public ArrayList<MyRouteBean> getRecentRoutes(int limit){
        ArrayList<MyRouteBean> routes = new ArrayList<MyRouteBean>();

        long startTime = System.currentTimeMillis();
        Cursor cursor;
        if(limit == 0) {
            cursor = database.query("tRoute",
                    new String[]{"_id", "srid", "routeName", "routeDesc",
                            "routeType", "beginTime", "endTime",
                            "duration", "distance", "averageSpeed",
                            "maxSpeed", "photos", "speedThreshold",
                            "markDistance", "arrowFrequency",
                            "markStop","selected", "color", "width"},
                            " endTime>1000",
                            null, null, null,
                            " beginTime DESC ");
        }else
        {
            cursor = database.query("tRoute",
                    new String[]{"_id", "srid", "routeName", "routeDesc",
                            "routeType", "beginTime", "endTime",
                            "duration", "distance", "averageSpeed",
                            "maxSpeed", "photos", "speedThreshold",
                            "markDistance", "arrowFrequency",
                            "markStop","selected", "color", "width"},
                            " endTime>1000",
                            null, null, null,
                            " beginTime DESC ", String.valueOf(limit));
        }
        MyRouteBean routeBean;
        while (cursor.moveToNext()) {
            routeBean = new MyRouteBean(cursor.getLong(0),cursor.getLong(1),cursor.getString(2),cursor.getString(3),
                    cursor.getInt(4), cursor.getLong(5),cursor.getLong(6), cursor.getLong(7),
                    cursor.getFloat(8), cursor.getFloat(9), cursor.getFloat(10), cursor.getInt(11),
                    cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15),
                    cursor.getInt(16)==1, cursor.getInt(17), cursor.getInt(18));

            routes.add(routeBean);
        }
        cursor.close();

        Log.d("ChinaDriving", "DB: getMyRoutes-loop:" + (System.currentTimeMillis() - startTime) + "ms");
        return routes;
    }

    /**
     * routeFactor 1 keeps routes with photos, 3 keeps one routeType, any other value all finished
     * routes. Unlike getRecentRoutes the limit is always applied, and SQLite reads a limit of 0 as
     * no rows and a negative one as no limit.
     */
    public ArrayList<MyRouteBean> getMyRoutes(int limit, int routeFactor, int routeFactorValue){
        ArrayList<MyRouteBean> routes = new ArrayList<MyRouteBean>();

        String wherePart = " endTime>1000 ";
        switch(routeFactor){
            case 1:
                wherePart = " endTime>1000 and photos>0";
                break;
            case 3:
                wherePart = " endTime>1000 and routeType=" + routeFactorValue;
                break;
        }

        Cursor cursor = database.query("tRoute",
                new String[]{"_id", "srid", "routeName", "routeDesc",
                        "routeType", "beginTime", "endTime",
                        "duration", "distance", "averageSpeed",
                        "maxSpeed", "photos", "speedThreshold",
                        "markDistance", "arrowFrequency",
                        "markStop","selected", "color", "width"},
                wherePart,
                null, null, null,
                " beginTime DESC ", String.valueOf(limit));
        // Timing starts after query returns, but the rows are fetched on the first moveToNext, so
        // the logged time still includes running the query.
        long startTime = System.currentTimeMillis();
        MyRouteBean routeBean;
        while (cursor.moveToNext()) {
            routeBean = new MyRouteBean(cursor.getLong(0),cursor.getLong(1),cursor.getString(2),cursor.getString(3),
                    cursor.getInt(4), cursor.getLong(5),cursor.getLong(6), cursor.getLong(7),
                    cursor.getFloat(8), cursor.getFloat(9), cursor.getFloat(10), cursor.getInt(11),
                    cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15),
                    cursor.getInt(16)==1, cursor.getInt(17), cursor.getInt(18));

            routes.add(routeBean);
        }
        cursor.close();

        Log.d("ChinaDriving", "DB: getMyRoutes-loop:" + (System.currentTimeMillis() - startTime) + "ms");
        return routes;
    }

    /**
     * Routes chosen for the map, newest start first; selected is passed as true because the filter
     * guarantees it, and unfinished routes are included since there is no endTime filter.
     */
    public ArrayList<MyRouteBean> getSelectedRoutes(){
        ArrayList<MyRouteBean> routes = new ArrayList<MyRouteBean>();
        Cursor cursor = database.query("tRoute",
                new String[]{"_id", "srid", "routeName", "routeDesc",
                        "routeType", "beginTime", "endTime",
                        "duration", "distance", "averageSpeed",
                        "maxSpeed", "photos", "speedThreshold",
                        "markDistance", "arrowFrequency",
                        "markStop","selected", "color", "width"},
                "selected > 0",
                null, null, null,
                " beginTime DESC ");
        MyRouteBean routeBean;
        while (cursor.moveToNext()) {
            routeBean = new MyRouteBean(cursor.getLong(0),cursor.getLong(1),cursor.getString(2),cursor.getString(3),
                    cursor.getInt(4), cursor.getLong(5),cursor.getLong(6), cursor.getLong(7),
                    cursor.getFloat(8), cursor.getFloat(9), cursor.getFloat(10), cursor.getInt(11),
                    cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getInt(15),
                    true, cursor.getInt(17), cursor.getInt(18));


            routes.add(routeBean);
        }
        cursor.close();
        return routes;
    }

    /**
     * Writes 1 or 0 and returns the number of rows changed, 0 for an unknown id.
     */
    public int setRouteSelected(long routeId, boolean selected){
        ContentValues values = new ContentValues();
        values.put("selected", selected ? 1:0);
        return database.update("tRoute", values, " _id=" + routeId, null);
    }

    /**
     * Keyed by srid; returns 0 when that shared route is not stored.
     */
    public int setShareRouteSelected(long srid, boolean selected){
        ContentValues values = new ContentValues();
        values.put("selected", selected ? 1:0);
        return database.update("tInAppShareRoute", values, " srid=" + srid, null);
    }

    /**
     * The earliest stored install time, or -1 when the table is empty.
     */
    public long getInstallTime(){
        long installTime = -1;
        Cursor cursor = database.query("tAppInstall", new String[]{"installTime"}, null, null, null, null,
                " installTime ASC ");
        if (cursor.moveToNext()) {
            installTime = cursor.getLong(0);
        }
        Log.d("ChinaDriving", "Install times:" + cursor.getCount());
        cursor.close();
        return installTime;
    }

    /**
     * Writes installTime only when the table holds no row, so the first value recorded survives
     * later calls with other times.
     */
    public void ensureInstallTime(long installTime){
        Cursor cursor = database.query("tAppInstall", new String[]{"count(*)"}, null, null, null, null, null);
        int count = -1;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        if(count < 1) saveAppInstallTime(installTime);
    }

    /**
     * Returns the row id, -1 when the same time is already stored, or -9 on a SQL error.
     */
    public long saveAppInstallTime(long installTime){
        ContentValues values = new ContentValues();
        values.put("installTime", installTime);
        try {
            long result = database.insertWithOnConflict("tAppInstall", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            if(result >= 0) Log.d("ChinaDriving", "install time saved:" + ChinaDrivingUtils.formatTimestamp(installTime, 19));
            return result;
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of saveAppInstallTime", sqle);
            return -9;
        }
    }

    // reads the first stored aid row of the reopened database; the value is not used
    public void readFirstAid(){
        Cursor cursor = database.query("tAid", new String[]{"aid"}, null, null, null, null, null);
        if (cursor.moveToNext()) {
            cursor.getString(0);
        }
        cursor.close();
    }

    /**
     * The oldest stored aid by makeTime, or empty when none has been saved.
     */
    public String getAid(){
        String aid = "";
        Cursor cursor = database.query("tAid", new String[]{"aid"}, null, null, null, null,
                " makeTime ASC ");

        while (cursor.moveToNext()) {
            aid = cursor.getString(0);
            Log.d("ChinaDriving", "Aid from db: " + aid);
            break;
        }
        cursor.close();
        return aid;
    }
    /**
     * Rejects a blank aid with -8 before touching the database, and a null aid throws at trim.
     * tAid has no unique index, so each accepted call adds a row while getAid keeps returning the
     * oldest; a SQL error gives -9.
     */
    public long saveAid(String aid){
        long result = -8;
        if(aid.trim().equals("")) return result;

        ContentValues values = new ContentValues();
        values.put("aid", aid);
        values.put("makeTime", System.currentTimeMillis());

        try {
            result = database.insertWithOnConflict("tAid", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            if(result > -1) Log.d("ChinaDriving", "aid saved:" + aid);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of save aid", sqle);
            result = -9;
        }
        return result;
    }

    /**
     * True when any upload record has exactly this path, matched through a bound argument.
     */
    public boolean isPhotoUploaded(String photoPath){
        boolean result = false;
        Cursor cursor = database.query("tUploadedPhoto", new String[]{"path"}, " path=?",
                new String[]{String.valueOf(photoPath)}, null, null, null);
        if (cursor.moveToNext()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Records an upload with its location, take time and the current time; returns the new row id.
     */
    public long insertUploadedPhoto(String photoPath, double lat, double lng, long takeTime){
        ContentValues values = new ContentValues();
        values.put("path", photoPath);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("takeTime", takeTime);
        values.put("makeTime", System.currentTimeMillis());
        return database.insertWithOnConflict("tUploadedPhoto", "_id", values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * A path never recorded counts as shared: the flag starts at 1 and is replaced only by a
     * stored value, so only a stored 0 gives false.
     */
    public boolean isPhotoShared(String photoPath){
        boolean result = false;
        Cursor cursor = database.query("tLocalPhotoShared", new String[]{"path", "shared"}, "path=?",
                new String[]{String.valueOf(photoPath)}, null, null, null);
        int shared = 1;
        if (cursor.moveToNext()) {
            shared = cursor.getInt(1);
        }
        cursor.close();
        if(shared == 1)
            result = true;
        return result;
    }
    /**
     * CONFLICT_REPLACE deletes the existing row for the path and inserts a new one, so the row
     * gets a new _id and makeTime. Returns the new row id.
     */
    public long saveLocalPhotoShared(String photoPath, boolean share){
        ContentValues values = new ContentValues();
        values.put("path", photoPath);
        values.put("shared", share ? 1 : 0);
        values.put("makeTime", System.currentTimeMillis());
        return database.insertWithOnConflict("tLocalPhotoShared", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the new row id, -1 when the country is already stored, or -9 on a SQL error.
     */
    public long saveCountry(String country){
        ContentValues values = new ContentValues();
        values.put("country", country);
        long result = -9;
        try {
            result = database.insertWithOnConflict("tCountry", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of saveCountry", sqle);
            result = -9;
        }
        return  result;
    }

    /**
     * Sorted ascending; the array is sized from the cursor count, so an empty table gives an empty
     * array.
     */
    public String[] getCountries(){
        Cursor cursor = database.query("tCountry", new String[]{"country"}, null,
                null, null, null, " country ASC ");
        String[] countries = new String[cursor.getCount()];
        int i = 0;

        while (cursor.moveToNext()) {
            countries[i++] = cursor.getString(0);
        }

        cursor.close();
        return countries;
    }
    /**
     * Null is refused with -1, the same value an already stored province returns.
     */
    public long saveProvince(String province){
        if(province == null) return -1;

        ContentValues values = new ContentValues();
        values.put("province", province);
        long result = -9;
        try {
            result = database.insertWithOnConflict("tProvince", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of saveProvince", sqle);
            result = -9;
        }
        return  result;
    }

    /**
     * Rows are sorted by their full stored names and only then shortened by
     * ChinaDrivingUtils.shortProvinceName, so the order is that of the full names.
     */
    public String[] getProvinces(){
        Cursor cursor = database.query("tProvince", new String[]{"province"}, null,
                null, null, null, " province ASC ");
        String[] provinces = new String[cursor.getCount()];
        int i = 0;

        while (cursor.moveToNext()) {
            provinces[i++] = ChinaDrivingUtils.shortProvinceName(cursor.getString(0));
        }

        cursor.close();
        return provinces;
    }


    /**
     * A group created here has both byAid and myAid set to the creator. getGroups with asOwner
     * finds only such groups. An sgid that is already stored makes this a no-op returning -1.
     */
    public long saveGroup(GroupBean groupBean){
        ContentValues values = new ContentValues();
        values.put("groupName",groupBean.getGroupName());
        values.put("groupNo",groupBean.getGroupNo());
        values.put("pwd",groupBean.getPassword());
        values.put("byAid",groupBean.getAid());
        values.put("myAid", groupBean.getAid());
        values.put("myName", groupBean.getMyName());
        values.put("sgid", groupBean.getSgid());
        values.put("makeTime", System.currentTimeMillis());
        try {
            return database.insertWithOnConflict("tGroup", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of savePosition:"+sqle.toString());
            return -9;
        }
    }
    /**
     * Stores a group the user joined: byAid keeps its empty default, so getGroups as owner does
     * not return it for any non-empty aid, while getGroups by member finds it through myAid. A
     * stored sgid makes this a no-op returning -1, and a SQL error gives -9.
     */
    public long saveGroupJoining(GroupBean groupBean){
        ContentValues values = new ContentValues();
        values.put("groupNo",groupBean.getGroupNo());
        values.put("pwd",groupBean.getPassword());
        values.put("myAid", groupBean.getAid());
        values.put("myName", groupBean.getMyName());
        values.put("sgid", groupBean.getSgid());
        values.put("makeTime", System.currentTimeMillis());
        values.put("groupName", groupBean.getGroupName());
        try {
            return database.insertWithOnConflict("tGroup", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of saveGroupJoining:"+sqle.toString());
            return -9;
        }
    }

    /**
     * Owner lookup matches byAid, member lookup myAid. Each GroupBean gets the aid passed in
     * rather than a stored column, and TravelMode.ALL's value; newest first by makeTime.
     */
    public ArrayList<GroupBean> getGroups(String aid, boolean asOwner){
        ArrayList<GroupBean> groups = new ArrayList<GroupBean>();
        String whereClause;
        if(asOwner) whereClause = " byAid=?";
        else whereClause = " myAid=?";

        Cursor cursor = database.query("tGroup", new String[]{"_id", "groupName",
                "groupNo", "pwd", "myName", "makeTime",
                "sgid"},
                whereClause, new String[]{String.valueOf(aid)}, null, null, " makeTime DESC ");

        while (cursor.moveToNext()) {
            groups.add(new GroupBean(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4),aid,cursor.getLong(5),cursor.getLong(6),
                    TravelMode.ALL.getValue()));
        }
        cursor.close();

        return groups;
    }
    /**
     * Removes only the group row; its links in tGroupRouteRelation stay.
     */
    public int deleteGroup(long sgid){
        return database.delete("tGroup", "sgid=" + sgid, null);
    }

    /**
     * This does its inserts one by one with no transaction. The relation row is unique per (sgid,
     * srid) and per (sgid, shareTime). The route row is unique per srid, so a route shared again
     * keeps the first stored copy. The return value reflects only the route insert and is -1 when
     * the route was already stored.
     */
    public long saveGroupRouteInfo(SharedRouteBean shareRouteBean){
        ContentValues values = new ContentValues();
        values.put("sgid",shareRouteBean.getSgid());
        values.put("srid",shareRouteBean.getSrid());
        values.put("deleted",0);
        values.put("shareTime", shareRouteBean.getShareTime());
        try {
            // A relation insert error is only logged; the route, marker and photo inserts below
            // still run.
            database.insertWithOnConflict("tGroupRouteRelation", "_id", values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of saveGroupRouteRelation", sqle);
        }

        ContentValues routeValues = new ContentValues();
        routeValues.put("srid",shareRouteBean.getSrid());
        routeValues.put("imei",shareRouteBean.getAid());
        routeValues.put("nickname", shareRouteBean.getMyName());
        routeValues.put("routeName",shareRouteBean.getRouteName());
        routeValues.put("routeDesc", shareRouteBean.getRouteDesc());
        routeValues.put("routeType",shareRouteBean.getRouteType());
        routeValues.put("beginTime",shareRouteBean.getBeginTime());
        routeValues.put("endTime", shareRouteBean.getEndTime());
        routeValues.put("duration", shareRouteBean.getDuration());
        routeValues.put("distance", shareRouteBean.getDistance());
        routeValues.put("averageSpeed",shareRouteBean.getAverageSpeed());
        routeValues.put("maxSpeed", shareRouteBean.getMaxSpeed());

        routeValues.put("country",shareRouteBean.getCountry());
        routeValues.put("province", shareRouteBean.getProvince());
        routeValues.put("city", shareRouteBean.getCity());

        routeValues.put("photos", shareRouteBean.getPhotos());
        // Incoming points are converted to the comma form before storage, so rows saved here never
        // hold the compressed JSON.
        routeValues.put("points", toPointString(shareRouteBean.getPoints()));

        routeValues.put("stars", shareRouteBean.getStars());
        routeValues.put("reviews", shareRouteBean.getReviews());
        routeValues.put("shares",shareRouteBean.getShares());

        long result;
        try{
            result = database.insertWithOnConflict("tInAppShareRoute", "_id", routeValues,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of saveGroupRouteInfo", sqle);
            result = -9;
        }
        // The markers and photos go where getShareRouteMarkers and getShareRoutePhotos read them;
        // the photos' paths are the sharer's.
        if(shareRouteBean.getMarkerList() != null) {
            for (MarkerBean marker : shareRouteBean.getMarkerList()) {
                ContentValues markerValues = new ContentValues();
                markerValues.put("srid", shareRouteBean.getSrid());
                markerValues.put("lat", marker.getLatitude());
                markerValues.put("lng", marker.getLongitude());
                markerValues.put("markerDesc", marker.getTitle());
                markerValues.put("color", marker.getColor());
                markerValues.put("makeTime", marker.getMakeTime());
                database.insertWithOnConflict("tShareRouteMarker", "_id", markerValues,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        if(shareRouteBean.getPhotoList() != null) {
            for (PhotoBean photo : shareRouteBean.getPhotoList()) {
                ContentValues photoValues = new ContentValues();
                photoValues.put("srid", shareRouteBean.getSrid());
                photoValues.put("path", photo.getPath());
                photoValues.put("lat", photo.getLatitude());
                photoValues.put("lng", photo.getLongitude());
                photoValues.put("orientation", photo.getOrientation());
                photoValues.put("takeTime", photo.getTakeTime());
                // makeTime is the time of saving on this device, not anything taken from the
                // sharer.
                photoValues.put("makeTime", System.currentTimeMillis());
                database.insertWithOnConflict("tShareRoutePhoto", "_id", photoValues,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        return result;
    }

    /**
     * Turns a shared route's pts, the gzip or plain JSON array of LatLngBean that
     * getCompressedPoints gives, into the "lat,lng,lat,lng,..." form that getShareRoutePoints'
     * readers split. Missing or unreadable points give "".
     */
    private static String toPointString(String pts){
        if(pts == null || pts.length() == 0) return "";
        StringBuilder builder = new StringBuilder(pts.length());
        try {
            // A leading bracket marks plain JSON, which getCompressedPoints returns when
            // compression fails; anything else is gunzipped first.
            String json = pts.startsWith("[") ? pts : GzipUtils.decompress(pts);
            for(LatLngBean bean : JSON.parseArray(json, LatLngBean.class)){
                // A comma goes between pairs as well as inside them. Example: two points give
                // "31.2,121.4,31.3,121.5".
                if(builder.length() > 0) builder.append(',');
                builder.append(bean.getLatitude()).append(',').append(bean.getLongitude());
            }
        }catch(IOException ie){
            Log.e("ChinaDriving", "Exception of reading shared route points", ie);
            return "";
        }
        return builder.toString();
    }

    /**
     * Removes every local trace of the shared copy, its photos, markers, reviews, star and group
     * links, then sets the local route's srid back to 0. The deletes are separate statements with
     * no transaction, and only the final update catches SQLException.
     */
    public void setRouteUnshared(long routeId, long srid){
        database.delete("tInAppShareRoute", "srid=" + srid, null);
        database.delete("tShareRoutePhoto", "srid=" + srid, null);
        database.delete("tShareRouteMarker", "srid=" + srid, null);
        database.delete("tShareRouteReview", "srid=" + srid, null);
        database.delete("tShareRouteMyStar", "srid=" + srid, null);
        database.delete("tGroupRouteRelation", "srid=" + srid, null);
        ContentValues values = new ContentValues();
        values.put("srid", 0L);
        try {
            database.update("tRoute", values, "_id=" + routeId, null);
        }catch(SQLException sqle){
            Log.e("ChinaDriving", "Exception of setRouteUnshared", sqle);
        }
    }

    /**
     * Keeps the star row and the shared route's stars count in step: the count is written only
     * when the star row actually changed. Starring twice returns early at the ignored insert, and
     * unstarring a route without a star returns at the zero-row delete.
     */
    public void setRouteStar(long srid, boolean starred, int stars){
        ContentValues values;
        if(starred){
            values = new ContentValues();
            values.put("srid", srid);
            values.put("makeTime", System.currentTimeMillis());
            // insertWithOnConflict returns -1 for an ignored duplicate, so a result of 0 or less
            // means the route was already starred.
            if(database.insertWithOnConflict("tShareRouteMyStar", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE) <= 0) return;
            Log.d("ChinaDriving", "add star success:" + srid);
            // The values already hold srid, which is rewritten with the same number; makeTime is
            // removed because tInAppShareRoute has no such column.
            values.put("stars", stars);
            values.remove("makeTime");
        }else{
            if(database.delete("tShareRouteMyStar", "srid=" + srid, null) <= 0) return;
            Log.d("ChinaDriving", "delete star success:" + srid);
            values = new ContentValues();
            values.put("stars", stars);
        }
        database.update("tInAppShareRoute", values, " srid=" + srid, null);
    }

    /**
     * Every starred srid in no particular order.
     */
    public ArrayList<Long> getStarredSrids(){
        ArrayList<Long> srids = new ArrayList<Long>();
        Cursor cursor = database.query("tShareRouteMyStar", new String[]{"srid"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            srids.add(cursor.getLong(0));
        }
        cursor.close();
        return srids;
    }

    /**
     * Soft delete: the link stays with deleted 1, which getGroupRoutes and getGlobalRoutes filter
     * out, and it still blocks inserting the same pair again.
     */
    public int markGroupRouteDeleted(long sgid, long srid){
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        return database.update("tGroupRouteRelation", values,
                "sgid=" + sgid + " and srid=" + srid, null);
    }

    /**
     * Joins shared routes with their group links for one group, newest share first, at most
     * maxItem rows. The 24 columns map by position into SharedRouteBean, and null nickname, name
     * and description become empty strings.
     */
    public ArrayList<SharedRouteBean> getGroupRoutes(int maxItem, long sgid){
        ArrayList<SharedRouteBean> sharedRoutes = new ArrayList<SharedRouteBean>();
        String selectClause = "select gpr.sgid, gpr.srid, imei, nickname, routeName, routeDesc, routeType, " +
            " beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " +
            " photos, stars, reviews, shares, gpr.shareTime, country, province, city, " +
            " selected, color, width " +
            " from tInAppShareRoute as route inner join tGroupRouteRelation as gpr on route.srid = gpr.srid";
        // gpr.deleted = 0 hides links removed with markGroupRouteDeleted; sgid and maxItem are
        // numbers joined into the SQL text.
        String whereClause = " where gpr.sgid=" + sgid + " and gpr.deleted = 0 ";
        String orderClause = " order by gpr.shareTime DESC";
        String limitClause = " limit "+maxItem;



        Cursor cursor = database.rawQuery(selectClause+whereClause+orderClause+limitClause, null);

        String nickName, routeName, routeDesc;
        while (cursor.moveToNext()) {
            nickName = cursor.getString(3);
            routeName = cursor.getString(4);
            routeDesc = cursor.getString(5);
            if(nickName == null) nickName = "";
            if(routeName == null) routeName = "";
            if(routeDesc == null) routeDesc = "";
            SharedRouteBean bean = (new SharedRouteBean(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                    nickName,
                    routeName, routeDesc, cursor.getInt(6), cursor.getLong(7), cursor.getLong(8),
                    cursor.getLong(9), cursor.getFloat(10), cursor.getFloat(11), cursor.getFloat(12),
                    cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16),
                    cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20),
                    cursor.getInt(21) == 1, cursor.getInt(22), cursor.getInt(23)));


            sharedRoutes.add(bean);
        }
        cursor.close();
        return sharedRoutes;
    }

    /**
     * Selected shared routes with their group links, newest share first, no limit. A route linked
     * to several groups appears once per link, each time with that link's sgid and shareTime.
     */
    public ArrayList<SharedRouteBean> getSelectedSharedRoutes() {
        ArrayList<SharedRouteBean> sharedRoutes = new ArrayList<SharedRouteBean>();
        String selectClause = "select gpr.sgid, gpr.srid, imei, nickname, routeName, routeDesc, routeType, " +
                " beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " +
                " photos, stars, reviews, shares, gpr.shareTime, country, province, city, " +
                " selected, color, width " +
                " from tInAppShareRoute as route inner join tGroupRouteRelation as gpr on route.srid = gpr.srid";
        String whereClause = " where route.selected > 0 " +
                " order by gpr.shareTime DESC ";

        Cursor cursor = database.rawQuery(selectClause + whereClause, null);

        String nickName, routeName, routeDesc;
        while (cursor.moveToNext()) {
            nickName = cursor.getString(3);
            routeName = cursor.getString(4);
            routeDesc = cursor.getString(5);
            if (nickName == null) nickName = "";
            if (routeName == null) routeName = "";
            if (routeDesc == null) routeDesc = "";
            SharedRouteBean bean = (new SharedRouteBean(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                    nickName,
                    routeName, routeDesc, cursor.getInt(6), cursor.getLong(7), cursor.getLong(8),
                    cursor.getLong(9), cursor.getFloat(10), cursor.getFloat(11), cursor.getFloat(12),
                    cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16),
                    cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20),
                    cursor.getInt(21) == 1, cursor.getInt(22), cursor.getInt(23)));


            sharedRoutes.add(bean);
        }
        cursor.close();
        return sharedRoutes;
    }

    /**
     * Undeleted routes linked under group id 0, newest share first, at most maxItem. routeFactor 1
     * keeps routes with photos, 2 matches routeFactorValue as a province prefix or an exact
     * country, 3 keeps one routeType, and any other value adds no filter.
     */
    public ArrayList<SharedRouteBean> getGlobalRoutes(int maxItem, int routeFactor, int routeFactorInt, String routeFactorValue){
        ArrayList<SharedRouteBean> sharedRoutes = new ArrayList<SharedRouteBean>();

        String selectClause = "select gpr.sgid, route.srid, imei,  nickname, routeName, routeDesc, routeType, " +
                " beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " +
                " photos, stars, reviews, shares, gpr.shareTime, country, province, city, " +
                " selected, color, width " +
                " from tInAppShareRoute as route " +
                "inner join tGroupRouteRelation " +
                "as gpr on route.srid = gpr.srid";

        String whereClause = " where gpr.sgid = 0 and gpr.deleted = 0";
        String[] selectionArgs = null;

        switch(routeFactor){
            case 1:
                whereClause += " and route.photos > 0";
                break;
            case 2:
                whereClause += " and (route.province like ? or route.country=?) ";
                // Both values are bound rather than joined into the text. Example: "Gu" matches
                // provinces starting with "Gu" and a country equal to "Gu".
                selectionArgs = new String[]{routeFactorValue + "%", String.valueOf(routeFactorValue)};
                break;
            case 3:
                whereClause += " and route.routeType=" + routeFactorInt;
                break;
        }
        String orderClause = " order by gpr.shareTime DESC";
        String limitClause = " limit "+maxItem;

        long startTime = System.currentTimeMillis();
        // selectionArgs stays null unless case 2 added the two placeholders.
        Cursor cursor = database.rawQuery(selectClause + whereClause+orderClause+limitClause, selectionArgs);
        long endTime = System.currentTimeMillis();
        Log.d("ChinaDriving", "getGlobalRoutes-1:" + (endTime - startTime) + "ms");

        String nickName, routeName, routeDesc;
        while (cursor.moveToNext()) {
            nickName = cursor.getString(3);
            routeName = cursor.getString(4);
            routeDesc = cursor.getString(5);
            if(nickName == null) nickName = "";
            if(routeName == null) routeName = "";
            if(routeDesc == null) routeDesc = "";
            SharedRouteBean bean = (new SharedRouteBean(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                    nickName,
                    routeName, routeDesc, cursor.getInt(6), cursor.getLong(7), cursor.getLong(8),
                    cursor.getLong(9), cursor.getFloat(10), cursor.getFloat(11), cursor.getFloat(12),
                    cursor.getInt(13), cursor.getInt(14), cursor.getInt(15), cursor.getInt(16),
                    cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20),
                    cursor.getInt(21) == 1, cursor.getInt(22), cursor.getInt(23)));


            sharedRoutes.add(bean);
        }
        cursor.close();

        Log.d("ChinaDriving", "getGlobalRoutes-2:" + (System.currentTimeMillis() - endTime) + "ms");
        return sharedRoutes;
    }

    /**
     * The latest shareTime linked to the group, deleted links included; 0 when the group has none.
     */
    public long getLastShareTime(long sgid){
        long lastShareTime = 0;

        Cursor cursor = database.query("tGroupRouteRelation", new String[]{
                        "shareTime"}, " sgid=" + sgid,
                null, null, null, " shareTime DESC ");
        if (cursor.moveToNext()) {
            lastShareTime = cursor.getLong(0);
        }
        cursor.close();

        return lastShareTime;
    }

    /**
     * tShareRouteReview has no unique index, so CONFLICT_IGNORE never skips here and each call
     * adds a row; returns the new row id.
     */
    public long saveReview(long srid, String imei, String nickName, String review, long makeTime){
        ContentValues values = new ContentValues();
        values.put("srid", srid);
        values.put("imei", imei);
        values.put("nickname", nickName);
        values.put("review", review);
        values.put("makeTime", makeTime);
        return database.insertWithOnConflict("tShareRouteReview", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Reviews of one shared route, oldest first.
     */
    public ArrayList<ReviewBean> getRouteReviews(long srid){
        ArrayList<ReviewBean> reviewBeans = new ArrayList<ReviewBean>();

        Cursor cursor = database.query("tShareRouteReview", new String[]{"srid",
                        "imei", "nickname",
                        "review", "makeTime"
                }, "srid=" + srid, null, null, null,
                " makeTime ASC");

        while (cursor.moveToNext()) {
            reviewBeans.add(new ReviewBean(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getLong(4)));
        }
        cursor.close();
        return reviewBeans;
    }

    /**
     * Photos stored with a shared route, in ascending take time; orientation is stored by
     * saveGroupRouteInfo but not read back here.
     */
    public ArrayList<PhotoBean> getShareRoutePhotos(long srid){
        ArrayList<PhotoBean> photoBeans = new ArrayList<PhotoBean>();

        Cursor cursor = database.query("tShareRoutePhoto", new String[]{"_id", "lat", "lng", "path", "takeTime"},
                "srid=" + srid, null, null, null, " takeTime ASC");

        while (cursor.moveToNext()) {
            photoBeans.add(new PhotoBean(cursor.getLong(0), 0, cursor.getDouble(1), cursor.getDouble(2),
                    cursor.getString(3), cursor.getLong(4)));
        }
        cursor.close();
        return photoBeans;
    }

}

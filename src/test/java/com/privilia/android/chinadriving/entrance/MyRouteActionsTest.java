/*
 * Checks the my-routes tab of RouteListActivity on one route, which setUp writes into
 * RouteDatabase with five positions a minute apart. A long press is answered by handing the list a
 * result code and intent, as LongPressRouteListActivity would. The effect of each code is then
 * checked: edit (4), arrow frequency (9), export (8), chart (6), share (5), follow (12) and delete
 * (3). Effects on the server are read over HTTP through http(). Camera photos come from FakeMedia,
 * registered under the media authority. All tests share the database opened in setUp and closed in
 * tearDown.
 */
package com.privilia.android.chinadriving.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.PhotoActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePhotoActivity2;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.SpeedAltitudeChartActivity;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import replacement.server.ReplacementServer;

/** The my-routes tab of RouteListActivity: a route's row, its long-press results and its photos. */
@RunWith(RobolectricTestRunner.class)
public class MyRouteActionsTest {
    /**
     * Prefix of every intent extra name the screens use.
     */
    private static final String X = "com.privilia.android.chinadriving.";
    /**
     * An hour before the class loads; the route lasts 240 s, so the last of its five positions,
     * one minute apart, falls exactly on END.
     */
    private static final long BEGIN = System.currentTimeMillis() - 3600_000L;
    private static final long END = BEGIN + 240_000L;
    private RouteDatabase db;
    private long lid;

    /** MediaStore's images in a table: the camera photos the route screens ask for. */
    public static class FakeMedia extends ContentProvider {
        /**
         * create(null) opens an in-memory database that lives as long as the provider.
         */
        private final SQLiteDatabase images = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // The columns the photo screens query; the defaults mean an inserted row needs only
            // datetaken and _data.
            images.execSQL("create table images (_id integer primary key, datetaken integer, _data text,"
                    + " orientation integer default 0, bucket_display_name text default 'Camera')");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The uri is ignored, so every query reads the one table.
            return images.query("images", p, s, a, null, null, o);
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            // Returns the uri with the new row id appended.
            return Uri.withAppendedPath(u, String.valueOf(images.insert("images", null, v)));
        }
        @Override public int delete(Uri u, String s, String[] a) {
            return images.delete("images", s, a);
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
        @Override public String getType(Uri u) {
            return null;
        }
        @Override public void shutdown() {
            images.close();
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that exports to external storage can go ahead.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = new RouteDatabase(app);
        db.open();
        // Clears routes, positions and markers, so the route below is the only one.
        for (String table : new String[] {"tRoute", "tPosition", "tMarker"}) {
            db.execSql("DELETE FROM " + table);
        }
        lid = db.saveRouteStart("Lake loop");
        for (int i = 0; i < 5; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(31.20 + i * 0.001);
            fix.setLongitude(121.40);
            fix.setAltitude(10 + i);
            fix.setSpeed(5f);
            fix.setTime(BEGIN + i * 60_000L);
            db.savePosition(fix);
        }
        // Type 1104 selects the row icon checked later, and the span BEGIN to END covers all five
        // positions.
        db.updateRouteInfo(lid, "Lake loop", "west shore", 1104, BEGIN, END, 0, 400f, 18f, 6f);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private RouteListActivity openList() {
        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        // Lets the list load its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(MyRouteListFragment fragment) {
        ListView list = fragment.getListView();
        // Builds the first row fresh from the adapter, so it reflects the current data.
        return fragment.adapter.getView(0, null, list);
    }

    /** Opens the long-press dialog from the row's overflow and answers it with resultCode. */
    private void answerLongPress(RouteListActivity activity, int resultCode, Intent data) {
        // The overflow icon starts the long-press dialog for a result; its answer is then given
        // directly, without building the dialog.
        row(activity.myRouteFragment).findViewById(R.id.ivOverflow).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog receives the name of MyApplication.currentRoute.
        assertEquals(MyApplication.currentRoute.getRouteName(), started.intent.getStringExtra(X + "intentExtraName_routeName"));
        // Delivers resultCode and data to the list as the closing dialog would.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String http(String path, String body) throws Exception {
        // The address actually requested is whatever RouteUploader.server makes of the full URL.
        HttpURLConnection c = (HttpURLConnection) new URL(RouteUploader.server("https://h" + path)).openConnection();
        if (body != null) {
            // Writing a body turns the request into a POST; without one it stays a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter reads the whole body as one token, and only the msg field of the
            // JSON answer is returned.
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("msg");
        }
    }

    @Test
    public void longPressResultsEditExportChartShareFollowAndDelete() throws Exception {
        ReplacementServer.start();
        // The server's msg for a new shared route is its srid. Linking it to the local route lets
        // edits and shares reach the shared copy.
        long srid = Long.parseLong(http("/cr/jspp/uploadRouteToShare.jsp", "{\"rnm\":\"Lake loop\"}"));
        db.updateRouteSrid(lid, srid);
        RouteListActivity activity = openList();
        // The floating button opens the recording screen, MainActivity4.
        activity.myRouteFragment.getView().findViewById(R.id.fab1).performClick();
        assertEquals(MainActivity4.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        View row = row(activity.myRouteFragment);
        assertEquals("Lake loop", ((TextView) row.findViewById(R.id.tvRouteName)).getText().toString());
        assertEquals(R.drawable.ic_route_type_1104,
                shadowOf(((ImageView) row.findViewById(R.id.ivRouteType)).getDrawable()).getCreatedFromResId());

        // 4: edit, statistics recomputed from the positions, the shared copy renamed on the server
        Intent edit = new Intent().putExtra(X + "intentExtraName_routeName", "Lake path")
                .putExtra(X + "intentExtraName_routeDesc", "east").putExtra(X + "intentExtraName_routeType1", 1102)
                .putExtra(X + "intentExtraName_routeBegin", BEGIN).putExtra(X + "intentExtraName_routeEnd", END)
                .putExtra(X + "intentExtraName_routeColor", 0xff00ff00).putExtra(X + "intentExtraName_routeWidth", 12)
                .putExtra(X + "intentExtraName_setAsDefault", true);
        // Because setAsDefault is set, the chosen colour and width also become the default route
        // line colour and width.
        answerLongPress(activity, 4, edit);
        assertEquals(0xff00ff00, ChinaDrivingUtils.getRouteLineColor(activity));
        assertEquals(12, ChinaDrivingUtils.getRouteLineWidth(activity));
        MyRouteBean stored = db.getRecentRoutes(1).get(0);
        assertEquals("Lake path", stored.getRouteName());
        assertEquals(1102, stored.getRouteType());
        assertEquals(0xff00ff00, stored.getColor());
        // The distance is recomputed from the stored positions, using the route's span and its
        // speed threshold.
        assertEquals(db.getDistanceAndMaxSpeed(BEGIN, END, stored.getSpeedThreshold())[0], stored.getDistance(), 0.01);
        String detail = "";
        // The rename reaches the server in the background, so it is polled every 20 ms for up to
        // 750 rounds, about 15 s.
        for (int i = 0; i < 750 && !detail.contains("Lake path"); i++) {
            Thread.sleep(20);
            detail = http("/cr/jspp/getSharedRouteDetail.jsp?ri=" + srid, null);
        }
        assertTrue(detail, detail.contains("Lake path"));

        // 9: the dialog shows the stored 180 s; the chosen frequency is stored and the speed threshold kept
        row(activity.myRouteFragment).findViewById(R.id.ivOverflow).performClick();
        IntentForResult adjust = shadowOf(activity).getNextStartedActivityForResult();
        LongPressRouteListActivity arrows = Robolectric.buildActivity(LongPressRouteListActivity.class, adjust.intent).setup().get();
        arrows.findViewById(R.id.llAdjust).performClick();
        android.widget.Spinner frequency = arrows.findViewById(R.id.spArrowFrequency);
        assertEquals("Every 3 minutes", frequency.getSelectedItem());
        frequency.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        arrows.findViewById(R.id.btnConfirm).performClick();
        // The dialog's own result intent is passed on with code 9.
        shadowOf(activity).receiveResult(adjust.intent, 9, shadowOf(arrows).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        stored = db.getRecentRoutes(1).get(0);
        assertEquals(120, stored.getMarkDuration()); // "Every 2 minutes", in seconds as getArrows reads it
        assertEquals(MyApplication.currentRoute.getSpeedThreshold(), stored.getSpeedThreshold());

        // 8: CSV to the phone, with the progress overlay that a tap dismisses when done
        answerLongPress(activity, 8, new Intent().putExtra(X + "exportType", "CSV").putExtra(X + "exportTo", "PHONE"));
        // Exactly one CSV file lands in export/ under the external files directory.
        String[] files = new File(activity.getExternalFilesDir(null), "export").list();
        assertTrue(files != null && files.length == 1 && files[0].endsWith(".csv"));
        View progress = activity.findViewById(R.id.flProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The overlay stays up after the export, and only a tap hides it.
        progress.performClick();
        assertEquals(View.GONE, progress.getVisibility());
        // with a file where the export folder goes, CSV writes nothing and shows no progress, and the
        // GPX export's message can be tapped away as well
        File exportDir = new File(activity.getExternalFilesDir(null), "export");
        // Replaces the folder with a plain file of the same name, so the folder cannot be created.
        assertTrue(new File(exportDir, files[0]).delete() && exportDir.delete() && exportDir.createNewFile());
        answerLongPress(activity, 8, new Intent().putExtra(X + "exportType", "CSV").putExtra(X + "exportTo", "PHONE"));
        assertEquals(View.GONE, progress.getVisibility());
        answerLongPress(activity, 8, new Intent().putExtra(X + "exportType", "GPX").putExtra(X + "exportTo", "PHONE"));
        progress.performClick();
        assertEquals(View.GONE, progress.getVisibility());
        // Removes that plain file again.
        exportDir.delete();

        // 6: the speed and altitude chart of the route's time span; in pace units a stopped fix
        // has no pace, and the axis is scaled to the 5 m/s fixes' 3.33 min/km
        db.execSql("UPDATE tPosition SET speed = 0 WHERE positionTime = " + BEGIN);
        ChinaDrivingUtils.saveDefaultStringPref(activity, "pref_speed_unit", "2");
        answerLongPress(activity, 6, null);
        Intent chart = shadowOf(activity).getNextStartedActivity();
        SpeedAltitudeChartActivity chartScreen = Robolectric.buildActivity(SpeedAltitudeChartActivity.class, chart).setup().get();
        assertFalse(chartScreen.isFinishing());
        assertTrue(((TextView) chartScreen.findViewById(R.id.tvChartTitle)).getText().toString().startsWith("Lake path ("));
        LineChart speeds = chartScreen.findViewById(R.id.mChart);
        // 5 m/s is 18 km/h, a pace of 60 / 18 ≈ 3.33 min/km. The axis top is 1.9 times that, about
        // 6.33, and the stopped fix does not change it.
        assertEquals(60 / 18f * 1.9f, speeds.getAxisLeft().getAxisMaxValue(), 0.01f);

        // 5: sharing gets the route's srid
        answerLongPress(activity, 5, null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteShareActivity.class.getName(), share.getComponent().getClassName());
        // The srid linked at the start travels as the routeSrid extra.
        assertEquals(srid, share.getLongExtra(X + "routeSrid", 0));

        // 12: the dialog's follow row answers 12, which follows the route on MainActivity4
        row(activity.myRouteFragment).findViewById(R.id.ivOverflow).performClick();
        IntentForResult longPress = shadowOf(activity).getNextStartedActivityForResult();
        LongPressRouteListActivity dialog = Robolectric.buildActivity(LongPressRouteListActivity.class, longPress.intent).setup().get();
        dialog.findViewById(R.id.llFollow).performClick();
        assertEquals(12, shadowOf(dialog).getResultCode());
        shadowOf(activity).receiveResult(longPress.intent, 12, null);
        Intent follow = shadowOf(activity).getNextStartedActivity();
        MainActivity4 map = Robolectric.buildActivity(MainActivity4.class, follow).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.amap.api.maps.AMap aMap = ((com.amap.api.maps.TextureMapView) map.findViewById(R.id.mapView)).getMap();
        assertEquals(1, aMap.getPolylines().size());
        // The map shows one polyline through all five positions of the route.
        assertEquals(5, aMap.getPolylines().get(0).getPoints().size());

        // 3: delete
        answerLongPress(activity, 3, null);
        // Nothing is left, even with getRecentRoutes(0).
        assertEquals(0, db.getRecentRoutes(0).size());
        // The snackbar names the route by its edited name.
        assertEquals("Route deleted. Lake path", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aRouteWithoutATimeSpanIsSavedFromTheEditDialog() {
        // Begin equals end, so the route has no time span.
        db.updateRouteInfo(lid, "Lake loop", "west shore", 1104, BEGIN, BEGIN, 0, 400f, 18f, 6f);
        RouteListActivity activity = openList();
        row(activity.myRouteFragment).findViewById(R.id.ivOverflow).performClick();
        IntentForResult longPress = shadowOf(activity).getNextStartedActivityForResult();
        LongPressRouteListActivity dialog = Robolectric.buildActivity(LongPressRouteListActivity.class, longPress.intent).setup().get();
        dialog.findViewById(R.id.llEdit).performClick();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Confirm still answers 4, so the edit is passed back to be saved.
        assertEquals(4, shadowOf(dialog).getResultCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowTapShowsTheRoutesPhotosAndADeletedPhotoReloadsTheList() {
        // Registered under the media authority, so MediaStore queries reach FakeMedia.
        ContentProvider media = Robolectric.setupContentProvider(FakeMedia.class, "media");
        Uri images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Two photos fall between BEGIN and END, and one is taken a second after END.
        for (long taken : new long[] {BEGIN + 1000, BEGIN + 2000, END + 1000}) {
            ContentValues photo = new ContentValues();
            photo.put("datetaken", taken);
            photo.put("_data", "/sdcard/DCIM/Camera/" + taken + ".jpg");
            media.insert(images, photo);
        }
        RouteListActivity activity = openList();
        ListView list = activity.myRouteFragment.getListView();
        // at 320 dp the distance and the photo count each read on one line
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.tvDistanceInfo)).getLineCount());
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.tvPhotoHint)).getLineCount());
        // A tap on the row opens the route's photos for a result.
        list.performItemClick(row(activity.myRouteFragment), 0, 0);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoutePhotoActivity2.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<RoutePhotoActivity2> photos = Robolectric.buildActivity(RoutePhotoActivity2.class, started.intent).setup();
        GridView grid = photos.get().findViewById(R.id.gvPhotos);
        // Only the two photos taken within the route's span appear.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent photoIntent = shadowOf(photos.get()).getNextStartedActivity();
        // photoParams carry the route's begin and end and the tapped position.
        long[] params = photoIntent.getLongArrayExtra(X + "photoParams");
        assertEquals(BEGIN, params[0]);
        assertEquals(END, params[1]);
        assertEquals(1, params[2]);

        ActivityController<PhotoActivity> photoScreen = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup();
        PhotoActivity photo = photoScreen.get();
        // Position 1 is the photo taken at BEGIN + 2000.
        assertEquals(com.privilia.android.chinadriving.ChinaDrivingUtils.formatTimestamp(BEGIN + 2000, 16),
                ((TextView) photo.findViewById(R.id.tvPhotoTime)).getText().toString());
        photo.findViewById(R.id.ivDelete).performClick();
        // button1 is the dialog's positive button, which confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // back on the screen, the remaining photo stays shown
        photoScreen.pause().resume();
        // After the pause and resume, the other photo, taken at BEGIN + 1000, is shown.
        assertEquals(ChinaDrivingUtils.formatTimestamp(BEGIN + 1000, 16),
                ((TextView) photo.findViewById(R.id.tvPhotoTime)).getText().toString());
        photos.pause().resume();
        // The grid reloads on resume and shows one photo, and result code 11 reports the change to
        // the list.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(11, shadowOf(photos.get()).getResultCode());

        // Code 11 makes the list recount the route's photos, store the count in the database and
        // show it in the row.
        shadowOf(activity).receiveResult(started.intent, 11, null);
        assertEquals(1, db.getRecentRoutes(1).get(0).getPhotos());
        assertEquals("1", ((TextView) row(activity.myRouteFragment).findViewById(R.id.tvPhotoInfo)).getText().toString());

        // a time window without photos shows none, and nothing to delete
        Intent empty = new Intent().putExtra(X + "photoParams", new long[] {END + 5000, END + 9000, 0});
        PhotoActivity none = Robolectric.buildActivity(PhotoActivity.class, empty).setup().get();
        // Deleting with no photo shown does nothing and must not throw.
        none.findViewById(R.id.ivDelete).performClick();
        assertNotNull(none.findViewById(R.id.tvPhotoTime));
        assertEquals(0, ((android.widget.LinearLayout) none.findViewById(R.id.llGallery)).getChildCount());
        // Closes the in-memory table.
        media.shutdown();
    }
}

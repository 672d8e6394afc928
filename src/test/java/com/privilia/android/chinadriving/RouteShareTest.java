/*
 * Exercises route sharing end to end. RouteUploader talks to ReplacementServer, which is started
 * before each test, and reports each answer as a Message to a main-looper handler that queues
 * copies in replies. reply() takes those off in order and checks their what code. Photos are real
 * JPEG files indexed in MediaProvider, an in-memory SQLite table registered under the media store
 * authority. RouteShareActivity and SelectPhotosActivity are built by Robolectric and clicked
 * through, while waitFor idles the main looper until background uploads finish.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.LatLngBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.coord.GzipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import replacement.server.ReplacementServer;

/** Sharing a recorded route: its photos chosen, uploaded, shared with a group, everyone or as a link. */
@RunWith(RobolectricTestRunner.class)
public class RouteShareTest {
    /**
     * The intent extra that tells the share screen which uploaded route it shows; 0 is passed for
     * a route with no server id yet.
     */
    private static final String SRID = "com.privilia.android.chinadriving.routeSrid";
    /**
     * Filled on the main looper by the uploader's handler and emptied by reply(), oldest first.
     */
    private final List<Message> replies = new ArrayList<>();
    private Context context;
    private RouteDatabase db;
    private RouteUploader uploader;
    private String aid;

    /** The media store as the app queries it: an images table the selections run against. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase images;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) keeps no file, so each provider instance starts with an
            // empty table.
            images = SQLiteDatabase.create(null);
            images.execSQL("create table images (_id integer primary key, datetaken integer, _data text,"
                    + " orientation integer, bucket_display_name text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Selection, arguments and order go straight to SQLite, so the app's filters on date
            // taken and folder run as written.
            return images.query("images", columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given uri, the form in which the media store
            // reports an insert.
            return ContentUris.withAppendedId(uri, images.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Started before the uploader is made, so its requests have a server to answer them.
        ReplacementServer.start();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        db = new RouteDatabase(context);
        db.open();
        for (String table : new String[]{"tRoute", "tPosition", "tMarker", "tGroup", "tLocalPhotoShared",
                "tUploadedPhoto", "tInAppShareRoute", "tGroupRouteRelation"}) {
            db.execSql("DELETE FROM " + table);
        }
        // The app channel is used as the owner of the new group. The nickname preference is
        // blanked so nothing carries over from an earlier test.
        aid = ChinaDrivingUtils.getAppChannel(context);
        ChinaDrivingUtils.saveDefaultStringPref(context, "pref_nickname_by_aid", "");
        uploader = new RouteUploader(context);
        uploader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the message once handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 10 ms, about 15 s. Each round idles the main looper so handler
        // messages and UI updates posted by background work get to run.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check turns a timeout into a test failure.
        assertTrue(done.getAsBoolean());
    }

    private ResponseBean reply(int what) throws InterruptedException {
        waitFor(() -> !replies.isEmpty());
        // Messages are taken in arrival order, so calls must be awaited in the order they were
        // made.
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        return (ResponseBean) msg.obj;
    }

    private void fix(double lat, double lng, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(7f);
        location.setTime(time);
        db.savePosition(location);
    }

    /** A real JPEG in the camera folder, entered in the media store. */
    private String photo(String name, long takeTime) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        // A 64 × 48 image written as a real JPEG, so that reading and compressing it work.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, takeTime);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        // The row carries date taken, path, orientation and folder, the columns the app's queries
        // use.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordedRouteWithTwoChosenPhotosIsUploadedSharedToAGroupAndDownloaded() throws Exception {
        long t0 = System.currentTimeMillis();
        long routeId = db.saveRouteStart("Lake loop");
        // Three fixes 20 s apart within the route's minute. The photos below fall at t0+11000 and
        // t0+31000 between fixes and at t0+51000 after the last, all before the route ends at
        // t0+60000.
        fix(31.200, 121.400, t0 + 1000);
        fix(31.201, 121.401, t0 + 21000);
        fix(31.202, 121.402, t0 + 41000);
        db.updateRouteFinish(routeId, "Lake loop", "", 1101, 60000L, 300f, 20f, 30f, "", t0 + 60000, 0);
        String first = photo("IMG_1.jpg", t0 + 11000);
        String second = photo("IMG_2.jpg", t0 + 31000);
        String third = photo("IMG_3.jpg", t0 + 51000);
        // nanoTime makes the second field differ on every run. The reply with what 74 carries the
        // new group's server id as its message.
        uploader.uploadNewGroup(new GroupBean("Hikers", "share" + System.nanoTime(), "4321", "Ann", aid, 0L, 0L, 0));
        long sgid = Long.parseLong(reply(74).getMessage());
        // The group is saved locally with that server id, so the group share below has a local
        // group to send to.
        db.saveGroup(new GroupBean("Hikers", "", "4321", "Ann", aid, 0L, sgid, 0));
        MyApplication.currentRoute = db.getMyRoutes(10, 0, 0).get(0);

        // SRID 0 means the route has no server id yet; the screen counts the photos taken during
        // the route and shows all three.
        RouteShareActivity share = Robolectric.buildActivity(RouteShareActivity.class,
                new Intent().putExtra(SRID, 0L)).setup().get();
        assertEquals("3", text(share, R.id.tvPhotoSharedNumber));
        // "No photos", then the first two are chosen
        share.findViewById(R.id.rbNonePhotos).performClick();
        assertEquals("0", text(share, R.id.tvPhotoSharedNumber));
        share.findViewById(R.id.btnSelectPhotos).performClick();
        ShadowActivity.IntentForResult select = shadowOf(share).getNextStartedActivityForResult();
        // The photo picker is started with request code 194.
        assertEquals(194, select.requestCode);
        SelectPhotosActivity photos = Robolectric.buildActivity(SelectPhotosActivity.class, select.intent)
                .setup().get();
        ListView list = photos.findViewById(R.id.lvPhotos);
        assertEquals(3, list.getCount());
        // Ticking the shared box on the first two rows records the choice as it is made.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cbShared).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.cbShared).performClick();
        photos.finish();
        // The result is cancelled and carries no data, yet the count reads 2, so the choice
        // reaches the share screen through what the picker stored, not through the result.
        shadowOf(share).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
        assertEquals("2", text(share, R.id.tvPhotoSharedNumber));

        ((TextView) share.findViewById(R.id.tetMyName)).setText("Ann");
        share.findViewById(R.id.btnUpload).performClick();
        assertFalse(share.findViewById(R.id.btnUpload).isEnabled()); // a second tap uploads nothing more
        // The upload runs in the background; the wait ends when the progress line shows the
        // success text.
        waitFor(() -> text(share, R.id.tvProgress).equals(share.getString(R.string.succeed_to_upload)));
        // After the upload the route row holds the server id.
        long srid = db.getMyRoutes(10, 0, 0).get(0).getSrid();
        assertTrue(srid > 0);
        // Only the two chosen photos are marked uploaded.
        assertTrue(db.isPhotoUploaded(first) && db.isPhotoUploaded(second));
        assertFalse(db.isPhotoUploaded(third));
        // the compressor wrote the JPEG that was uploaded
        assertEquals(64, ImageIO.read(new File(share.getExternalCacheDir(), "IMG_1.jpg")).getWidth());

        // The button is disabled while the group share runs and enabled again when it ends, which
        // is what the wait watches.
        share.findViewById(R.id.rbGroupShare).performClick();
        share.findViewById(R.id.btnShare).performClick();
        waitFor(() -> share.findViewById(R.id.btnShare).isEnabled());

        // With sgid the call lists that group's routes; the reply with what 78 carries the record
        // count and a JSON array of routes.
        uploader.getSharedGroupRoutes(sgid, 0);
        ResponseBean listed = reply(78);
        assertEquals(1, listed.getRecordsNumber());
        SharedRouteBean back = JSON.parseArray(listed.getMessage(), SharedRouteBean.class).get(0);
        assertEquals(srid, back.getSrid());
        assertEquals("Ann", back.getMyName());
        // The points come back gzip-compressed; decompressed they are the three fixes as JSON, the
        // last at 31.202.
        List<LatLngBean> points = JSON.parseArray(GzipUtils.decompress(back.getPoints()), LatLngBean.class);
        assertEquals(3, points.size());
        assertEquals(31.202, points.get(2).getLatitude(), 1e-4);
        assertEquals(2, back.getPhotos());
        JSONArray photoList = JSON.parseArray(listed.getMessage()).getJSONObject(0).getJSONArray("phl");
        assertEquals(2, photoList.size());
        // The second photo, taken at t0+31000, lies midway between the fixes at t0+21000 and
        // t0+41000, and it is placed at 31.201, the earlier fix's latitude.
        assertEquals(t0 + 31000, photoList.getJSONObject(1).getLongValue("tkt"));
        assertEquals(31.201, photoList.getJSONObject(1).getDoubleValue("lat"), 1e-6);

        // the group's list after a download
        db.saveGroupRouteInfo(back);
        SharedRouteBean inGroup = db.getGroupRoutes(10, sgid).get(0);
        assertEquals(srid, inGroup.getSrid());
        assertEquals(2, inGroup.getPhotos());
        // Three points stored as flat latitude and longitude values give six entries.
        assertEquals(6, db.getShareRoutePoints(srid).split(",").length);
    }

    @Test
    public void uploadedRouteIsSharedWithEveryoneAndAsAWebLink() throws Exception {
        SharedRouteBean route = new SharedRouteBean();
        route.setRouteName("Hill");
        route.setPoints("[{\"lat\":31.2,\"lng\":121.4}]");
        // A route is uploaded straight from a bean with plain JSON points; the reply with what 82
        // carries its new server id.
        uploader.uploadRouteToShare(route);
        long srid = Long.parseLong(reply(82).getMessage());

        RouteShareActivity share = Robolectric.buildActivity(RouteShareActivity.class,
                new Intent().putExtra(SRID, srid)).setup().get();
        share.findViewById(R.id.rbGlobalShare).performClick();
        share.findViewById(R.id.btnShare).performClick();
        waitFor(() -> share.findViewById(R.id.btnShare).isEnabled());
        // Group id 0 lists the routes shared with everyone, which must now include this one.
        uploader.getSharedGroupRoutes(0, 0);
        List<SharedRouteBean> everyone = JSON.parseArray(reply(78).getMessage(), SharedRouteBean.class);
        assertTrue(everyone.stream().anyMatch(r -> r.getSrid() == srid));

        share.findViewById(R.id.rbWebShare).performClick();
        share.findViewById(R.id.btnShare).performClick();
        // Web share starts a chooser; the text of its wrapped send intent holds the route's share
        // URL followed by &at=1.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(ChinaDrivingUtils.buildShareUrl(srid) + "&at=1"));
    }
}

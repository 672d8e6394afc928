/*
 * Robolectric tests for shared routes against a ReplacementServer started before each test. A
 * RouteUploader sends requests, and its handler keeps a copy of every reply message. reply() takes
 * those replies in arrival order and checks each one's what code. shareRoute uploads a photo
 * through Qiniu's UploadManager, then the route, then shares it with a group, and returns the
 * route's srid. trackList opens MainActivity5's track pages, where the tests find rows by srid,
 * tap or long-press them, and follow the resulting intents into photo, edit, review, share and
 * follow screens. The same RouteDatabase stays open for the whole test and is closed in tearDown.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.ColorPickerActivity;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteReviewActivity;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.ZoomImageView;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.PhotoBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.ReviewBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.bean.StarsReviewsBean;
import com.privilia.android.chinadriving.record.MainActivity4;
import com.privilia.android.chinadriving.record.RouteStorageMode;
import com.qiniu.android.storage.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import replacement.server.ReplacementServer;

/**
 * Routes shared through the server replacement, reached as the program does: MainActivity5's track
 * list, its Group and All pages, a tap into RoutePhotoActivity3 and from there RouteReviewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRoutesTest {
    /**
     * Two points; the track tests expect two polyline points, the second at longitude 121.5.
     */
    private static final String POINTS = "[{\"lat\":31.2,\"lng\":121.4},{\"lat\":31.3,\"lng\":121.5}]";
    /**
     * Filled on the main looper by the uploader's handler and emptied from the front by reply(),
     * so replies must be taken in the order they arrive.
     */
    private final List<Message> replies = new ArrayList<>();
    private Context context;
    private RouteUploader uploader;
    private RouteDatabase db;
    /**
     * The app channel sent as the route's aid; it is also the prefix of the photo's upload key.
     */
    private String aid;

    @Before
    public void setUp() {
        ReplacementServer.start();
        context = RuntimeEnvironment.getApplication();
        aid = ChinaDrivingUtils.getAppChannel(context);
        db = new RouteDatabase(context);
        db.open();
        uploader = new RouteUploader(context);
        // Replies come as Messages posted to this handler. Each carries a what code and a
        // ResponseBean in obj.
        uploader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept, because the Looper recycles the original message once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** Runs the main looper, its clock too (Picasso batches on a delay), until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of a 10 ms real sleep plus 50 ms of looper time, about 15 s of wall
        // time and 75 s of looper time. If done is still false after that, the assert fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Blocks until a reply exists, removes the oldest one and fails if its what differs. An
     * unrelated reply still queued makes the next call fail.
     */
    private ResponseBean reply(int what) throws InterruptedException {
        waitFor(() -> !replies.isEmpty());
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        return (ResponseBean) msg.obj;
    }

    private long shareRoute(String name, long sgid) throws Exception {
        // Defaults to an empty country, type 1101 and a photo.
        return shareRoute(name, sgid, "", 1101, true);
    }

    /** Uploads a route with its points and a photo, as RouteShareActivity does, shared with sgid. */
    private long shareRoute(String name, long sgid, String country, int type, boolean photo) throws Exception {
        SharedRouteBean route = new SharedRouteBean();
        // The same takeTime goes into the photo's upload key and its PhotoBean.
        long takeTime = System.nanoTime();
        if (photo) {
            File png = File.createTempFile("photo", ".png");
            // An 8 by 6 black PNG written to a temporary file.
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
            // The token must have arrived (reply 83) before getToken is read for the upload.
            uploader.fetchQiniuToken();
            reply(83);
            boolean[] stored = {false};
            // The completion callback records whether the upload succeeded; waitFor then spins
            // until it has reported success.
            new UploadManager(null).put(png, aid + "/" + takeTime, uploader.getToken(),
                    (key, info, response) -> stored[0] = info.isOK(), null);
            waitFor(() -> stored[0]);
            route.setPhotos(1);
            route.setPhotoList(Collections.singletonList(new PhotoBean(1, 0, 31.2, 121.4, "/DCIM/a.png", takeTime)));
        }
        route.setAid(aid);
        route.setMyName("Ann");
        route.setRouteName(name);
        route.setRouteDesc("");
        route.setRouteType(type);
        route.setCountry(country);
        route.setBeginTime(1600000000000L);
        route.setPoints(POINTS);
        route.setMarkerList(Collections.singletonList(new MarkerBean(1, 31.25, 121.45, "Gate", "", 0, 5L, false)));
        uploader.uploadRouteToShare(route);
        // The route upload's reply carries the new srid as its message text.
        long srid = Long.parseLong(reply(82).getMessage());
        uploader.shareRouteToGroup(srid, sgid);
        // Sharing with sgid (0 in most tests) must report exactly one record.
        assertEquals(1, reply(85).getRecordsNumber());
        return srid;
    }

    /**
     * MainActivity5 with its track list on the given page: 0 my routes, 1 all routes (by default) or
     * group routes. The Group and All pages share MainActivity5's RouteUploader, whose replies go to
     * the page that asked last, so each is tested without the other.
     */
    private static MainActivity5 trackList(int page) {
        // Each call builds a new MainActivity5, so its lists are loaded from scratch.
        MainActivity5 main = Robolectric.buildActivity(MainActivity5.class).setup().get();
        main.findViewById(R.id.btnTracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Linear scan of the adapter by srid; returns -1 when the route is not listed, which the tests
     * use to check that a route is filtered out or deleted.
     */
    private static int rowOf(ListView list, long srid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SharedRouteBean) list.getAdapter().getItem(i)).getSrid() == srid) return i;
        }
        return -1;
    }

    private static View row(ListView list, int position) {
        // Scrolling the row into view makes the ListView lay out a child for it; the child index
        // is the position minus the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The intent the activity started for a result, checked to open the type. */
    private static Intent startedFor(Activity from, Class<?> type) {
        // Consumes the started intent, so a second call sees the next one. If nothing was started
        // for a result, this throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoIsFittedInsideAWideShortPhotoView() {
        ZoomImageView view = new ZoomImageView(context, null);
        view.layout(0, 0, 1000, 200);
        Bitmap photo = Bitmap.createBitmap(1500, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        view.setImageBitmap(photo);
        Bitmap screen = Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // scaled by its height, a third: 500 x 200 in the middle
        assertEquals(Color.RED, screen.getPixel(500, 199));
        assertEquals(0, screen.getPixel(200, 100));
    }

    @Test
    public void allRoutesDownloadedOpenedWithTrackAndPhotoStyledAndShownOnTheMap() throws Exception {
        // A unique name, so the search below matches this route alone.
        String name = "Lake loop " + unique();
        long srid = shareRoute(name, 0);
        MainActivity5 main = trackList(1);
        ListView list = main.findViewById(R.id.lvAllRoutes);
        waitFor(() -> rowOf(list, srid) >= 0);
        // The query is upper-cased, so the list must match names without regard to case.
        main.searchView.setQuery(name.toUpperCase(), false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        int position = rowOf(list, srid);

        // Row, position and id are passed as performItemClick's view, position and id.
        list.performItemClick(row(list, position), position, position);
        Intent tap = startedFor(main, RoutePhotoActivity3.class);
        ActivityController<RoutePhotoActivity3> screen = Robolectric.buildActivity(RoutePhotoActivity3.class, tap).setup();
        RoutePhotoActivity3 photos = screen.get();
        Polyline track = ((TextureMapView) photos.findViewById(R.id.map)).getMap().getPolylines().get(0);
        assertEquals(2, track.getPoints().size());
        assertEquals(121.5, track.getPoints().get(1).longitude, 1e-9);
        // ZoomImageView's hash is its bitmap's once Picasso has delivered the photo, -1 before.
        ZoomImageView photo = photos.findViewById(R.id.zivPhoto);
        waitFor(() -> photo.hashCode() != -1);
        assertEquals("1 / 1", ((TextView) photos.findViewById(R.id.tvPhotoIndex)).getText().toString());

        photos.findViewById(R.id.btnEditRoute).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the phone turned with the dialog open: the dialog comes back with the route's name
        photos = screen.recreate().get();
        track = ((TextureMapView) photos.findViewById(R.id.map)).getMap().getPolylines().get(0);
        DialogFragment edit = (DialogFragment) photos.getSupportFragmentManager().findFragmentByTag("editSharedRoute");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        assertEquals(name, ((EditText) dialog.findViewById(R.id.etRouteName)).getText().toString());
        dialog.findViewById(R.id.etRouteColor).performClick();
        // The color comes back as if ColorPickerActivity had answered the request the color field
        // made.
        shadowOf(photos).receiveResult(startedFor(photos, ColorPickerActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", 0xFF00AA00));
        ((EditText) dialog.findViewById(R.id.etRouteName)).setText("Lake loop, east");
        ((EditText) dialog.findViewById(R.id.etRouteWidth)).setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF00AA00, track.getColor());
        assertEquals(12f, track.getWidth(), 0f);
        photos.finish();
        // Returning RESULT_OK to the list makes it reload, so the row below shows the new name.
        shadowOf(main).receiveResult(tap, Activity.RESULT_OK, null);

        // The list reloads the stored style; ticking the route shows it on the map in that style.
        int edited = rowOf(list, srid);
        View editedRow = row(list, edited);
        assertEquals("Lake loop, east", ((TextView) editedRow.findViewById(R.id.tvRouteName)).getText().toString());
        editedRow.findViewById(R.id.cbxRoute).performClick();
        main.findViewById(R.id.btnMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Polyline> lines = ((TextureMapView) main.findViewById(R.id.map)).getMap().getPolylines();
        // The route's line is found by its new color; if several lines have that color, the last
        // one is kept.
        Polyline shown = null;
        for (Polyline line : lines) {
            if (line.getColor() == 0xFF00AA00) shown = line;
        }
        assertEquals(12f, shown.getWidth(), 0f);
        assertEquals(2, shown.getPoints().size());
        // Clears the selection flag stored for this srid.
        db.setShareRouteSelected(srid, false);
    }

    @Test
    public void allRoutesPhotoCountryAndTypeViews() throws Exception {
        // France has a country, type 1103 and a photo. Plain has a null country, type 1101 and no
        // photo, so each filter below separates the two.
        long france = shareRoute("Loire " + unique(), 0, "FR", 1103, true);
        long plain = shareRoute("Yard " + unique(), 0, null, 1101, false); // no country
        MainActivity5 main = trackList(1);
        ListView list = main.findViewById(R.id.lvAllRoutes);
        waitFor(() -> rowOf(list, france) >= 0 && rowOf(list, plain) >= 0);

        // the All page's own tabs (the My page has tabs with the same ids)
        View page = (View) list.getParent().getParent();
        page.findViewById(R.id.tvPhotoRoutes).performClick();
        assertTrue(rowOf(list, france) >= 0 && rowOf(list, plain) < 0);
        page.findViewById(R.id.tvCountryRoutes).performClick();
        page.findViewById(R.id.tvCountryRoutes).performClick();
        // The picker's items are taken to be in db.getCountries() order.
        pick(Arrays.asList(db.getCountries()).indexOf("FR"));
        assertEquals("FR", ((TextView) page.findViewById(R.id.tvCountryRoutes)).getText().toString());
        assertTrue(rowOf(list, france) >= 0 && rowOf(list, plain) < 0);
        page.findViewById(R.id.tvTypeRoutes).performClick(); // the saved type, by default 1105
        assertTrue(rowOf(list, france) < 0 && rowOf(list, plain) < 0);
        page.findViewById(R.id.tvTypeRoutes).performClick();
        // Item 2 is the type that keeps the 1103 route and drops the 1101 route.
        pick(2);
        assertTrue(rowOf(list, france) >= 0 && rowOf(list, plain) < 0);
        page.findViewById(R.id.tvAllRoutes).performClick();
        assertTrue(rowOf(list, france) >= 0 && rowOf(list, plain) >= 0);

        // Pull to refresh fetches the stars and reviews, then the routes shared since the newest one shown.
        uploader.uploadGroupRouteStar(france, "1", "C3");
        uploader.uploadGroupRouteReview(new ReviewBean(france, "C3", "Cy", "Vineyards", System.currentTimeMillis()));
        reply(86);
        long newer = shareRoute("Dune " + unique(), 0, "", 1101, false);
        SwipeRefreshLayout pull = page.findViewById(R.id.srAllRoutes);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // directly stands for the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitFor(() -> rowOf(list, newer) >= 0
                && ((SharedRouteBean) list.getAdapter().getItem(rowOf(list, france))).getReviews() == 1);
        // The newest shared route comes first in the list.
        assertEquals(0, rowOf(list, newer));
        View counted = row(list, rowOf(list, france));
        assertEquals("1", ((TextView) counted.findViewById(R.id.tvStars)).getText().toString());
        assertEquals("1", ((TextView) counted.findViewById(R.id.tvReviews)).getText().toString());
    }

    /** At 320 dp a row's distance and photo count each read on one line (the route is stored here, not shared). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void allRoutesRowReadsAt320Dp() throws Exception {
        SharedRouteBean route = new SharedRouteBean();
        // The srid is at least 9,100,000, and the route is saved only in the local database.
        route.setSrid(9_100_000L + unique());
        route.setRouteName("Loire " + unique());
        route.setBeginTime(1600000000000L);
        // A long distance and a two-digit photo count give the longest texts the row must fit on
        // one line.
        route.setDistance(123456f);
        route.setPhotos(12);
        route.setShareTime(System.currentTimeMillis());
        db.saveGroupRouteInfo(route);
        ListView list = trackList(1).findViewById(R.id.lvAllRoutes);
        waitFor(() -> rowOf(list, route.getSrid()) >= 0);
        View shown = row(list, rowOf(list, route.getSrid()));
        assertEquals(1, ((TextView) shown.findViewById(R.id.tvDistanceInfo)).getLineCount());
        assertEquals(1, ((TextView) shown.findViewById(R.id.tvPhotoHint)).getLineCount());
    }

    /** Picks an item of the picker dialog the tab opened. */
    private static void pick(int item) {
        shadowOf(Looper.getMainLooper()).idle();
        // The tabs open an appcompat AlertDialog; its list is clicked by item index.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressSharesFollowsAndDeletesAnAllRoute() throws Exception {
        long srid = shareRoute("Ridge " + unique(), 0);
        MainActivity5 main = trackList(1);
        ListView list = main.findViewById(R.id.lvAllRoutes);
        waitFor(() -> rowOf(list, srid) >= 0);

        // The result codes 5, 12 and 3 make the menu act as share, follow and delete. The row is
        // found again on each pass.
        for (int result : new int[] {5, 12, 3}) {
            int position = rowOf(list, srid);
            list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
            Intent menu = startedFor(main, LongPressRouteListActivity.class);
            assertEquals("shareAndFollowAndDelete", menu.getStringExtra(
                    "com.privilia.android.chinadriving.intentExtraName_action_type"));
            shadowOf(main).receiveResult(menu, result, null);
        }
        Intent share = null, follow = null;
        // Drains every activity started without a result and keeps the last share and follow
        // intents.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(RouteShareActivity.class.getName())) share = next;
            if (next.getComponent().getClassName().equals(MainActivity4.class.getName())) follow = next;
        }
        assertEquals(srid, share.getLongExtra("com.privilia.android.chinadriving.routeSrid", 0));
        // After the delete the route is gone from the list.
        assertEquals(-1, rowOf(list, srid));
        // The follow screen draws the shared route with its markers.
        assertEquals(RouteStorageMode.SHARED, MyApplication.recordMode);
        MainActivity4 followed = Robolectric.buildActivity(MainActivity4.class, follow).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AMap map = ((TextureMapView) followed.findViewById(R.id.mapView)).getMap();
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        List<String> titles = new ArrayList<>();
        // The Gate marker comes from the MarkerBean that shareRoute uploads with every route.
        for (Marker marker : map.getMapScreenMarkers()) titles.add(marker.getTitle());
        assertTrue(titles.contains("Gate"));
    }

    @Test
    public void groupRouteReviewedAndStarredReachesTheServerAndItsCountsComeBack() throws Exception {
        // nanoTime makes the group number differ on every run.
        String groupNo = "g" + System.nanoTime();
        uploader.uploadNewGroup(new GroupBean("Hikers", groupNo, "4321", "Ann", aid, 0L, 0L, 0));
        // The new group's sgid comes back as the message text of reply 74.
        long sgid = Long.parseLong(reply(74).getMessage());
        db.saveGroup(new GroupBean("Hikers", groupNo, "4321", "Ann", aid, 0L, sgid, 0));
        // The saved group is the selected one, and only group tracks are allowed, so page 1 shows
        // the Group list.
        ChinaDrivingUtils.saveIntPref(context, "pref_last_selected_group_position", 0);
        ChinaDrivingUtils.saveDefaultBooleanPref(context, "pref_group_tracks_allowed", true);
        ChinaDrivingUtils.saveDefaultBooleanPref(context, "pref_global_tracks_allowed", false);
        long srid = shareRoute("Hill " + unique(), sgid);

        MainActivity5 main = trackList(1);
        ListView list = main.findViewById(R.id.lvGroupRoutes);
        waitFor(() -> rowOf(list, srid) >= 0);
        int position = rowOf(list, srid);
        list.performItemClick(row(list, position), position, position);
        Intent tap = startedFor(main, RoutePhotoActivity3.class);
        RoutePhotoActivity3 photos = Robolectric.buildActivity(RoutePhotoActivity3.class, tap).setup().get();
        photos.findViewById(R.id.btnReviews).performClick();
        // Only create() runs, so the adapter can be captured before the screen's first download
        // replaces it.
        ActivityController<RouteReviewActivity> opened = Robolectric.buildActivity(RouteReviewActivity.class,
                startedFor(photos, RouteReviewActivity.class)).create();
        // The screen's first download comes back before the send, as it does for a user.
        ListAdapter stored = ((ListView) opened.get().findViewById(R.id.lvReview)).getAdapter();
        RouteReviewActivity review = opened.start().postCreate(null).resume().visible().get();
        ListView reviews = review.findViewById(R.id.lvReview);
        // Waits for the download to replace the adapter before sending, so the list is not
        // replaced again after the send.
        waitFor(() -> reviews.getAdapter() != stored);
        ((EditText) review.findViewById(R.id.etReview)).setText("Nice views");
        review.findViewById(R.id.ivSend).performClick();
        // With no nickname yet the send asks for one and keeps it; the next send uploads.
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nickname).getView()).setText("Bo");
        // The positive button stores the typed nickname; the send itself is repeated below.
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bo", ChinaDrivingUtils.getDefaultString(context, "pref_nickname_by_aid", ""));
        review.findViewById(R.id.ivSend).performClick();
        waitFor(() -> reviews.getAdapter().getCount() == 1);
        review.findViewById(R.id.ivStar).performClick();
        assertEquals("1", ((TextView) review.findViewById(R.id.tvStars)).getText().toString());

        StarsReviewsBean[] counts = new StarsReviewsBean[1];
        // Each round sends a fresh stars and reviews request and takes its reply (79), until the
        // server counts the star.
        waitFor(() -> {
            try {
                uploader.getStarsReviews(sgid);
                counts[0] = JSON.parseArray(reply(79).getMessage(), StarsReviewsBean.class).get(0);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return counts[0].getStars() == 1;
        });
        assertEquals(1, counts[0].getReviews());
        uploader.getGroupRouteReviews(srid, 0);
        // Reply 87 lists the route's reviews; the first one is this review, sent under the
        // nickname.
        ReviewBean sent = JSON.parseArray(reply(87).getMessage(), ReviewBean.class).get(0);
        assertEquals("Bo", sent.getMyName());

        // Back from the review screen returns RESULT_OK, which makes the list reload the counts
        // shown below.
        review.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        photos.finish();
        shadowOf(main).receiveResult(tap, Activity.RESULT_OK, null);
        View starred = row(list, rowOf(list, srid));
        assertEquals("1", ((TextView) starred.findViewById(R.id.tvStars)).getText().toString());
        assertEquals("1", ((TextView) starred.findViewById(R.id.tvReviews)).getText().toString());

        // Another member's review reaches this list through the stars and reviews download (79).
        uploader.uploadGroupRouteReview(new ReviewBean(srid, "C3", "Cy", "Steep", System.currentTimeMillis()));
        reply(86);
        // A new MainActivity5 downloads the counts again, and the review by C3 raises the route's
        // review count to 2.
        MainActivity5 again = trackList(1);
        ListView list2 = again.findViewById(R.id.lvGroupRoutes);
        waitFor(() -> rowOf(list2, srid) >= 0
                && ((SharedRouteBean) list2.getAdapter().getItem(rowOf(list2, srid))).getReviews() == 2);
        assertTrue(db.getStarredSrids().contains(srid));
    }

    @Test
    public void withAPaddingRowEveryRouteRowOpensItsOwnRoute() throws Exception {
        shareRoute("Pass " + unique(), 0);
        long newest = shareRoute("Col " + unique(), 0);
        MainActivity5 main = trackList(1);
        ListView list = main.findViewById(R.id.lvAllRoutes);
        waitFor(() -> rowOf(list, newest) >= 0);
        // After the licence years FragmentTrackList gives the page a padding row (secondaryTabType).
        for (androidx.fragment.app.Fragment page : main.trackListFragment.getChildFragmentManager().getFragments()) {
            // Setting headerPosition to 1 puts a padding row at index 1 of the All page's list.
            if (page instanceof AllRoutesFragment) ((AllRoutesFragment) page).headerPosition = 1;
        }
        ((View) list.getParent().getParent()).findViewById(R.id.tvAllRoutes).performClick();
        // The padding row is a SharedRouteBean with srid -1.
        assertEquals(-1, ((SharedRouteBean) list.getAdapter().getItem(1)).getSrid());
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            long srid = ((SharedRouteBean) list.getAdapter().getItem(p)).getSrid();
            list.performItemClick(row(list, p), p, p);
            if (p == 1) {
                assertNull(shadowOf(main).getNextStartedActivityForResult());
            } else {
                startedFor(main, RoutePhotoActivity3.class);
                // A tap sets currentSharedRoute to that row's own route, even for rows after the
                // padding row.
                assertEquals(srid, MyApplication.currentSharedRoute.getSrid());
            }
        }
        // a search typed and cleared brings the padding row back, which still opens nothing
        main.searchView.setQuery("col", false);
        main.searchView.setQuery("", false);
        // Waits until the list rebuilt after the cleared search has the padding row at index 1
        // again.
        waitFor(() -> ((SharedRouteBean) list.getAdapter().getItem(1)).getSrid() == -1);
        list.performItemClick(row(list, 1), 1, 1);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    private static long unique() {
        // The last five digits of System.nanoTime(), added to names and srids so this test's
        // routes can be told apart from other routes in the same lists.
        return System.nanoTime() % 100000;
    }
}

/*
 * Exercises the tracks page of MainActivity5 against routes written straight into RouteDatabase by
 * storeRoute: the tabs, searching, the privacy counter, ticking a route onto the map, the trial
 * limit, opening the detail screen, and the per-route actions. Results that activities would
 * return are fed through receiveResult with the intent the page started, so the page reloads as it
 * would in the app. Export output is read back from the export folder and parsed as GPX, KML, KMZ
 * and CSV, then checked against the fixes storeRoute wrote. setUp clears the tables and export
 * files first, and tearDown resets the install time so the trial state never leaks between tests.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.TextureMapView;
import com.google.android.material.tabs.TabLayout;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.MyRouteDetailActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.pay.MyPayjsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import replacement.server.ReplacementServer;

/** My routes on MainActivity5's track list: its pages, the map, the detail screen, the route actions and exports. */
@RunWith(RobolectricTestRunner.class)
public class MyRoutesTest {
    /**
     * The number of fixes per stored route; also the number of trkpt and gx:coord elements
     * expected in exports.
     */
    public static final int FIXES = 12;
    private MyApplication app;
    private RouteDatabase db;
    private MainActivity5 main;
    private ListView list;

    /**
     * A route as recording stores it, begun hoursAgo: its start, FIXES fixes 20 s and about 333 m
     * apart (the first without altitude, the 5th to 7th standing), its finish, and a marker made on
     * the way.
     */
    public static long storeRoute(RouteDatabase db, String name, double lat0, int hoursAgo) {
        // Positions are saved without the route id, so they belong to the route only through their
        // times between begin and end.
        long id = db.saveRouteStart(name);
        long begin = System.currentTimeMillis() - hoursAgo * 3600000L;
        for (int i = 0; i < FIXES; i++) {
            Location fix = new Location("gps");
            // Latitude steps 0.003 degrees per fix: fix 1 of a route starting at 31.3 is at
            // 31.303, as the export checks expect.
            fix.setLatitude(lat0 + i * 0.003);
            fix.setLongitude(121.4);
            // Fixes with index 4, 5 and 6 have speed zero.
            fix.setSpeed(i >= 4 && i <= 6 ? 0f : 16f);
            fix.setBearing(0f);
            if (i > 0) {
                // Fix 0 gets no altitude; fix i gets 10 + i, so fix 1 has 11.0, which appears in
                // the KML and CSV checks.
                fix.setAltitude(10 + i);
            }
            fix.setTime(begin + 1000 + i * 20000L);
            db.savePosition(fix);
        }
        // With 12 fixes the last is at begin + 1000 + 11 × 20000, so end = begin + 221000.
        long end = begin + 1000 + (FIXES - 1) * 20000L;
        db.updateRouteFinish(id, name, "", 1101, end - begin, 3600f, 50f, 60f, "", end, 0);
        db.updateRouteInfo(id, name, "", 1101, begin, end, 0, 3600f, 60f, 50f);
        // The marker is timed 30 s after begin, inside the route's span, so getMarkers(begin, end)
        // finds it and deleting the route removes it.
        db.saveMarker(begin + 30000L, lat0, 121.4, "Bridge", 1);
        return id;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns as soon as the condition holds; each pass sleeps so background threads can
        // progress, then drains the main looper so their posted callbacks run.
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("not done in 5 s");
    }

    static void cleanTables(RouteDatabase db, MyApplication app) {
        // Raw deletes on every table a stored route touches, so each test starts with exactly the
        // routes setUp stores.
        for (String table : new String[]{"tRoute", "tRoutePause", "tPosition", "tMarker"}) {
            db.execSql("DELETE FROM " + table);
        }
        // Old exports are removed so exported() finds only this test's files; listFiles is null
        // when the folder does not exist yet.
        File[] exported = new File(app.getExternalFilesDir(null), "export").listFiles();
        for (int i = 0; exported != null && i < exported.length; i++) {
            exported[i].delete();
        }
    }

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Every permission the package requests is granted, so the activity's permission checks
        // pass under Robolectric.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        db = new RouteDatabase(app);
        db.open();
        cleanTables(db, app);
        storeRoute(db, "Lake walk", 31.2, 3);
        // Stored 2 h ago against 3 h for Lake walk, so River/drive is newer and is row 0; its
        // slash shows how file names are built.
        storeRoute(db, "River/drive", 31.3, 2);
        // Resets the privacy counter that pagesSearchAndPrivacyDialog expects to climb to 3.
        ChinaDrivingUtils.saveIntPref(app, "pref_show_privacy_info", 0);
        main = Robolectric.buildActivity(MainActivity5.class).setup().get();
        main.findViewById(R.id.btnTracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up only after switching to the tracks page and draining the looper.
        list = main.findViewById(R.id.lvMyRoutes);
    }

    @After
    public void tearDown() {
        // Reinstalls a fresh install record at the current time and copies it into the preference,
        // undoing the expired trial set in the map test.
        db.execSql("DELETE FROM tAppInstall");
        db.ensureInstallTime(System.currentTimeMillis());
        ChinaDrivingUtils.saveLongPref(app, "APP_INSTALL_TIME", db.getInstallTime());
        db.close();
    }

    private MyRouteBean row(int position) {
        return (MyRouteBean) list.getAdapter().getItem(position);
    }

    private View rowView(int position) {
        // Builds a fresh row view with no view to recycle; clicks on it reach the listeners the
        // adapter set, without it being on screen.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesSearchAndPrivacyDialog() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // the titles read on the blue bar, the selected one whiter
        assertEquals(Color.WHITE, tabs.getTabTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0));
        // White with alpha 0xB3, so unselected titles are dimmer than the selected one.
        assertEquals(0xB3FFFFFF, tabs.getTabTextColors().getDefaultColor());
        assertEquals(2, list.getCount());
        // at 320 dp a row's distance and photo count each read on one line
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.tvDistanceInfo)).getLineCount());
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.tvPhotoHint)).getLineCount());

        // the newest route, River/drive, has no description and is searched all the same
        db.updateRouteBasic(row(0).getLid(), "River/drive", null, 1101);
        main.trackListFragment.myRouteFragment.getView().findViewById(R.id.tvAllRoutes).performClick();
        main.searchView.setQuery("lake", false);
        // Only Lake walk matches "lake", and waiting ensures the filtered list is in place before
        // row(0) is read.
        waitFor(() -> list.getCount() == 1);
        assertEquals("Lake walk", row(0).getRouteName());

        // the All page shows the privacy note, three times at most
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Four round trips between page 1 and page 0, yet the counter must stop at 3.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(1);
            pager.setCurrentItem(0);
        }
        assertEquals(3, ChinaDrivingUtils.getIntPref(app, "pref_show_privacy_info", 0));

        // With group tracks allowed, reopening the tracks page builds three tabs; the preference
        // is removed afterwards so other tests see two.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_group_tracks_allowed", true).commit();
        main.findViewById(R.id.btnTracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tabs.getTabCount());
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_group_tracks_allowed").commit();
    }

    @Test
    public void tickedRouteIsDrawnOnTheMapAndAfterTheTrialTheTickOpensThePayScreen() throws Exception {
        // Row 0 is River/drive, and ticking it stores the selection.
        rowView(0).findViewById(R.id.cbxRoute).performClick();
        assertEquals("River/drive", db.getSelectedRoutes().get(0).getRouteName());
        main.findViewById(R.id.btnMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextureMapView map = main.findViewById(R.id.map);
        // Drawing runs asynchronously, so the test waits for the route's single polyline.
        waitFor(() -> map.getMap().getPolylines().size() == 1);

        db.execSql("DELETE FROM tAppInstall");
        // The install record moves 61 days back in both the table and the preference, past the
        // trial.
        db.ensureInstallTime(System.currentTimeMillis() - 61 * 86400000L);
        ChinaDrivingUtils.saveLongPref(app, "APP_INSTALL_TIME", db.getInstallTime());
        main.findViewById(R.id.btnTracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Re-read because reopening the tracks page may rebuild the list.
        list = main.findViewById(R.id.lvMyRoutes);
        rowView(1).findViewById(R.id.cbxRoute).performClick();
        assertEquals(MyPayjsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The tick opened the pay screen instead, so the selection count is still 1.
        assertEquals(1, db.getSelectedRoutes().size());
    }

    @Test
    public void tapOpensTheRoutesDetailAlsoWithThePaddingRowAndAChangedRouteIsListedAgain() throws Exception {
        MyRouteListFragment routes = main.trackListFragment.myRouteFragment;
        // Inserts a padding row at position 1, giving three rows; its lid is not positive, so
        // tapping it must open nothing.
        routes.extraItemIndex = 1;
        routes.getView().findViewById(R.id.tvAllRoutes).performClick();
        assertEquals(3, list.getCount());
        Intent detail = null;
        for (int position = 0; position < 3; position++) {
            list.performItemClick(rowView(position), position, position);
            ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            if (row(position).getLid() <= 0) {
                assertNull(opened);
                continue;
            }
            detail = opened.intent;
            assertEquals(MyRouteDetailActivity.class.getName(), detail.getComponent().getClassName());
            // A tap also sets MyApplication.currentRoute to the tapped row; after the loop this is
            // Lake walk, at position 2.
            assertEquals(row(position), MyApplication.currentRoute);
        }

        // the detail screen changed the route: 11 lists it again
        db.updateRouteBasic(MyApplication.currentRoute.getLid(), "Lake run", "", 1102);
        // Result code 11 makes the list reload, so row 2 shows the new name.
        shadowOf(main).receiveResult(detail, 11, null);
        assertEquals("Lake run", row(2).getRouteName());

        // a search typed and cleared brings the padding row back, which still opens nothing
        main.searchView.setQuery("lake", false);
        main.searchView.setQuery("", false);
        // Waits until clearing the search restores all three rows, padding row included, before
        // tapping position 1.
        waitFor(() -> list.getCount() == 3);
        list.performItemClick(rowView(1), 1, 1);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** The first row's actions, opened by its thumbnail or by a long press. */
    private Intent actions(boolean thumbnail) {
        if (thumbnail) {
            rowView(0).findViewById(R.id.ivOverflow).performClick();
        } else {
            list.getOnItemLongClickListener().onItemLongClick(list, rowView(0), 0, 0);
        }
        // The actions screen is expected as a start for a result, whichever way it was opened.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LongPressRouteListActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private File exported(String suffix) {
        File[] files = new File(app.getExternalFilesDir(null), "export").listFiles((dir, name) -> name.endsWith(suffix));
        // The first exported file with the suffix, or null when there is none yet.
        return files == null || files.length == 0 ? null : files[0];
    }

    private Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and getElementsByTagNameNS to return
        // values.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /** The gx:coord values of a KML track; the first fix has no altitude. */
    private static void assertTrack(Document kml) {
        NodeList coords = kml.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "coord");
        assertEquals(FIXES, coords.getLength());
        // Row 0 is River/drive, which starts at 31.3; fix 0 has no altitude, so its coord has two
        // values, and fix 1 has a third.
        assertEquals("121.4 31.3", coords.item(0).getTextContent());
        assertEquals("121.4 31.303 11.0", coords.item(1).getTextContent());
    }

    @Test
    public void routeActionsExportEachFormatAndDeleteTheRouteWithItsMarkers() throws Exception {
        // the marker's name has a comma
        MarkerBean bridge = db.getMarkers(row(0).getBeginTime(), row(0).getEndTime()).get(0);
        db.updateMarkerDesc(bridge.getMid(), "Bridge, north", bridge.getColor());
        String[] types = {"GPX", "KML", "KMZ", "CSV"};
        for (String type : types) {
            Intent opened = actions(true);
            Intent result = new Intent().putExtra("com.privilia.android.chinadriving.exportType", type)
                    .putExtra("com.privilia.android.chinadriving.exportTo", "PHONE");
            // Code 8 with the export type and PHONE as the destination triggers one export per
            // format.
            shadowOf(main).receiveResult(opened, 8, result);
        }

        File gpxFile = exported(".gpx");
        // The slash in River/drive appears as an underscore in the file name.
        assertTrue(gpxFile.getName().startsWith("ChinaDriving_River_drive_"));
        Element gpx = parse(Files.newInputStream(gpxFile.toPath())).getDocumentElement();
        List<String> order = new ArrayList<>();
        for (Node n = gpx.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                order.add(n.getLocalName());
            }
        }
        // The waypoint must sit between the metadata and the track.
        assertEquals(Arrays.asList("metadata", "wpt", "trk"), order);
        assertEquals(FIXES, gpx.getElementsByTagName("trkpt").getLength());
        // One ele fewer than trkpt, because fix 0 has no altitude.
        assertEquals(FIXES - 1, gpx.getElementsByTagName("ele").getLength());

        assertTrack(parse(Files.newInputStream(exported(".kml").toPath())));

        // The KMZ is written asynchronously; any failure to open it, or a missing doc.kml, counts
        // as not ready yet.
        waitFor(() -> {
            try (ZipFile kmz = new ZipFile(exported(".kmz"))) {
                return kmz.getEntry("doc.kml") != null;
            } catch (Exception e) {
                return false;
            }
        });
        try (ZipFile kmz = new ZipFile(exported(".kmz"))) {
            assertTrack(parse(kmz.getInputStream(kmz.getEntry("doc.kml"))));
        }

        List<String> csv = Files.readAllLines(exported(".csv").toPath());
        int header = csv.indexOf("Location,Time,Latitude,Longitude,Altitude,Accuracy,Speed,Bearing");
        // Row 1 is fix 0: index 1, a time, 31.3, 121.4, then an empty altitude.
        assertTrue(csv.get(header + 1).matches("1,[^,]+,31\\.3,121\\.4,,.*"));
        assertTrue(csv.get(header + 2).matches("2,[^,]+,31\\.303,121\\.4,11\\.0,.*"));
        // The line after the last fix, header + 1 + 12, is blank and separates fixes from markers.
        assertEquals("", csv.get(header + 1 + FIXES));
        // A marker name with a comma is written in double quotes.
        assertTrue(csv.get(csv.indexOf("Marker,Time,Latitude,Longitude,Name") + 1).endsWith(",\"Bridge, north\""));

        MyRouteBean river = row(0);
        // A long press opens the same actions; code 3 deletes River/drive.
        shadowOf(main).receiveResult(actions(false), 3, null);
        assertEquals(1, list.getCount());
        assertEquals("Lake walk", row(0).getRouteName());
        assertEquals(0, db.getMarkers(river.getBeginTime(), river.getEndTime()).size());
        // Lake walk's marker survives; the window reaches an hour ahead so no stored marker is
        // missed.
        assertEquals(1, db.getMarkers(0, System.currentTimeMillis() + 3600000L).size());
    }
}

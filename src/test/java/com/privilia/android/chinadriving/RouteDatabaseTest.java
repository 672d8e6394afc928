/*
 * Tests RouteDatabase on Robolectric's SQLite. Each test opens the database and empties the tables
 * it touches, builds rows through the same save and update calls the app uses, then reads them
 * back through the query methods. Positions come from fix(), which turns coordinates, a speed and
 * a time into a Location. Finished routes come from route(), which starts a route and fills in its
 * type and span in one step.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.LatLng;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The routes, positions, markers, shared routes and statistics kept in RouteDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {
    /**
     * Noon of a fixed day: twelve hours from midnight keeps every timestamp built on it well away
     * from a day boundary, which the daily and monthly grouping in the statistics test relies on.
     */
    private static final long T0 = ChinaDrivingUtils.getDateMillis(2024, 3, 15) + 12 * 3600000L;
    private RouteDatabase db;

    @Before
    public void openEmpty() {
        db = new RouteDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // The database file outlives a test, so each starts from empty tables.
        for (String table : new String[]{"tRoute", "tRoutePause", "tPosition", "tMarker",
                "tInAppShareRoute", "tGroupRouteRelation"}) {
            db.execSql("DELETE FROM " + table);
        }
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Returns what savePosition gives back: the position test expects a positive id for a stored
     * fix, and -1 for one whose time lies before the last fix saved. Speed is in metres per
     * second, as Location keeps it.
     */
    private long fix(double lat, double lng, float speed, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(time);
        return db.savePosition(location);
    }

    /** A finished route from begin to end, as recording saves it. */
    private long route(String name, int type, long begin, long end) {
        long id = db.saveRouteStart(name);
        // The distance and the two speeds are the same for every caller; only the type and the
        // begin and end times vary, and those are what the statistics test groups by.
        db.updateRouteInfo(id, name, "", type, begin, end, 0, 1000f, 20f, 10f);
        return id;
    }

    @Test
    public void routeIsStartedFinishedListedAndDeleted() {
        long id = db.saveRouteStart("Morning");
        // still recording: not listed
        assertEquals(0, db.getMyRoutes(10, 0, 0).size());
        // Finishing fills in the description, type 1101, a one-hour duration and 12000 m, which
        // the listing below reads back.
        db.updateRouteFinish(id, "Morning", "to work", 1101, 3600000L, 12000f, 12f, 50f, "",
                System.currentTimeMillis() + 3600000L, 2);
        db.updateRouteMark(id, 7, 500, 1);

        List<MyRouteBean> routes = db.getMyRoutes(10, 0, 0);
        assertEquals(1, routes.size());
        MyRouteBean route = routes.get(0);
        assertEquals("to work", route.getRouteDesc());
        assertEquals(12000f, route.getDistance(), 0.01f);
        assertEquals(7, route.getMarkDuration());
        assertEquals(500, route.getMarkDistance());
        // A fastjson round trip keeps both mark fields, so the bean carries them through
        // serialization and parsing alike.
        MyRouteBean parsed = JSON.parseObject(JSON.toJSONString(route), MyRouteBean.class);
        assertEquals(7, parsed.getMarkDuration());
        assertEquals(500, parsed.getMarkDistance());
        // With 1 as the second argument the route is still listed, but with 1102 as the third the
        // type-1101 route is left out.
        assertEquals(1, db.getMyRoutes(10, 1, 0).size());
        assertEquals(0, db.getMyRoutes(10, 3, 1102).size());
        assertEquals(1, db.getRecentRoutes(0).size());

        // deleteRoute returns the number of rows removed, and the route then drops out of the
        // recent list too.
        assertEquals(1, db.deleteRoute(id));
        assertEquals(0, db.getRecentRoutes(0).size());
    }

    @Test
    public void positionsGiveDistanceMaxSpeedAndAreDeletedInsideBounds() {
        assertTrue(fix(31.000, 121.000, 11f, T0) > 0);
        fix(31.001, 121.000, 12f, T0 + 10000);
        fix(31.002, 121.000, 11f, T0 + 20000);
        // a GPS jump of 10 km in 10 s, which a 100 km/h threshold leaves out
        fix(31.092, 121.000, 5f, T0 + 30000);
        // Its time is earlier than the last fix at T0 + 30000, so it is refused with -1 and never
        // stored, which is why the count at the end ignores it.
        assertEquals(-1, fix(31.5, 121.5, 1f, T0 + 20000));

        float[] distanceAndMax = db.getDistanceAndMaxSpeed(T0, T0 + 30000, 100);
        // Each 0.001 degree step of latitude is about 111 m, so the two kept steps give about 222
        // m. The 0.090 degree jump, about 10 km in 10 s or 3600 km/h, is over the 100 km/h
        // threshold and left out.
        assertEquals(222.0, distanceAndMax[0], 1.0);
        // The fastest kept fix ran at 12 m/s, reported in km/h as 12 × 3.6 = 43.2.
        assertEquals(12f * 3.6f, distanceAndMax[1], 0.01f);
        // A threshold of 0 filters nothing, so the jump's 10 km is counted as well.
        assertTrue(db.getDistanceAndMaxSpeed(T0, T0 + 30000, 0)[0] > 10000);

        // The first corner is the north-east one and the second the south-west. Only the fixes at
        // 31.000 and 31.001 lie inside, so two rows go and those at 31.002 and 31.092 remain.
        int deleted = db.deletePositionsInBounds(T0, T0 + 30000, new LatLng(31.0015, 121.001),
                new LatLng(30.9995, 120.999));
        assertEquals(2, deleted);
        assertEquals(2, db.countPositionsFrom(T0));
    }

    @Test
    public void markersAreSavedRenamedSelectedAndDeleted() {
        // The route spans T0 to T0 + 600000, so the marker at T0 + 1000 falls inside it and the
        // one at T0 + 700000 outside.
        long routeId = route("Walk", 1101, T0, T0 + 600000);
        long inside = db.saveMarker(T0 + 1000, 31.0, 121.0, "Gate", 0);
        long outside = db.saveMarker(T0 + 700000, 31.1, 121.1, "Shop", 1);

        // updateMarkerDesc changes both title and colour and returns the count of rows updated.
        assertEquals(1, db.updateMarkerDesc(inside, "East gate", 3));
        MarkerBean marker = db.getMarkers(T0, T0 + 2000).get(0);
        assertEquals("East gate", marker.getTitle());
        assertEquals(3, marker.getColor());

        // markers of the selected routes
        assertEquals(0, db.getSelectedMarkers().size());
        db.setRouteSelected(routeId, true);
        // Selecting the route brings in the markers within its time span, so only the gate marker
        // comes back.
        ArrayList<MarkerBean> ofRoutes = db.getSelectedMarkers();
        assertEquals(1, ofRoutes.size());
        assertEquals(inside, ofRoutes.get(0).getMid());

        // After the shop marker is deselected one marker is left selected, and deleting the gate
        // marker empties the list, so the one left is the gate.
        db.setMarkerSelected(outside, false);
        assertEquals(1, db.getSelectedMarkersOnly().size());
        assertEquals(1, db.deleteMarker(inside));
        assertEquals(0, db.getSelectedMarkersOnly().size());
    }

    @Test
    public void sharedRouteKeepsItsPointsThroughUploadAndDownload() {
        fix(31.000, 121.000, 10f, T0);
        fix(31.001, 121.002, 10f, T0 + 10000);
        SharedRouteBean upload = new SharedRouteBean();
        upload.setSrid(4711);
        upload.setRouteName("Lake");
        upload.setPoints(db.getCompressedPoints(T0, T0 + 10000, 0));
        upload.setShareTime(T0);
        // the server hands back what was uploaded
        SharedRouteBean download = JSON.parseArray("[" + JSON.toJSONString(upload) + "]",
                SharedRouteBean.class).get(0);

        assertTrue(db.saveGroupRouteInfo(download) > 0);
        // The stored points come back as flat comma-separated values, latitude then longitude per
        // fix. Two fixes give four values, and indexes 2 and 3 are the second fix.
        String[] points = db.getShareRoutePoints(4711).split(",");
        assertEquals(4, points.length);
        assertEquals(31.001, Double.parseDouble(points[2]), 1e-5);
        assertEquals(121.002, Double.parseDouble(points[3]), 1e-5);
        assertEquals("Lake", db.getGlobalRoutes(10, 0, 0, "").get(0).getRouteName());
    }

    @Test
    public void statisticsAreGroupedByPeriodAndType() {
        long march2 = ChinaDrivingUtils.getDateMillis(2024, 3, 20) + 12 * 3600000L;
        long may = ChinaDrivingUtils.getDateMillis(2024, 5, 10) + 12 * 3600000L;
        // Three type-1101 routes, two on different days of one month and one in a later month,
        // plus one type-1102 route that must stay out of the 1101 figures.
        route("a", 1101, T0, T0 + 3600000);
        route("b", 1101, march2, march2 + 1800000);
        route("c", 1101, may, may + 600000);
        route("d", 1102, may + 3600000, may + 7200000);

        ArrayList<HashMap<String, Object>> monthly = db.getRouteStatistics("monthly", 1101);
        assertEquals(2, monthly.size());
        // Months come newest first.
        assertEquals("2024-05", monthly.get(0).get("yearMonth"));
        assertEquals("2024-03", monthly.get(1).get("yearMonth"));
        assertEquals(2, monthly.get(1).get("tracks"));
        // The two March spans added: 3600000 + 1800000 = 5400000 ms.
        assertEquals(5400000L, monthly.get(1).get("duration"));
        assertEquals(1, db.getRouteStatistics("yearly", 1101).size());
        // Three 1101 routes on three days give three daily groups, but only one yearly group.
        assertEquals(3, db.getRouteStatistics("daily", 1101).size());
        assertFalse(db.getRouteStatistics("yearly", 1102).isEmpty());
        // A period name the method does not know yields an empty list rather than an error.
        assertTrue(db.getRouteStatistics("hourly", 1101).isEmpty());
    }
}

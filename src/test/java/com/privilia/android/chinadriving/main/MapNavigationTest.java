/*
 * Tests search, route planning and navigation on MainActivity5's AMap map, and the offline-map
 * menu. Each test starts with no stored markers and no planned bounds, so the markers come only
 * from its own searches, and those markers fill the planning lists. Planning and info-window
 * screens are built by hand from the intent MainActivity5 started, and their result is fed back
 * with receiveResult. The main looper is then drained so the map is redrawn. The drawn path's
 * points and the map's click listeners are read through field by reflection.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.privilia.android.chinadriving.APL;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePlanningActivity2;
import com.privilia.android.chinadriving.bean.MarkerBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Place search, route planning and navigation on MainActivity5's map, and the offline maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapNavigationTest {
    private MainActivity5 main;
    private AMap aMap;

    /**
     * Runs before each test, so every test starts from an empty marker table and a fresh activity.
     */
    @Before
    public void setUp() {
        RouteDatabase db = new RouteDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // The range 0 to Long.MAX_VALUE takes out every stored marker, so none from an earlier
        // test joins the planning lists or the marker counts.
        db.deleteMarkersInRange(0, Long.MAX_VALUE);
        db.close();
        // a fresh start has planned no route yet
        MyApplication.mapBounds = null;
        main = Robolectric.buildActivity(MainActivity5.class).setup().get();
        // the map loads and the fragment finds the menu's search view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The map is taken from the layout's TextureMapView after the one second of idling above.
        aMap = ((TextureMapView) main.findViewById(R.id.map)).getMap();
        assertNotNull(main.searchView);
    }

    /**
     * setQuery with submit set to true fires the submit listener, and idling delivers its result
     * to the map.
     */
    private void search(String query) {
        main.searchView.setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String snackbarText() {
        // The view id comes from the material library. The call throws if no snackbar is showing.
        return ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Compares LatLng exactly, so the coordinates must equal those the search produced. Returns
     * null if no marker is there.
     */
    private Marker markerAt(double lat, double lng) {
        for (Marker marker : aMap.getMapScreenMarkers()) {
            if (marker.getPosition().equals(new LatLng(lat, lng))) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void searchPlacesAMarkerOrSaysNothingWasFoundAndIsBlockedAfterTheTrial() {
        // Surrounding spaces are dropped. The marker's title is the trimmed text, and the camera
        // centres on the point.
        search(" 31.2304, 121.4737 ");
        Marker marker = markerAt(31.2304, 121.4737);
        assertNotNull(marker);
        assertEquals("31.2304, 121.4737", marker.getTitle());
        assertEquals(new LatLng(31.2304, 121.4737), aMap.getCameraPosition().target);

        // A name with no result must add no marker.
        int markers = aMap.getMapScreenMarkers().size();
        search("Nanjing Road");
        assertEquals("没有查到该地址。", snackbarText());
        assertEquals(markers, aMap.getMapScreenMarkers().size());

        // past the trial the name is not looked up, a place by coordinates still is
        long installTime = ChinaDrivingUtils.getLongPref(main, "APP_INSTALL_TIME", 0L);
        // 61 × 86,400,000 ms moves the stored install time 61 days back.
        ChinaDrivingUtils.saveLongPref(main, "APP_INSTALL_TIME", installTime - 61 * 86400000L);
        search("Nanjing Road");
        assertEquals(main.getString(R.string.hint_expired), snackbarText());
        // Restored afterwards. If an assertion above fails, this line is never reached.
        ChinaDrivingUtils.saveLongPref(main, "APP_INSTALL_TIME", installTime);
    }

    @Test
    public void planningDrawsTheRouteBetweenTwoMarkersWithItsDistanceAndDurationInEachMode() {
        // a fix puts the current position first in the planning lists
        startLocationService(31.0, 121.0);
        // Three coordinate searches leave three markers, the last one added being 31.30,121.40.
        search("31.20,121.40");
        search("31.25,121.45");
        search("31.30,121.40");
        // the markers are listed newest first, after the current position
        String[][] modes = {{"driving", "bicycling", "walking"}, {"Driving: ", "Cycling: ", "Walking: "}};
        // Indexed by m together with the rows of modes: mode names in row 0, result-text prefixes
        // in row 1.
        int[] icons = {R.id.ivDriving, R.id.ivBicycling, R.id.ivWalking};
        int drawn = 0;
        for (int m = 0; m < 3; m++) {
            // Each pass reopens planning from the menu, as a user would for each mode.
            shadowOf(main).clickMenuItem(R.id.miRoutePlanning);
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(RoutePlanningActivity2.class.getName(), request.intent.getComponent().getClassName());
            RoutePlanningActivity2 planning = Robolectric.buildActivity(RoutePlanningActivity2.class, request.intent)
                    .setup().get();
            Spinner from = planning.findViewById(R.id.spFrom);
            Spinner to = planning.findViewById(R.id.spTo);
            // Four entries: the current position, then the markers newest first. So index 1 is
            // 31.30,121.40 and index 3 is 31.20,121.40, and 31.25,121.45 is left as the pass-by
            // point.
            assertEquals(4, from.getCount());
            assertEquals(main.getString(R.string.current_position), from.getItemAtPosition(0));
            from.setSelection(3);
            to.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            planning.findViewById(icons[m]).performClick();
            planning.findViewById(R.id.btnNavigate).performClick();
            assertTrue(planning.isFinishing());
            // The result code 10 set by the planning screen is handed back unchanged, together
            // with its result intent.
            assertEquals(10, shadowOf(planning).getResultCode());
            shadowOf(main).receiveResult(request.intent, 10, shadowOf(planning).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();

            List<Polyline> lines = aMap.getPolylines();
            // a new plan replaces the previous one on the map
            drawn = m == 0 ? lines.size() : drawn;
            // The polyline count from the first pass is the baseline that every later pass must
            // match.
            assertEquals(drawn, lines.size());
            // The marker count stays at five through every mode.
            assertEquals(5, aMap.getMapScreenMarkers().size());
            // The last polyline holds the plan's path: three points for driving, with the pass-by
            // marker in the middle, and two for the other modes.
            List<LatLng> path = field(lines.get(lines.size() - 1), "points");
            // only driving goes through the pass-by marker
            assertEquals(m == 0 ? 3 : 2, path.size());
            assertEquals(new LatLng(31.20, 121.40), path.get(0));
            assertEquals(new LatLng(31.30, 121.40), path.get(path.size() - 1));
            if (m == 0) {
                assertEquals(new LatLng(31.25, 121.45), path.get(1));
            }
            // Sums straight-line segment lengths and truncates to int, giving the figure that
            // formatDistance must have put in the result text.
            float metres = 0;
            for (int i = 1; i < path.size(); i++) {
                metres += AMapUtils.calculateLineDistance(path.get(i - 1), path.get(i));
            }
            TextView result = main.findViewById(R.id.tvNavigateResult);
            assertEquals(View.VISIBLE, main.findViewById(R.id.llNavigateResult).getVisibility());
            assertEquals(View.VISIBLE, result.getVisibility());
            String text = result.getText().toString();
            assertTrue(text, text.startsWith(modes[1][m] + main.formatDistance((int) metres) + ", "));
            // The duration ends the text as two-digit hours, minutes and seconds.
            assertTrue(text, text.matches(".*, \\d\\d:\\d\\d:\\d\\d"));
            // the camera fits the markers the planning screen published
            LatLng target = aMap.getCameraPosition().target;
            // A worked bound: the camera target lies strictly between the fix at 31.0 and the
            // farthest marker at 31.30.
            assertTrue(target.latitude > 31.0 && target.latitude < 31.30);
        }
        // clear map takes the plan and the markers off
        main.findViewById(R.id.ivSetting).performClick();
        // The settings panel is opened first, then clear map is chosen.
        main.findViewById(R.id.tvClearMap).performClick();
        assertEquals(0, aMap.getPolylines().size());
        assertEquals(0, aMap.getMapScreenMarkers().size());
    }

    @Test
    public void withoutAFixTheFirstMarkerIsAPlaceLikeAnyOtherInACommaLocale() {
        // Without a fix the planning lists hold only these three markers.
        search("31.20,121.40");
        search("31.25,121.45");
        search("31.30,121.40");
        // The places in the order the spinners list them, newest first.
        LatLng[] places = {new LatLng(31.30, 121.40), new LatLng(31.25, 121.45), new LatLng(31.20, 121.40)};
        Locale locale = Locale.getDefault();
        // Germany's locale writes decimals with a comma. The default locale is restored in
        // finally, so later tests see the usual locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            for (int from = 0; from < 2; from++) {
                shadowOf(main).clickMenuItem(R.id.miRoutePlanning);
                ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
                RoutePlanningActivity2 planning = Robolectric.buildActivity(RoutePlanningActivity2.class, request.intent)
                        .setup().get();
                ((Spinner) planning.findViewById(R.id.spFrom)).setSelection(from);
                // Only the From spinner is changed. Worked: from 0 gives 31.30 → 31.25 → 31.20,
                // and from 1 gives 31.25 → 31.30 → 31.20.
                shadowOf(Looper.getMainLooper()).idle();
                planning.findViewById(R.id.btnNavigate).performClick();
                Intent result = shadowOf(planning).getResultIntent();
                // The default is true, so this passes only if the extra is present and false.
                assertFalse(result.getBooleanExtra("com.privilia.android.chinadriving.navigationFromCurrentLocation", true));
                shadowOf(main).receiveResult(request.intent, 10, result);
                shadowOf(Looper.getMainLooper()).idle();
                // The last polyline is the path of this pass's plan.
                List<LatLng> path = field(aMap.getPolylines().get(aMap.getPolylines().size() - 1), "points");
                assertEquals(Arrays.asList(places[from], places[1 - from], places[2]), path);
            }
        } finally {
            Locale.setDefault(locale);
        }
        // a list holding only the current position opens with no pass-by point
        MyApplication.markers = new ArrayList<>(Collections.singletonList(new MarkerBean(0L, 31.0, 121.0,
                main.getString(R.string.current_position), "", 0, 0L, false)));
        // Built without an intent after the shared marker list has been replaced.
        RoutePlanningActivity2 alone = Robolectric.buildActivity(RoutePlanningActivity2.class).setup().get();
        assertEquals("", ((TextView) alone.findViewById(R.id.tvPassby)).getText().toString());
    }

    @Test
    public void navigatingToAMarkerFromItsInfoWindowDrawsTheRouteFromTheCurrentPosition() {
        startLocationService(31.0, 121.0);
        search("31.30,121.40");
        // The marker is found by position. The map's stored click and info-window listeners are
        // then called directly, as a tap would call them.
        Marker marker = markerAt(31.30, 121.40);
        ((AMap.OnMarkerClickListener) field(aMap, "markerClickListener")).onMarkerClick(marker);
        ((AMap.OnInfoWindowClickListener) field(aMap, "infoWindowClickListener")).onInfoWindowClick(marker);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The info-window click must start the long-press route screen for a result.
        assertEquals(LongPressRouteListActivity.class.getName(), request.intent.getComponent().getClassName());

        LongPressRouteListActivity window = Robolectric.buildActivity(LongPressRouteListActivity.class,
                request.intent).setup().get();
        // Navigate, then walking mode, then confirm. The screen finishes with result code 7, which
        // is handed back unchanged.
        window.findViewById(R.id.llNavigate).performClick();
        window.findViewById(R.id.ivWalk).performClick();
        window.findViewById(R.id.btnConfirm).performClick();
        assertEquals(7, shadowOf(window).getResultCode());
        shadowOf(main).receiveResult(request.intent, 7, shadowOf(window).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        List<Polyline> lines = aMap.getPolylines();
        List<LatLng> path = field(lines.get(lines.size() - 1), "points");
        // The path starts at the simulated fix, 31.0,121.0, and ends at the marker.
        assertEquals(new LatLng(31.0, 121.0), path.get(0));
        assertEquals(new LatLng(31.30, 121.40), path.get(path.size() - 1));
        String text = ((TextView) main.findViewById(R.id.tvNavigateResult)).getText().toString();
        assertTrue(text, text.startsWith("Walking: "));
    }

    @Test
    public void theOfflineMapMenuOpensTheOfflineMapScreen() {
        shadowOf(main).clickMenuItem(R.id.miOfflineMap);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), started.getComponent().getClassName());
        // This only checks that the offline-map screen can be created from that intent without
        // throwing.
        Robolectric.buildActivity(OfflineMapActivity.class, started).setup();
    }

    /** The position service gets a GPS fix and passes it to the map. */
    private void startLocationService(double lat, double lng) {
        // The service is created and started with start id 1 before the fix is simulated.
        Robolectric.buildService(APL.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so that the simulated fix below is delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current wall-clock time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in map keeps: a line's points, the listener for a touch it never has. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        // getDeclaredField searches the runtime class only, not its superclasses. A wrong T
        // surfaces as a ClassCastException at the caller, and reflection failures become an
        // AssertionError that fails the test.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

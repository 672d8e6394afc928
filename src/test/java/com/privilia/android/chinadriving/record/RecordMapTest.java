/*
 * Tests MainActivity4 on Robolectric's LocationManager, both recording a route and working the
 * marker list. setUp grants fine location, empties the route, position and marker tables, and
 * resets the static recording mode. To record, a test builds the APL service that the activity
 * starts, and drive() feeds it GPS fixes. Stopping either opens SaveRouteInfoActivity (request
 * 101), whose result the test hands back, or saves at once when auto-save is set. The marker test
 * opens the overflow screen (request 118) and replays its result codes: 4 renames, 7 routes to the
 * marker and 3 deletes.
 */
package com.privilia.android.chinadriving.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.privilia.android.chinadriving.APL;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** MainActivity4: a route recorded through APL and named, and the marker list's overflow. */
@RunWith(RobolectricTestRunner.class)
public class RecordMapTest {
    /**
     * The prefix of the app's intent extra names, as the overflow screen's intents use them.
     */
    private static final String X = "com.privilia.android.chinadriving.";
    private RouteDatabase db;
    private MainActivity4 activity;
    private AMap aMap;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        db = new RouteDatabase(app);
        db.open();
        for (String table : new String[] {"tRoute", "tPosition", "tMarker"}) {
            db.execSql("DELETE FROM " + table);
        }
        // recordMode is static, so it is reset here to keep one test's mode out of the next.
        MyApplication.recordMode = RouteStorageMode.NONE;
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** Four fixes 0.002° apart northwards from the latitude, at the speed (m/s). */
    private static void drive(LocationManager locations, double latitude, float speed) {
        for (int i = 0; i < 4; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // 0.002° of latitude is about 222 m, so four fixes span 0.006°, about 667 m.
            fix.setLatitude(latitude + i * 0.002);
            fix.setLongitude(121.40);
            fix.setAltitude(12);
            fix.setAccuracy(5);
            fix.setSpeed(speed);
            // Adds i ms so that every fix carries its own time.
            fix.setTime(System.currentTimeMillis() + i);
            // Uses the shadow clock, which the 30 s idle below moves forward, so consecutive fixes
            // are 30 s apart.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // APL asks for a fix every 30 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        // Lets posted setup work run before the map is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        aMap = ((TextureMapView) activity.findViewById(R.id.mapView)).getMap();
    }

    @Test
    public void recordedRouteIsNamedStoredAndPrepended() throws Exception {
        open();
        // Robolectric does not run started services, so the test builds the requested one itself.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(APL.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1.
        Robolectric.buildService(APL.class, service).create().startCommand(0, 1);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider, the one that the location client requests updates from.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        activity.findViewById(R.id.btnRecord).performClick();
        // The button turns into a stop button while recording.
        assertEquals(activity.getString(R.string.label_stop), ((TextView) activity.findViewById(R.id.btnRecord)).getText());
        drive(locations, 31.20, 0f);
        // the live track and the chart have every fix; APL stored those after the first
        assertEquals(4, activity.liveTrack.getPointCount());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llChart).getVisibility());
        // Four fixes arrive, and three are stored, counted from the route's begin time.
        assertEquals(3, db.countPositionsFrom(ChinaDrivingUtils.getLongPref(activity, "ROUTE_BEGIN_TIME", 0L)));

        activity.findViewById(R.id.btnRecord).performClick();
        IntentForResult naming = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, naming.requestCode);
        SaveRouteInfoActivity form = Robolectric.buildActivity(SaveRouteInfoActivity.class, naming.intent).setup().get();
        ((EditText) form.findViewById(R.id.etRouteName)).setText("Harbour walk");
        ((Spinner) form.findViewById(R.id.spRouteType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.btnSave).performClick();
        // The form's result is passed back by hand, because Robolectric does not deliver it.
        shadowOf(activity).receiveResult(naming.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        MyRouteBean saved = db.getRecentRoutes(1).get(0);
        assertEquals("Harbour walk", saved.getRouteName());
        // Spinner position 1 is expected to map to route type 1102.
        assertEquals(1102, saved.getRouteType());
        // The stored distance runs from the second fix to the last: 0.004° is about 445 m, within
        // 5 m.
        assertEquals(ChinaDrivingUtils.calculateDistance(31.202, 121.40, 31.206, 121.40), saved.getDistance(), 5);
        // The begin time goes back to 0 after saving; the -1 default tells a missing pref apart
        // from 0.
        assertEquals(0L, ChinaDrivingUtils.getLongPref(activity, "ROUTE_BEGIN_TIME", -1L));
        assertTrue(MyApplication.routeListDirty);
        // prepended in the panel and drawn, selected
        ListView routes = activity.findViewById(R.id.lvRouteList);
        assertEquals(saved.getLid(), ((MyRouteBean) routes.getAdapter().getItem(0)).getLid());
        assertTrue(((MyRouteBean) routes.getAdapter().getItem(0)).getSelected());
        android.widget.ImageView icon = routes.getAdapter().getView(0, null, routes).findViewById(R.id.ivRouteType);
        assertEquals(R.drawable.ic_route_type_1102, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The drawn line has the three stored positions, not the four live ones.
        assertEquals(3, aMap.getPolylines().get(0).getPoints().size());
        // the first route on a fresh install shows at once, in place of the hint
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llRouteList).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.tvHintOfNothing).getVisibility());

        // the next route, saved without asking as set, has its own totals
        ChinaDrivingUtils.saveDefaultBooleanPref(activity, "pref_auto_save_route_when_stopped", true);
        activity.findViewById(R.id.btnRecord).performClick();
        drive(locations, 31.21, 5f);
        // The expected total runs from 31.206, the last fix of the first route, to 31.216, the
        // last fix here: 0.010° is about 1112 m, within 5 m.
        assertEquals(ChinaDrivingUtils.calculateDistance(31.206, 121.40, 31.216, 121.40),
                ChinaDrivingUtils.getFloatPref(activity, "ROUTE_DISTANCE", 0f), 5);
        activity.findViewById(R.id.btnRecord).performClick();
        // Null confirms that no naming form was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        MyRouteBean next = db.getRecentRoutes(1).get(0);
        assertTrue(next.getRouteName().startsWith(activity.getString(R.string.routeNameBeginFrom)));
        // 5 m/s × 3.6 gives 18 km/h.
        assertEquals(18f, next.getMaxSpeed(), 0.01f);
    }

    @Test
    public void markerOverflowRenamesNavigatesAndDeletesAndTheListExports() throws Exception {
        // Saved a second in the past so that the query getMarkers(0, now) includes it.
        long mid = db.saveMarker(System.currentTimeMillis() - 1000, 31.25, 121.45, "Gate", 0);
        open();
        activity.findViewById(R.id.tvMarkerList).performClick();
        ListView markers = activity.findViewById(R.id.lvMarkerList);
        // Clicking the item is expected to put the marker on the map.
        markers.performItemClick(markers.getAdapter().getView(0, null, markers), 0, 0);
        assertEquals(1, aMap.getMapScreenMarkers().size());

        markers.getAdapter().getView(0, null, markers).findViewById(R.id.ivOverflow).performClick();
        IntentForResult overflow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(118, overflow.requestCode);
        assertEquals(LongPressRouteListActivity.class.getName(), overflow.intent.getComponent().getClassName());
        assertEquals(mid, overflow.intent.getLongExtra(X + "intentExtraName_markerBeanId", -1));

        // Result code 4 with a name and a colour renames the marker in the database and on the
        // map.
        shadowOf(activity).receiveResult(overflow.intent, 4, new Intent()
                .putExtra(X + "intentExtraName_markerName", "North gate").putExtra(X + "intentExtraName_markerColorId", 2));
        MarkerBean renamed = db.getMarkers(0, System.currentTimeMillis()).get(0);
        assertEquals("North gate", renamed.getTitle());
        assertEquals(2, renamed.getColor());
        assertEquals("North gate", aMap.getMapScreenMarkers().get(0).getTitle());

        // 7: a path from the last fix to the marker
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.20);
        fix.setLongitude(121.40);
        Intent position = new Intent("com.example.android.chinadriving.positionDisplay")
                .putExtra("com.example.android.chinadriving.intentExtraName_position", fix);
        // sendBroadcastSync delivers at once, so the activity already has a last fix when code 7
        // asks for a path from it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcastSync(position);
        // Code 7 with a walking mode is expected to draw one path.
        shadowOf(activity).receiveResult(overflow.intent, 7, new Intent().putExtra(X + "navigationMode", "walking"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, aMap.getPolylines().size());

        shadowOf(activity).clickMenuItem(R.id.miExportMarkers);
        // Exported files go under the app's external files dir, in "export"; exactly one is
        // expected.
        java.io.File[] exported = new java.io.File(activity.getExternalFilesDir(null), "export").listFiles();
        assertEquals(1, exported.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(exported[0].toPath())).contains("North gate"));

        // Code 3 deletes the marker from both the database and the list.
        shadowOf(activity).receiveResult(overflow.intent, 3, null);
        assertEquals(0, db.getMarkers(0, System.currentTimeMillis()).size());
        assertEquals(0, markers.getAdapter().getCount());
    }
}

/*
 * Robolectric tests that drive MainActivity5's record, pause, stop and detail buttons, feed GPS
 * fixes through the shadowed LocationManager to the APL service, and check the map, the on-screen
 * figures and what RouteDatabase holds afterwards. Setup clears the broadcast manager singleton
 * and the tPosition table, builds the activity, and then starts APL from the intent the activity
 * queued. Each fix first moves the main looper's clock a second. waitPastFix sleeps in real time,
 * because stored positions are compared with the clock. Tests read ROUTE_ID right after the first
 * start click to find the route that stop later saves or discards.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.maps.model.Polyline;
import com.privilia.android.chinadriving.APL;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.MyRouteBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import replacement.server.ReplacementServer;

/**
 * Recording a route on the map: fixes reach APL through the location stand-in, APL stores them, the map and the
 * details page show the trip, and stopping saves the route (or says there is nothing to save).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Application app;
    /**
     * Kept so a test can drive the activity's lifecycle (pause, stop, restart) and check the
     * service intents each step sends.
     */
    private ActivityController<MainActivity5> controller;
    private MainActivity5 activity;
    private LocationManager locationManager;

    @Before
    public void startMainScreenAndLocationService() {
        // A phone process has one application; here each test has its own, so the broadcast manager that the
        // last test kept (with that test's application) goes.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The database outlives a test here: earlier tests' fixes must not count as this trip's.
        RouteDatabase db = new RouteDatabase(app);
        db.open();
        db.execSql("DELETE FROM tPosition");
        db.close();
        // setup() takes the activity through create, start, resume and visible, so its views and
        // its service start are in place before the looper runs.
        controller = Robolectric.buildActivity(MainActivity5.class).setup();
        activity = controller.get();
        // Runs what the activity posted on start-up, so the service intent has been queued before
        // getNextStartedService reads it.
        idle();
        // MainActivity5 starts APL with the on-screen interval; here the host runs it.
        Robolectric.buildService(APL.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void idle() {
        // Runs every task already due on the main looper at its current fake time; delayed tasks
        // stay queued until the clock is moved.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A fix at step i along a line to the north, 4.4 m and half a second apart, at 10 m/s. The host hands a
     * listener fixes no closer than its interval (APL asks for the settings' on-screen 1 s), so its clock moves on
     * first.
     */
    private void fix(int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 0.00004 degrees of latitude is about 4.45 m, so fix 2 lies about 8.9 m north of fix 0.
        fix.setLatitude(31.2 + i * 0.00004);
        fix.setLongitude(121.4);
        // 10 m/s is 36 km/h or about 22.4 mi/h, the speeds the tests expect on screen.
        fix.setSpeed(10f);
        // Fix times run 500 ms apart from the start: fix 0 at +500 ms, fix 1 at +1000 ms, fix 5 at
        // +3000 ms.
        fix.setTime(activity.liveStartTime + 500L * (i + 1));
        // Taken from the shadowed SystemClock, which idleFor has just moved, so the fix's age
        // agrees with the looper's clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        idle();
    }

    /** Stored positions count up to the stop, so the clock must pass the fix's time first. */
    private void waitPastFix(int i) throws InterruptedException {
        // Polls every 50 ms; for i = 5 it returns once the wall clock is past liveStartTime +
        // 3000.
        while (System.currentTimeMillis() <= activity.liveStartTime + 500L * (i + 1)) {
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * it returns false if no view matches.
     */
    private boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stop click must start SaveRouteInfoActivity for a result. That screen is built from the
     * same intent, the chosen button sets its result, and receiveResult hands the result back to
     * MainActivity5, because Robolectric does not route results between activities itself.
     */
    private void stopAndAnswer(int buttonId, String name) {
        click(R.id.ivStopRecording);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SaveRouteInfoActivity.class.getName(), save.intent.getComponent().getClassName());
        Activity saveScreen = Robolectric.buildActivity(SaveRouteInfoActivity.class, save.intent).setup().get();
        ((EditText) saveScreen.findViewById(R.id.etRouteName)).setText(name);
        saveScreen.findViewById(buttonId).performClick();
        shadowOf(activity).receiveResult(save.intent, shadowOf(saveScreen).getResultCode(),
                shadowOf(saveScreen).getResultIntent());
        idle();
    }

    /**
     * Scans getRecentRoutes(0) for the route whose lid equals the id; it returns null when the
     * route was not saved.
     */
    private MyRouteBean savedRoute(RouteDatabase db, long routeId) {
        for (MyRouteBean route : db.getRecentRoutes(0)) {
            if (route.getLid() == routeId) {
                return route;
            }
        }
        return null;
    }

    @Test
    public void recordPauseResumeStopAndSave() throws Exception {
        click(R.id.ivStartRecording);
        // The start click writes ROUTE_ID, so reading it here gives the id under which this trip
        // is saved.
        long routeId = ChinaDrivingUtils.getLongPref(app, "ROUTE_ID", -1L);
        fix(0);
        fix(1);
        fix(2);
        // The live track, the speed and the running time show on the map.
        Polyline track = activity.mapFragment.aMap.getPolylines().get(0);
        // One track point per fix: fixes 0, 1 and 2.
        assertEquals(3, track.getPoints().size());
        assertEquals(31.2 + 2 * 0.00004, activity.mapFragment.aMap.getMyLocation().getLatitude(), 1e-9);
        assertEquals("36.0 km/h", text(R.id.tvSpeed2));
        // The running time shows from its first whole second on.
        waitPastFix(1);
        // Moving the looper clock a second lets the once-a-second display update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.tvDuration2).matches("00:00:\\d\\d"));

        // The details page shows the trip and its chart, which takes the fixes as they come.
        click(R.id.btnDetail);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llChart).getVisibility());
        // Fixes 0 to 2 are two steps of about 4.45 m, about 8.9 m, shown here as "9".
        assertEquals("9", text(R.id.tvDistance));
        click(R.id.btnMap);

        // Paused, a fix adds nothing; the first fix after resuming is only the new anchor.
        click(R.id.ivStartRecording);
        fix(3);
        click(R.id.ivStartRecording);
        fix(4);
        fix(5);

        // Back on the save screen goes on recording; save stores the route.
        waitPastFix(5);
        stopAndAnswer(R.id.btnBack, "");
        // A nonzero liveStartTime means recording is still running; saving sets it back to 0.
        assertTrue(activity.liveStartTime > 0);
        stopAndAnswer(R.id.btnSave, "Test drive");
        assertEquals(0, activity.liveStartTime);

        RouteDatabase db = new RouteDatabase(app);
        db.open();
        MyRouteBean route = savedRoute(db, routeId);
        assertEquals("Test drive", route.getRouteName());
        // Stored: fixes 1, 2 and 5, four steps apart in all.
        assertEquals(3, db.getRoutePoints(routeId).size());
        // Four steps of about 4.45 m come to about 17.8 m, within 0.5 m of the 17.6 m expected.
        assertEquals(4 * 4.4f, route.getDistance(), 0.5f);
        // The top speed is the fixes' 10 m/s, stored as 36 km/h.
        assertEquals(36f, route.getMaxSpeed(), 0.01f);
        db.close();
    }

    @Test
    public void stopWithoutPointsDiscardAndAutoSave() throws Exception {
        click(R.id.ivStartRecording);
        // Stopping with no stored fixes opens no save screen.
        click(R.id.ivStopRecording);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.noPoints_saveRouteFailed)));
        assertEquals(0, activity.liveStartTime);

        RouteDatabase db = new RouteDatabase(app);
        db.open();
        click(R.id.ivStartRecording);
        long routeId = ChinaDrivingUtils.getLongPref(app, "ROUTE_ID", -1L);
        fix(0);
        fix(1);
        waitPastFix(1);
        stopAndAnswer(R.id.btnDiscard, "");
        assertEquals(0, activity.liveStartTime);
        // Discarding leaves no positions under the discarded route's id.
        assertEquals(0, db.getRoutePoints(routeId).size());

        // The auto-save setting saves without asking.
        ChinaDrivingUtils.saveDefaultBooleanPref(app, "pref_auto_save_route_when_stopped", true);
        click(R.id.ivStartRecording);
        routeId = ChinaDrivingUtils.getLongPref(app, "ROUTE_ID", -1L);
        fix(0);
        fix(1);
        waitPastFix(1);
        // stopped a while after a pause: the pause is not recording time
        click(R.id.ivStartRecording);
        // Recording time is taken at the pause click; the sleep that follows must not add to the
        // saved duration.
        long recorded = System.currentTimeMillis() - activity.liveStartTime;
        Thread.sleep(1000);
        click(R.id.ivStopRecording);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        MyRouteBean route = savedRoute(db, routeId);
        assertTrue(route.getDuration() <= recorded);
        // The auto-saved route is stored with type 1105.
        assertEquals(1105, route.getRouteType());
        assertTrue(route.getRouteName().startsWith(activity.getString(R.string.routeNameBeginFrom)));
        // Fix 0 counts too: it is measured from the last fix before the start.
        assertEquals(2, db.getRoutePoints(routeId).size());
        // its own maximum, though the discarded route before it had the same
        assertEquals(36f, route.getMaxSpeed(), 0.01f);
        db.close();
    }

    @Test
    public void theServiceKeepsTheCpuAwakeAndALiveBroadcastBegunAgainUploadsAtOnce() {
        // The wake lock belongs to the APL service started in setup; it is held before any
        // recording begins.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ReplacementServer.start();
        click(R.id.ivStartRecording);
        // A begin time of now makes the next fix count as a live broadcast upload; the count goes
        // up by one per fix.
        ChinaDrivingUtils.saveLongPref(app, "pref_live_broadcast_begin_time", System.currentTimeMillis());
        fix(0);
        assertEquals(1, ChinaDrivingUtils.getIntPref(app, "pref_live_broadcast_number", 0));
        // stopped, which resets the count, and begun again while the service runs
        ChinaDrivingUtils.saveIntPref(app, "pref_live_broadcast_number", 0);
        ChinaDrivingUtils.saveLongPref(app, "pref_live_broadcast_begin_time", System.currentTimeMillis());
        fix(1);
        assertEquals(1, ChinaDrivingUtils.getIntPref(app, "pref_live_broadcast_number", 0));
    }

    @Test
    public void theSettingsApplyOnScreenOffScreenAndWhenTheScreenComesBack() {
        click(R.id.ivStartRecording);
        fix(0);
        fix(1);
        fix(2);
        // the running time and distance show each whole second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three fixes are two steps of about 4.45 m, shown with one decimal as "8.9m".
        assertEquals("8.9m", text(R.id.tvDistance2));
        // Foreground interval 2 s, background interval 5 s, and distance unit "2", which gives the
        // mile readings checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_location_interval_foreground", "2")
                .putString("pref_location_interval_background", "5").putString("pref_distance_unit", "2").commit();
        String interval = "com.example.android.chinadriving.intentExtraName_locationInterval";
        // Clears earlier service starts, so each getNextStartedService below returns the intent
        // sent by that lifecycle step.
        shadowOf(app).clearStartedServices();
        // Going off screen restarts the service with the background interval.
        controller.pause().stop();
        assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra(interval, 0));
        controller.restart().resume();
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra(interval, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 8.9 m is about 0.0055 mi, shown with two decimals as "0.01mi".
        assertEquals("0.01mi", text(R.id.tvDistance2));
        fix(3);
        // 10 m/s is about 22.37 mi/h, shown as "22.4 mi/h".
        assertEquals("22.4 mi/h", text(R.id.tvSpeed2));
        // a cleared interval counts as its default
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_location_interval_foreground", "").commit();
        controller.pause().resume();
        // The empty foreground interval falls back to 1 s.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(interval, 0));
    }
}

/*
 * Drives MyRouteDetailActivity under Robolectric with a route stored by MyRoutesTest.storeRoute
 * and placed in MyApplication.currentRoute before the activity is built. The tests read what was
 * drawn from the AMap of the activity's map view and open the replay through the menu and its
 * setting dialog. They answer started activities through the shadow, so the edit, screen-capture
 * and export flows run without real screens. One test drives RouteMoveAnimator directly, and one
 * builds ScreenRecordService by hand from the intent the activity started.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.privilia.android.chinadriving.animation.AnimationSettingFragment;
import com.privilia.android.chinadriving.animation.RouteMoveAnimator;
import com.privilia.android.chinadriving.animation.ScreenRecordService;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.main.MyRoutesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** MyRouteDetailActivity: the route drawn on its map, its replay (filmed on request), its edit and export. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailTest {
    private MyApplication app;
    private RouteDatabase db;
    private MyRouteDetailActivity detail;
    private AMap map;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        db = new RouteDatabase(app);
        db.open();
        for (String table : new String[]{"tRoute", "tRoutePause", "tPosition", "tMarker"}) {
            db.execSql("DELETE FROM " + table);
        }
        MyRoutesTest.storeRoute(db, "Hill ride", 30.0, 1);
        // Set before the activity is built, so the route is in place when the activity starts and
        // draws it.
        MyApplication.currentRoute = db.getMyRoutes(10, 0, 0).get(0);
        // A replay duration of 1 keeps the replay short enough for waitFor to see it end.
        // Recording switched off keeps Play from asking for a screen capture unless a test ticks
        // the box.
        ChinaDrivingUtils.saveIntPref(app, "PREF_ANIMATION_DURATION", 1);
        ChinaDrivingUtils.saveBooleanPref(app, "PREF_RECORD_VIDEO", false);
        detail = Robolectric.buildActivity(MyRouteDetailActivity.class).setup().get();
        // Idling the main looper runs work the activity posted while starting, such as drawing the
        // track, before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
        map = ((TextureMapView) detail.findViewById(R.id.map)).getMap();
    }

    @After
    public void tearDown() {
        detail.finish();
        db.close();
    }

    /**
     * String.matches needs the whole snippet to fit the pattern; markers without a snippet are
     * skipped.
     */
    private static boolean anySnippet(List<Marker> markers, String regex) {
        for (Marker marker : markers) {
            if (marker.getSnippet() != null && marker.getSnippet().matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /** The replay dialog, opened from the menu. */
    private Dialog replayDialog() {
        // The menu click shows the setting fragment. The idle lets its transaction and dialog
        // complete before the fragment is looked up by its tag.
        shadowOf(detail).clickMenuItem(R.id.miReplay);
        shadowOf(Looper.getMainLooper()).idle();
        return ((AnimationSettingFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("animationSetting")).getDialog();
    }

    /**
     * The replay's moving point is taken as the last marker on the map, because it is added after
     * the track's own markers.
     */
    private Marker movingPoint() {
        List<Marker> markers = map.getMapScreenMarkers();
        return markers.get(markers.size() - 1);
    }

    @Test
    public void trackIsDrawnWithItsMarkersAndTheReplayMovesAPointAlongIt() throws Exception {
        // The stored track is one polyline, with a stop marker and distance labels of the form
        // 1.23km.
        assertEquals(1, map.getPolylines().size());
        List<Marker> markers = map.getMapScreenMarkers();
        assertTrue(anySnippet(markers, "Stop: .*"));
        assertTrue(anySnippet(markers, "\\d\\.\\d\\dkm"));
        // arrows, with the speed of the fix
        assertTrue(anySnippet(markers, "57\\.6km/h.*"));

        // The moving point is fetched once, right after Play, and the wait below watches that same
        // marker.
        replayDialog().findViewById(R.id.btnPlay).performClick();
        Marker point = movingPoint();
        // The last fix of the stored track: latitude rises by 0.003 per fix from 30.0, so with
        // FIXES fixes the end lies at 30.0 + (FIXES - 1) × 0.003.
        LatLng end = new LatLng(30.0 + (MyRoutesTest.FIXES - 1) * 0.003, 121.4);
        // The replay has reached its end once a second polyline, the replayed part, exists and the
        // point sits within 1e-4 degree of the last fix.
        MyRoutesTest.waitFor(() -> map.getPolylines().size() == 2
                && Math.abs(point.getPosition().latitude - end.latitude) < 1e-4);
        // Only the moving point was added; the track's markers are all still there.
        assertEquals(markers.size() + 1, map.getMapScreenMarkers().size());
    }

    @Test
    public void aReplayPausedWhileAFrameIsDrawnStaysPausedAndAStoppedOneIsNotReportedComplete() throws Exception {
        // A standalone animator on the detail map with a marker of its own; the colour and the
        // last argument are passed as they stand.
        RouteMoveAnimator animator = new RouteMoveAnimator(map, map.addMarker(new MarkerOptions()), 0xff0000ff, 5);
        // A one-element array lets the listener record the outcome; null means onFinished has not
        // been called yet.
        Boolean[] completed = new Boolean[1];
        animator.setMoveListener(new RouteMoveAnimator.MoveListener() {
            @Override
            public void move(double distance) {
                // the user pauses while the move thread draws this frame, at the middle point
                Thread pause = new Thread(animator::pause);
                pause.start();
                try {
                    pause.join(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onFinished(boolean isCompleted) {
                completed[0] = isCompleted;
            }
        });
        animator.setPoints(Arrays.asList(new LatLng(30.0, 121.4), new LatLng(30.01, 121.4), new LatLng(30.02, 121.4)));
        animator.setDuration(1);
        animator.start();
        Thread.sleep(1500);
        // No onFinished call after 1.5 s shows that the pause taken in the middle of a frame held.
        assertNull(completed[0]);
        // reset stops the paused replay, which must then be reported as finished but not
        // completed.
        animator.reset();
        MyRoutesTest.waitFor(() -> completed[0] != null);
        assertFalse(completed[0]);
        animator.destroy();
    }

    /** The system's grant of a screen capture: a projection that the system may stop, and that counts its stops. */
    private static Intent captureGrant(IMediaProjectionCallback[] system, int[] stops) {
        Binder binder = new Binder();
        // A dynamic proxy implements the projection interface: a start call hands over the
        // callback the system would later invoke, and each stop call is counted.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        system[0] = (IMediaProjectionCallback) args[0];
                    } else if (method.getName().equals("stop")) {
                        stops[0]++;
                    }
                    // Every other call gets a neutral answer by its return type: the binder for
                    // IBinder, true for boolean, 0 for int and null otherwise.
                    Class<?> type = method.getReturnType();
                    return type == IBinder.class ? binder : type == boolean.class ? true : type == int.class ? 0 : null;
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so a
        // projection built from the binder calls it directly within the process.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The binder goes under the key that MediaProjectionManager reads when it turns a consent
        // result into a projection.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    @Test
    public void replayIsFilmedWhenAskedFor() throws Exception {
        Dialog dialog = replayDialog();
        // Ticking the box stores the choice in preferences at once, as the next line checks.
        dialog.findViewById(R.id.cbxVideo).performClick();
        assertTrue(ChinaDrivingUtils.getBooleanPref(app, "PREF_RECORD_VIDEO", false));
        dialog.findViewById(R.id.btnPlay).performClick();
        // the user's consent to the screen capture starts the recording service
        ShadowActivity.IntentForResult consent = shadowOf(detail).getNextStartedActivityForResult();
        IMediaProjectionCallback[] system = new IMediaProjectionCallback[1];
        int[] stops = new int[1];
        // Handing back the consent with RESULT_OK and the grant starts the recording service,
        // which is then read from the application's started-service queue.
        shadowOf(detail).receiveResult(consent.intent, Activity.RESULT_OK, captureGrant(system, stops));
        Intent recording = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), recording.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, recording.getIntExtra("code", 0));
        // The file name is the route name with its space removed, after the ChinaDriving_ prefix
        // and before .mp4.
        assertEquals("ChinaDriving_Hillride.mp4", recording.getStringExtra("fname"));
        // it stops with the replay
        MyRoutesTest.waitFor(() -> shadowOf(detail).getNextStoppedService() != null);
        // the service, in the foreground, films the screen through a display until the system stops it
        ServiceController<ScreenRecordService> controller = Robolectric.buildService(ScreenRecordService.class,
                recording).create().startCommand(0, 1);
        ScreenRecordService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Display[] displays = app.getSystemService(DisplayManager.class).getDisplays();
        // The service's virtual display, named VD, is the last one the display manager lists.
        assertEquals("VD", displays[displays.length - 1].getName());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Calling the callback captured at start acts as the system ending the capture; the idle
        // runs the service's reaction on the main looper.
        system[0].onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // ended, it stops the projection once; the recorder, not the projection, is stopped before release
        controller.destroy();
        // Destroying the ended service stops the projection exactly once.
        assertEquals(1, stops[0]);

        // a refused grant gives no projection: the service stops itself
        ScreenRecordService refused = Robolectric.buildService(ScreenRecordService.class,
                new Intent(recording).putExtra("code", Activity.RESULT_CANCELED)).create().startCommand(0, 2).get();
        assertTrue(shadowOf(refused).isStoppedBySelf());
    }

    @Test
    public void editedRouteIsSavedAndRedrawnAndTheListToldByResult11ExportGoesToAFile() throws Exception {
        shadowOf(detail).clickMenuItem(R.id.miEditRoute);
        // The edit menu starts the editor for a result; building the editor from that intent opens
        // it on this route.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        LongPressRouteListActivity editor = Robolectric.buildActivity(LongPressRouteListActivity.class, edit)
                .setup().get();
        ((EditText) editor.findViewById(R.id.etRouteName)).setText("Hill climb");
        ((EditText) editor.findViewById(R.id.etRouteWidth)).setText("7");
        ((EditText) editor.findViewById(R.id.etSpeedThreshold)).setText("40");
        editor.findViewById(R.id.etRouteColor).performClick();
        // The colour field opens a picker for a result, answered here with the colour extra the
        // editor reads.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", 0xffaa0000));
        editor.findViewById(R.id.cbxDefaultSetting1).performClick();
        editor.findViewById(R.id.btnConfirm).performClick();
        // Confirm finishes the editor, and its result code and intent are passed back to the
        // detail screen as the system would pass them.
        shadowOf(detail).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        MyRouteBean saved = db.getMyRoutes(10, 0, 0).get(0);
        assertEquals("Hill climb", saved.getRouteName());
        assertEquals(7, saved.getWidth());
        assertEquals(40, saved.getSpeedThreshold());
        // "use as default": the next new route gets its colour and width
        assertEquals(0xffaa0000, ChinaDrivingUtils.getRouteLineColor(app));
        assertEquals(7, ChinaDrivingUtils.getRouteLineWidth(app));
        // 40 km/h drops every step of the 60 km/h track
        assertEquals(0f, saved.getDistance(), 0.01f);
        // The detail screen in turn sets result 11 for the route list. Its title follows the new
        // name, and the track is redrawn in place, still one polyline.
        assertEquals(11, shadowOf(detail).getResultCode());
        assertEquals("Hill climb", detail.getTitle().toString());
        assertEquals(1, map.getPolylines().size());

        shadowOf(detail).clickMenuItem(R.id.miExportRoute);
        Intent export = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The export screen's answer: result code 8 with CSV as the type and PHONE as the target,
        // which writes the file into the app's external files.
        shadowOf(detail).receiveResult(export, 8, new Intent()
                .putExtra("com.privilia.android.chinadriving.exportType", "CSV")
                .putExtra("com.privilia.android.chinadriving.exportTo", "PHONE"));
        // The file name carries the new name without its space and more text before .csv, so the
        // test filters by prefix and extension.
        File[] files = new File(app.getExternalFilesDir(null), "export")
                .listFiles((dir, name) -> name.startsWith("ChinaDriving_Hillclimb_") && name.endsWith(".csv"));
        assertEquals(1, files.length);
    }
}

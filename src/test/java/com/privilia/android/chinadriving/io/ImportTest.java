/*
 * Exercises the import screen with files the app itself writes. Before each test, a route named
 * Lake is stored with five fixes 20 seconds apart, two markers and a route record, and it is made
 * MyApplication.currentRoute. importAgain then deletes the three tables, clears the route-list
 * flags, clicks the choose button, answers the GET_CONTENT request with the document and waits for
 * the progress bar to go. So every assertion after it reads only what the import wrote back.
 * Further tests cover a malformed GPX file, a file of the wrong type, and a KML track whose
 * unreadable time must roll back the rows it had started.
 */
package com.privilia.android.chinadriving.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.io.gpx.GpxExporter;
import com.privilia.android.chinadriving.io.kml.KmlReader;
import com.privilia.android.chinadriving.io.kml.RouteKmlWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Import of the GPX and KML files the app exports: a stored route is exported, taken out of the
 * database, and chosen on the import screen; it comes back with its points, markers and type.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Base time for every fix, marker and route bound below. The five fixes run from T0 to T0 +
     * 80000.
     */
    private static final long T0 = 1700000000000L;
    private ImportActivity screen;
    private RouteDatabase db;

    @Before
    public void storeRoute() {
        // The screen doubles as the Context for the database, the exporters and the file
        // directories.
        screen = Robolectric.buildActivity(ImportActivity.class).setup().get();
        db = new RouteDatabase(screen);
        db.open();
        // Emptied first so that getRecentRoutes(0).get(0) can only be this route.
        for (String table : new String[]{"tRoute", "tPosition", "tMarker"}) {
            db.execSql("DELETE FROM " + table);
        }
        for (int i = 0; i < 5; i++) {
            Location fix = new Location("gps");
            // Worked values: latitude rises by 0.001 per fix, from 31.000 to 31.004. Altitude goes
            // from 10 to 14, and time goes from T0 to T0 + 80000 in steps of 20000.
            fix.setLatitude(31.0 + i * 0.001);
            fix.setLongitude(121.0);
            fix.setAltitude(10 + i);
            fix.setSpeed(5f);
            fix.setTime(T0 + i * 20000L);
            db.savePosition(fix);
        }
        // Both markers fall between fixes, inside the route's time span, so an export of the route
        // covers them.
        db.saveMarker(T0 + 10000L, 31.001, 121.0, "Gate", 0);
        db.saveMarker(T0 + 50000L, 31.003, 121.0, "Bridge", 0);
        long id = db.saveRouteStart("Lake");
        // The end time T0 + 80000 matches the last fix. The type 1103 is what the KML round trip
        // must bring back.
        db.updateRouteInfo(id, "Lake", "", 1103, T0, T0 + 80000L, 0, 444f, 18f, 20f);
        // The route just saved is the only one stored, and it becomes the application's current
        // route.
        MyApplication.currentRoute = db.getRecentRoutes(0).get(0);
    }

    @After
    public void close() {
        db.close();
    }

    /** Takes the exported route out of the database and imports the document through the screen. */
    private void importAgain(Uri document) throws Exception {
        for (String table : new String[]{"tRoute", "tPosition", "tMarker"}) {
            db.execSql("DELETE FROM " + table);
        }
        // Reset here so that a true value afterwards can only come from the import.
        MyApplication.routeListDirty = false;
        MyApplication.routeListChanged = false;
        screen.chooseButton.performClick();
        // The click must have started an activity for result. Its own intent is answered below
        // with the document as data.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        // Polls for up to about 15 seconds, sleeping so the import can work and idling the main
        // looper so its result reaches the views. The loop stops as soon as the bar is no longer
        // VISIBLE.
        for (int i = 0; i < 1500 && screen.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // GONE, not merely INVISIBLE, is the state that marks the import as finished.
        assertEquals(View.GONE, screen.progressBar.getVisibility());
    }

    /**
     * Returns the most recently modified file with the suffix, or null if none matches. listFiles
     * returns null for a missing directory, and the loop then throws.
     */
    private static File newest(File dir, String suffix) {
        File newest = null;
        for (File file : dir.listFiles()) {
            // With >=, a file later in the listing wins a tie of modification times.
            if (file.getName().endsWith(suffix) && (newest == null || file.lastModified() >= newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        // The end bound T0 + 80001 still takes in a marker stamped exactly at T0 + 80000, the
        // route's end time. The expected lists below show that markers come back newest first.
        for (MarkerBean marker : db.getMarkers(T0, T0 + 80001L)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void exportedGpxIsImportedWithItsPointsAndMarkers() throws Exception {
        // The exporter writes into export/ under the external files directory, and newest picks
        // the file this run produced.
        GpxExporter.exportRoute(screen, db);
        importAgain(Uri.fromFile(newest(new File(screen.getExternalFilesDir(null), "export"), ".gpx")));
        // done, without an error to mail, and the route lists are told to reload
        assertEquals(View.GONE, screen.mailButton.getVisibility());
        assertTrue(MyApplication.routeListDirty && MyApplication.routeListChanged);

        // Only the imported route is stored now, so it is the first recent route.
        MyRouteBean route = db.getRecentRoutes(0).get(0);
        assertEquals("Lake", route.getRouteName());
        assertEquals(T0, route.getBeginTime());
        // All five fixes come back within the route's begin and end times.
        assertEquals(5, db.getLocationBeans(route.getBeginTime(), route.getEndTime(), 0).size());
        // the app's GPX carries no route type: the import's default
        assertEquals(1105, route.getRouteType());
        // each waypoint keeps its own name, without the track's empty description
        assertEquals(List.of("Bridge", "Gate"), markerTitles());
    }

    @Test
    public void exportedKmlIsImportedWithItsTypePointsAndMarkers() throws Exception {
        // The writer is closed before the file is read back.
        RouteKmlWriter writer = new RouteKmlWriter(screen, db);
        writer.export();
        writer.close();
        // chosen from a documents provider: the screen reads it through a copy in temp/
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/Lake.kml");
        // Registering the stream lets the shadow content resolver serve the exported KML under
        // this provider URI.
        shadowOf(screen.getContentResolver()).registerInputStream(document,
                new FileInputStream(newest(new File(screen.getExternalFilesDir(null), "export"), ".kml")));
        importAgain(document);
        // The copy made in temp/ is removed after the import. list() would return null, and the
        // assert throw, if temp/ did not exist.
        assertEquals(0, new File(screen.getExternalFilesDir(null), "temp").list().length);

        MyRouteBean route = db.getRecentRoutes(0).get(0);
        assertEquals("Lake", route.getRouteName());
        assertEquals(1103, route.getRouteType());
        assertEquals(5, db.getLocationBeans(route.getBeginTime(), route.getEndTime(), 0).size());
        // The success message is formatted with the route name and the point count, here Lake and
        // 5.
        assertEquals(screen.getString(R.string.gpx_import_hint, "Lake", 5), screen.messageText.getText().toString());
        // the markers' empty descriptions add nothing to their titles; the track is no marker
        assertEquals(List.of("End", "Bridge", "Gate", "Start"), markerTitles());
    }

    @Test
    public void aBrokenFileShowsItsErrorAndTheMailButton() throws Exception {
        File broken = new File(screen.getCacheDir(), "broken.gpx");
        // A latitude of "north" is not a number, so parsing this waypoint fails.
        Files.write(broken.toPath(), "<gpx><wpt lat=\"north\" lon=\"121\"/></gpx>".getBytes(StandardCharsets.UTF_8));
        importAgain(Uri.fromFile(broken));
        // The message text is passed as the assertion message so that a failure shows it. It must
        // begin with the error string, then ": ", then the exception class.
        assertTrue(screen.messageText.getText().toString(), screen.messageText.getText().toString()
                .startsWith(screen.getString(R.string.gpx_import_error) + ": org.xml.sax.SAXException"));
        assertEquals(View.VISIBLE, screen.mailButton.getVisibility());
        // A failed import leaves the route-list flags as importAgain reset them.
        assertFalse(MyApplication.routeListDirty);

        // a later file of another type has its own message, with nothing to mail
        importAgain(Uri.fromFile(new File(screen.getCacheDir(), "notes.txt")));
        // notes.txt is never written. The message comes from the file's name alone and includes
        // its path.
        assertEquals(screen.getString(R.string.import_wrong_type, new File(screen.getCacheDir(), "notes.txt").getPath()),
                screen.messageText.getText().toString());
        assertEquals(View.GONE, screen.mailButton.getVisibility());
    }

    @Test
    public void aKmlTrackWithAnUnreadableTimeLeavesNoRowsAndNoOpenTransaction() throws Exception {
        // Also removes the fixes from setup, so the count at the end sees only rows this import
        // could have written.
        db.execSql("DELETE FROM tPosition");
        File broken = new File(screen.getCacheDir(), "broken.kml");
        // The first when element is readable and the second is not. So the first point can be
        // written before the parse fails.
        Files.write(broken.toPath(), ("<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Placemark><gx:MultiTrack>"
                + "<gx:Track><when>2023-11-14T22:13:20Z</when><when>noon</when><gx:coord>121 31 10</gx:coord>"
                + "<gx:coord>121 31.001 11</gx:coord></gx:Track></gx:MultiTrack></Placemark></kml>")
                .getBytes(StandardCharsets.UTF_8));
        try {
            // The reader is used directly rather than through the screen, so its SAXException
            // reaches the test. fail() runs only if importFile returns normally.
            new KmlReader(screen, db, broken.getPath(), "kml", true).importFile();
            fail();
        } catch (SAXException e) {
            // The exception's message names the unreadable value.
            assertTrue(e.getMessage(), e.getMessage().contains("Unable to parse time: noon"));
        }
        // the track's first point went back with its transaction, which is over
        assertEquals(0, db.getLocationBeans(T0 - 1000L, T0 + 80000L, 0).size());
    }
}

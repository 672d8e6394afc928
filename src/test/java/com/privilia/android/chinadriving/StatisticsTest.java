/*
 * Fills tRoute with four routes around WED and checks how StatActivity2 groups and sums them.
 * Routes are split by type, offered in a spinner with the most used type first, and by the period
 * chosen with the tvDaily, tvWeek, tvMonth and tvYear tabs. Each row of the timeline list is one
 * period, and the detail pane shows the chosen row. The export button writes a CSV report of the
 * current period under export/ in the external files directory. Tab changes and selections post
 * work to the main looper, so the test idles it before reading the screen.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The statistics screen: recorded routes summed by type and by day, week, month and year, the
 * detail pane of the chosen period, and the CSV export.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    // Wednesday 2024-03-13 12:00 local time; SQLite's %W week of that day is 11
    private static final long WED = ChinaDrivingUtils.getDateMillis(2024, 3, 13) + 12 * 3600000L;
    private static final long DAY = 24 * 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private static void route(RouteDatabase db, int type, long begin, long minutes, float metres) {
        // The name carries the start time, so every route is distinct.
        long id = db.saveRouteStart("r" + begin);
        // Every route gets a max speed of 40, so only distance and duration differ between routes.
        db.updateRouteInfo(id, "r" + begin, "", type, begin, begin + minutes * 60000L, 0, metres, 40f, 20f);
    }

    @Before
    public void recordRoutes() {
        RouteDatabase db = new RouteDatabase(app);
        db.open();
        // Starts from an empty table, so only the four routes below count.
        db.execSql("DELETE FROM tRoute");
        route(db, 1105, WED, 60, 12000f);            // driving, same week and month
        route(db, 1105, WED + DAY, 30, 8000f);
        route(db, 1105, WED - 30 * DAY, 20, 5000f);  // driving, February
        // Two hours after WED, on the same day as the first driving route.
        route(db, 1102, WED + 7200000L, 45, 3000f);  // walking
        db.close();
    }

    private static String text(StatActivity2 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void routesAreSummedPerTypeAndPeriodAndExportedAsCsv() throws Exception {
        StatActivity2 screen = Robolectric.buildActivity(StatActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner types = screen.findViewById(R.id.spRouteType);
        ListView timeline = screen.findViewById(R.id.lvStat);

        // most used type first; the week view opens with its newest week in the detail pane
        assertEquals(2, types.getCount());
        assertEquals("Driving", types.getItemAtPosition(0));
        // The driving routes fall in two weeks: WED's week, with two routes, and the week 30 days
        // earlier.
        assertEquals(2, timeline.getCount());
        // The newest week sums 12000 + 8000 m = 20.0 km over 60 + 30 min = 01:30:00.
        assertEquals("2", text(screen, R.id.tvTracks));
        assertEquals("20.0km", text(screen, R.id.tvDistance));
        assertEquals("01:30:00", text(screen, R.id.tvTotalTime));
        // the week label is counted from 1 once (by the database), in the row as in the pane
        assertEquals("2024", text(screen, R.id.tvYearDetail));
        assertEquals("12", text(screen, R.id.tvMonthDetail));
        TextView row = timeline.getAdapter().getView(0, null, timeline).findViewById(R.id.tvYearMonthWeek);
        assertEquals("2024-12", row.getText().toString());

        screen.findViewById(R.id.tvMonth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two months: WED's month and the one 30 days before it.
        assertEquals(2, timeline.getCount());
        assertEquals("03", text(screen, R.id.tvMonthDetail));
        // the older month's row fills the pane when clicked
        timeline.performItemClick(null, 1, 1);
        assertEquals("02", text(screen, R.id.tvMonthDetail));
        // The older month holds only the 5000 m route.
        assertEquals("5.00km", text(screen, R.id.tvDistance));

        screen.findViewById(R.id.tvYear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, timeline.getCount());
        // The year holds all three driving routes.
        assertEquals("3", text(screen, R.id.tvTracks));

        screen.findViewById(R.id.tvDaily).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three driving days; the pane opens on the newest one, the day after WED, and the text
        // after the first three characters is its day.
        assertEquals(3, timeline.getCount());
        assertEquals("14", text(screen, R.id.tvMonthDetail).substring(3));

        // Position 1 is Walking, which has one route on one day: 3000 m.
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, timeline.getCount());
        assertEquals("3.00km", text(screen, R.id.tvDistance));

        // the export writes every type of the chosen period under export/
        File exportDir = new File(app.getExternalFilesDir(null), "export");
        screen.findViewById(R.id.btnExport).performClick();
        // listFiles returns null if the export folder was never created, and the next line then
        // throws NullPointerException.
        File[] reports = exportDir.listFiles((dir, name) -> name.contains("-daily-report-"));
        assertEquals(1, reports.length);
        List<String> lines = Files.readAllLines(reports[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith(",Daily,"));
        // The day after WED: 8 km in 30 min gives 8 / 0.5 = 16.0 km/h average, next to the route's
        // max speed of 40.0.
        assertEquals("1,2024-03-14,Driving,1,\"8.00\",km,00:30:00,\"16.0\",\"40.0\",km/h", lines.get(1));
        // The driving total: 3 routes, 12 + 8 + 5 = 25 km, and 60 + 30 + 20 min = 01:50:00.
        assertTrue(lines.get(4).startsWith("Total,,Driving,3,\"25.00\",km,01:50:00,"));
        // Walking rows follow driving: 3 km in 45 min gives 3 / 0.75 = 4.0 km/h.
        assertEquals("1,2024-03-13,Walking,1,\"3.00\",km,00:45:00,\"4.0\",\"40.0\",km/h", lines.get(6));

        // a period with no routes of the type left empties the list
        RouteDatabase db = new RouteDatabase(app);
        db.open();
        // Walking is still the selected type, so the reloaded week view has nothing to list.
        db.execSql("DELETE FROM tRoute WHERE routeType = 1102");
        db.close();
        screen.findViewById(R.id.tvWeek).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, timeline.getCount());
    }
}

/*
 * Shows route statistics from RouteDatabase, grouped by day, week, month or year for one route
 * type, and exports them for all route types as a CSV file. onCreate opens the database, reads the
 * unit preferences and fills a spinner with route types. Picking a type or a period tab calls
 * loadRecords, which fills the list and posts a message that clicks its first row, so
 * onRecordSelected then fills the detail pane. The shared fields periodSelectedId, period and the
 * unit settings drive both the on-screen formatting and the export, so the unit preferences must
 * be loaded before any record is shown or written.
 */
package com.privilia.android.chinadriving;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class StatActivity2 extends AppCompatActivity implements View.OnClickListener {
	
    /**
     * Message code that handleStatMessage answers by clicking row 0 of the list.
     */
    private static final int SELECT_FIRST_RECORD = 111;
    /**
     * Set in onCreate to the app's external files path plus "/export/". The trailing slash lets
     * buildExportPath append a file name directly.
     */
    private String exportDir;

    /**
     * Handler bound to this activity's thread. Its messages run after the code that sent them
     * returns.
     */
    private final Handler handler = new StatHandler(this);

    /**
     * Period key passed to getRouteStatistics: "daily", "weekly", "monthly" or "yearly" once
     * loadRecords has run.
     */
    private String period;
	
    /**
     * View id of the selected period tab. It doubles as the period switch in loading, display,
     * header and file naming, so it must always be one of the four tab ids.
     */
    private int periodSelectedId;
    /**
     * Route type id currently shown in the list, taken from routeTypes at the spinner position.
     */
    private int routeTypeSelected;
    /**
     * Multiplier from km to the chosen distance unit, applied to speeds in formatSpeed and
     * formatSpeedValue.
     */
    private float unitFactor;
    private boolean yardsAndMiles;
    private int routeTypeSpinnerPosition;
	
    /**
     * Adapter for lvStat. It is replaced on each non-empty load and tracks the highlighted row.
     */
    private StatTimeLineAdapter sttAdapter;
    /**
     * Name written into each CSV row. exportCsv sets it before each call to writeRecordRows.
     */
    private String routeTypeName;
    private String distanceUnitKey;

    /**
     * Rows from getRouteStatistics for the shown period and type. Each map holds yearMonth,
     * tracks, duration, distance and maxSpeed, indexed by list position.
     */
    private ArrayList<HashMap<String, Object>> timelines;

    private RouteDatabase statDatabase;
    private LinearLayout llDetails;
    private Spinner spRouteType;
    /**
     * Parallel to routeTypes: the same index gives a type id and its display name.
     */
    private ArrayList<String> routeTypeNames;
    private ArrayList<Integer> routeTypes;
    private ListView lvStat;

    private ConstraintLayout container;

    private String speedUnitKey;
	private String distanceUnitValue;
	private String speedUnitValue;
    
    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity
     * reachable. A message that arrives after collection is logged and dropped.
     */
    private static class StatHandler extends Handler {
        private final WeakReference<StatActivity2> mStatActivity;

        public StatHandler(StatActivity2 activity) {
            mStatActivity = new WeakReference<StatActivity2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StatActivity2 statActivity = mStatActivity.get();
            if (statActivity != null)
                statActivity.handleStatMessage(msg);
            else
                Log.e("ChinaDriving", "stat2: WeakReference is GCed====" + msg.what);
                
        }
    }
	
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat twoDecimalFormat;
	
    /**
     * Highlights the clicked row and shows its totals in the detail pane. The label is split
     * differently for each period tab.
     */
    private void onRecordSelected(AdapterView<?> adapterView, View view, int position, long id) {
        sttAdapter.setSelectedPosition(position);
        sttAdapter.notifyDataSetChanged();
        HashMap<String, Object> data = timelines.get(position);

        // For daily rows the first four characters are taken as the year and the text after index
        // 5 as the rest. For example, a label of "2023-04-17" would show "04-17" under month and
        // "2023" under year.
        String label = (String) data.get("yearMonth");
        int tracks = (Integer) data.get("tracks");
        long duration = (Long) data.get("duration");
        float distance = (Float) data.get("distance");
        float maxSpeed = (Float) data.get("maxSpeed");

        if (periodSelectedId == R.id.tvDaily) {
            ((TextView)findViewById(R.id.tvMonthDetail)).setText(label.substring(5));
            ((TextView)findViewById(R.id.tvYearDetail)).setText(label.substring(0, 4));
        } else if (periodSelectedId == R.id.tvWeek) {
            // A weekly or monthly label with exactly one "-" is shown as two parts. Any other
            // label goes entirely into the year field, with the month field blank.
            String[] parts = label.split("-");
            if (parts.length != 2) {
                ((TextView)findViewById(R.id.tvMonthDetail)).setText("");
                ((TextView)findViewById(R.id.tvYearDetail)).setText(label);
            } else {
                ((TextView)findViewById(R.id.tvMonthDetail)).setText(parts[1]);	
                ((TextView)findViewById(R.id.tvYearDetail)).setText(parts[0]);
            }
        } else if (periodSelectedId == R.id.tvMonth) {
            String[] parts = label.split("-");
            if (parts.length != 2) {
                ((TextView)findViewById(R.id.tvMonthDetail)).setText("");
                ((TextView)findViewById(R.id.tvYearDetail)).setText(label);
            } else {
                ((TextView)findViewById(R.id.tvMonthDetail)).setText(parts[1]);	
                ((TextView)findViewById(R.id.tvYearDetail)).setText(parts[0]);
            }
        } else	if (periodSelectedId == R.id.tvYear) {
            ((TextView)findViewById(R.id.tvMonthDetail)).setText(label);
            ((TextView)findViewById(R.id.tvYearDetail)).setText(R.string.title_year);
        }
	
        ((TextView)findViewById(R.id.tvTracks)).setText(String.valueOf(tracks));
		
        ((TextView)findViewById(R.id.tvDistance)).setText(formatDistance(distance));
        ((TextView)findViewById(R.id.tvTotalTime)).setText(formatDuration(duration));
        ((TextView)findViewById(R.id.tvMaxSpeed)).setText(
            (duration < 1000) ? "-" : formatSpeed(maxSpeed));
        ((TextView)findViewById(R.id.tvAvgSpeed)).setText(
            (duration < 1000) ? "-" :
            formatSpeed(distance * 3600 / duration));
		
    }

    private void logEvent(String id) {
        // Reports a named event to Umeng analytics. It is called from onResume.
        MobclickAgent.onEvent(this, id);
    }

    /**
     * Reads the unit preferences as strings: "1" is km, "2" is miles and "3" is nautical miles. It
     * derives unitFactor and the unit labels that the formatters and the CSV use.
     */
    private void loadUnitPreferences() {
        distanceUnitValue =
            ChinaDrivingUtils.getDefaultString(
                this, "pref_distance_unit", "1");

        speedUnitValue =
            ChinaDrivingUtils.getDefaultString(
                this, "pref_speed_unit", "1");

        yardsAndMiles = ChinaDrivingUtils.getDefaultBoolean(
            this, "pref_yards_and_miles", false);

        Log.d("ChinaDriving", "RLA:DistanceUnitValue="+distanceUnitValue+", SpeedUnitValue="+speedUnitValue);

        unitFactor = 1F;
        distanceUnitKey = "km";
        if ("2".equals(distanceUnitValue)) {
            unitFactor = 0.621371F;
            distanceUnitKey = "mi";
        } else if ("3".equals(distanceUnitValue)) {
            unitFactor = 0.5399568F;
            distanceUnitKey = "nm";
        }

        // Speed "2" means pace in min/km and overrides the distance unit. Otherwise the speed
        // label follows the distance unit, so miles give mi/h and nautical miles give knot.
        speedUnitKey = "km/h";
        if ("2".equals(speedUnitValue)) {
            speedUnitKey = "min/km";
        } else if ("2".equals(distanceUnitValue)) {
            speedUnitKey = "mi/h";
        } else if ("3".equals(distanceUnitValue)) {
            speedUnitKey = "knot";
        }
     	
    }

    private void selectPeriod(int id) {
        // Clicking the tab that is already selected changes nothing. Otherwise the new tab is
        // marked selected and the old one unmarked, which relies on periodSelectedId already
        // holding a valid view id.
        if (periodSelectedId != id) {
            findViewById(id).setSelected(true);
            findViewById(periodSelectedId).setSelected(false);
            periodSelectedId = id;
        }
    }

    private void showMessage(String message) {
        Snackbar.make(container, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A failed write shows a snackbar and returns, so the export keeps writing the rest of the
     * lines.
     */
    private void writeLine(BufferedWriter fw, String line) {
        try {
            fw.write(line);
            fw.newLine();
        } catch (IOException e) {
            showMessage("write error");
        }
    }

    private void writeHeader(BufferedWriter fw) {
        String period = "";
        if (periodSelectedId == R.id.tvDaily) {
            period = getString(R.string.daily);
        } else if (periodSelectedId == R.id.tvWeek) {
            period = getString(R.string.weekly);
        } else if (periodSelectedId == R.id.tvMonth) {
            period = getString(R.string.monthly);
        } else if (periodSelectedId == R.id.tvYear) {
            period = getString(R.string.yearly);
        }
    
        try {
            // The leading comma leaves the first column blank. That column holds the row number or
            // the "total" label in writeRecordRows.
            fw.write("," + 
                     period + ","+
                     getString(R.string.type_routes) + "," +
                     getString(R.string.hint_tracks) + "," +
                     getString(R.string.distance) + "," +
                     getString(R.string.distance_unit) + "," +
                     getString(R.string.duration) + "," +
                     getString(R.string.avg_speed) + "," +
                     getString(R.string.max_speed) + "," +
                     getString(R.string.speed_unit)
                     );
            fw.newLine();
        } catch (IOException e) {
            showMessage("write error");
        }
    }

    private void closeWriter(BufferedWriter bw) {
        try {
            bw.close();
        } catch (IOException e) {
            showMessage("write error");
        }
    }

    private String buildExportPath() {
        File d = new File(exportDir);
        if (!d.exists()) {
            // mkdir creates only the last folder of the path, so the parent from
            // getExternalFilesDir must already exist. Its result is not checked, and a failure
            // surfaces later when FileWriter is opened.
            d.mkdir();
        }

        String period ="";
        if (periodSelectedId == R.id.tvDaily) period = "daily-report-";
        else if (periodSelectedId == R.id.tvWeek) period = "weekly-report-";
        else if (periodSelectedId == R.id.tvMonth) period = "monthly-report-";
        else if (periodSelectedId == R.id.tvYear) period = "yearly-report-";
        
        // The current time in milliseconds makes each export name distinct. The name has the form
        // exportDir + English app name + "-weekly-report-" + millis + ".csv".
        return exportDir +
            getString(R.string.app_name_en) +
            "-" +
            period +
            String.valueOf(System.currentTimeMillis()) +
            ".csv";
    }

    /**
     * Writes one CSV row per statistics record for the given type, then a totals row. A type with
     * no records writes nothing.
     */
    private void writeRecordRows(int routeType, BufferedWriter fw) {
        ArrayList<HashMap<String, Object>> statistics = statDatabase.getRouteStatistics(period, routeType);
        if (statistics.size() < 1) return;

        int trackTotal = 0;
        long durationTotal = 0;
        float distanceTotal = 0;
        // This holds the largest single maxSpeed, not a sum, so the totals row reports the peak
        // speed over all periods.
        float maxSpeedTotal = 0;
        HashMap<String, Object> data;
        int tracks, rowNumber=1;
        float maxSpeed, distance;
        long duration;
        String label;
        for (int i=0; i < statistics.size(); i++) {
            data = statistics.get(i);
            tracks = (Integer)data.get("tracks");
            trackTotal += tracks;			
             
            label = (String) data.get("yearMonth");
            duration = (Long) data.get("duration");
            distance = (Float) data.get("distance");
            distanceTotal += distance;			
            durationTotal += duration;
            maxSpeed = (Float) data.get("maxSpeed");
            if (maxSpeed > maxSpeedTotal) maxSpeedTotal = maxSpeed;

            // Numeric values are wrapped in quotes because DecimalFormat uses the default locale,
            // where the decimal separator may be a comma that would otherwise split the column.
            writeLine(fw,
                      rowNumber+
                      "," +
                      label +
                      "," +
                      routeTypeName +
                      "," +
                      tracks +
                      ",\"" + 
                      formatDistanceValue(distance)+
                      "\"," +
                      distanceUnitKey +
                      "," +
                      ChinaDrivingUtils.formatHoursMinutesSeconds(duration) +
                      ",\"" +
                      formatSpeedValue(distance * 3600 / duration) +
                      "\",\"" +						
                      formatSpeedValue(maxSpeed) +
                      "\"," +
                      speedUnitKey
                      );
            rowNumber++;
        }

        // The total average is derived from the summed distance and duration, not by averaging row
        // speeds. For example, rows of 10 km in 20 min and 20 km in 40 min total 30 km in 60 min,
        // giving 30.
        writeLine(fw,
                  getString(R.string.total)+
                  "," +
                  "," +
                  routeTypeName +
                  "," +
                  trackTotal +
                  ",\"" + 
                  formatDistanceValue(distanceTotal)+
                  "\"," +
                  distanceUnitKey +
                  "," +
                  ChinaDrivingUtils.formatHoursMinutesSeconds(durationTotal) +
                  ",\"" +
                  formatSpeedValue(distanceTotal * 3600 / durationTotal) +
                  "\",\"" +						
                  formatSpeedValue(maxSpeedTotal) +
                  "\"," +
                  speedUnitKey
                  );
    }

    private void exportCsv() {
        String fileName = "No Data";
        // routeTypes is empty when there are no route types, and the message shows "No Data"
        // instead of a file name.
        if (routeTypes.size() < 1) {
            showMessage(fileName);
            return;
        }
		
        // The path is built only when at least one route type exists. That check also ensures
        // routeTypeNames was filled by loadRouteTypes.
        fileName = buildExportPath();
 		
        BufferedWriter bw;
        try {
            FileWriter fw = new FileWriter(fileName);
            bw = new BufferedWriter(fw);
        } catch (Exception e) {
            showMessage("write error");
            return;
        }

        // The file layout is a header, then one block per route type in spinner order, with each
        // block followed by an empty line.
        writeHeader(bw);
        for(int i=0; i < routeTypes.size(); i++) {
            // name of the route type whose rows are written next
            routeTypeName = routeTypeNames.get(i);
            writeRecordRows(routeTypes.get(i), bw);
            try {
                bw.newLine();
            } catch (IOException e) {}
        }
        // Closing flushes the buffered rows to the file. The file name is shown only after that.
        closeWriter(bw);

        showMessage(fileName);
    }

    /**
     * The toolbar's up arrow closes this screen. The superclass call still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                Log.d("ChinaDriving", "Stat2:home pressed---");
                finish();
                break;
		
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Formats metres for the detail pane, using finer precision for shorter distances. In km mode,
     * 850 gives "850m", 5432 gives "5.43km" and 12345 gives "12.3km".
     */
    private String formatDistance(float distance) {

        if ("1".equals(distanceUnitValue)) {  //km
            if (distance < 1000) {
                return wholeFormat.format(distance) + "m";
            } else {
                if (distance < 10000) {
                    return twoDecimalFormat.format(distance / 1000F) + "km";
                } else {
                    return oneDecimalFormat.format(distance / 1000F) + "km";
                }
            }
        } else if ("2".equals(distanceUnitValue)) {  //mile
            // With yards enabled, anything under one mile is shown in yards. For example, 1000 m
            // times 1.0936133 is 1093.6, shown as "1094yds".
            if (yardsAndMiles) {  // yards
                if (distance < 1609.34F) {   // 1 mile = 1.609 km = 1760 yds
                    return wholeFormat.format(distance*1.0936133F) + "yds";
                } else {             // miles
                    // Under 16093.4 m, which is 10 miles, two decimals are used; beyond that, one
                    // decimal. For example, 20000 m gives 12.4mi.
                    if (distance < 16093.4F) {   // 10 mile
                        return twoDecimalFormat.format((distance/1000F) * 0.621371F) + "mi";
                    } else {
                        return oneDecimalFormat.format((distance/1000F) * 0.621371F) + "mi";
                    }
                }
            } else {             // miles only
                if (distance < 16093.4F) {   // 10 mile
                    return twoDecimalFormat.format((distance/1000F) * 0.621371F) + "mi";
                } else {
                    return oneDecimalFormat.format((distance/1000F) * 0.621371F) + "mi";
                }
            }
        } else if ("3".equals(distanceUnitValue)) {  // nautical mile

            // Under 18520 m, which is 10 nautical miles, two decimals are used. For example, 5000
            // m gives 2.70nm.
            if (distance < 18520F) {   // 1 nm = 1.852km
                return twoDecimalFormat.format((distance/1000F) * 0.53995680F) + "nm";
            } else {   // 10 nm
                return oneDecimalFormat.format((distance/1000F) * 0.53995680F) + "nm";
            }
        } else {
            return "";
        }
    }	

    /**
     * Distance without a unit suffix for the CSV, always with two decimals. The unit goes into the
     * next column as distanceUnitKey.
     */
    private String formatDistanceValue(float distance) {

        if ("1".equals(distanceUnitValue)) {  //km
            return twoDecimalFormat.format(distance/1000F);
        } else if ("2".equals(distanceUnitValue)) {
            return twoDecimalFormat.format((distance/1000F) * 0.621371F);
        } else if ("3".equals(distanceUnitValue)) {  // nautical mile
            return twoDecimalFormat.format((distance/1000F) * 0.53995680F);
        } else {
            return " ";
        }
    }	
	
    private String formatDuration(long duration) {
        return ChinaDrivingUtils.formatHoursMinutesSeconds(duration);   
    }

    /**
     * Takes a speed in km/h. Pace mode converts it to minutes per km, so 30 km/h gives 2.0.
     * Otherwise the speed is scaled by unitFactor, so 30 km/h in miles gives 18.6mi/h.
     */
    private String formatSpeed(float speed) {
        if ("2".equals(speedUnitValue)) { // min/km
            // A near-zero speed returns an empty string instead of dividing 60 by it.
            if (speed < 0.0001F) {
                return "";
            } else {
                return oneDecimalFormat.format(60 / speed) + speedUnitKey;
            }
        }
        return oneDecimalFormat.format(speed*unitFactor) + speedUnitKey;
    }	

    /**
     * The same conversion as formatSpeed, but without the unit label, for the CSV columns.
     */
    private String formatSpeedValue(float speed) {
        if ("2".equals(speedUnitValue)) { // min/km
            if (speed < 0.0001F) {
                return "";
            } else {
                return oneDecimalFormat.format(60 / speed);
            }
        }
        return oneDecimalFormat.format(speed*unitFactor);
    }	

    private DecimalFormat wholeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat2);
		
        // Colours the status bar on API 21 and later, the first level with setStatusBarColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
		
        // The database stays open for the life of the activity and is closed in onDestroy.
        statDatabase = new RouteDatabase(this);
        statDatabase.open();

        container = findViewById(R.id.container);

        llDetails = findViewById(R.id.llDetails);
        spRouteType = findViewById(R.id.spRouteType);
        lvStat = findViewById(R.id.lvStat);

        String baseDir = Objects.requireNonNull(getExternalFilesDir(null)).getPath();             
        exportDir = baseDir + "/export/";

        findViewById(R.id.tvDaily).setOnClickListener(this);
        findViewById(R.id.tvWeek).setOnClickListener(this);
        findViewById(R.id.tvMonth).setOnClickListener(this);
        findViewById(R.id.tvYear).setOnClickListener(this);

        findViewById(R.id.btnExport).setOnClickListener(this);
        findViewById(R.id.ibExport).setOnClickListener(this);

        wholeFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");

        // The formats and unit preferences must be ready before loadRouteTypes, because selecting
        // the first type loads and formats records.
        loadUnitPreferences();
		
        // This key is replaced by loadRecords, which derives "weekly" from periodSelectedId before
        // any query.
        period = "week";
        periodSelectedId = R.id.tvWeek;

        findViewById(R.id.tvWeek).setSelected(true);

        loadRouteTypes();

        // A row click, whether real or performed by handleStatMessage, fills the detail pane from
        // timelines.
        lvStat.setOnItemClickListener((adapterView, view, position, id) -> onRecordSelected(adapterView, view, position, id));
    }

    /**
     * Fills the spinner with the route types that the database returns. Its selection listener
     * loads the records for the chosen type.
     */
    private void loadRouteTypes() {
        routeTypes = statDatabase.getRouteTypesByCount();
        // With no types, the detail pane is hidden and no spinner adapter is set, so no records
        // are loaded.
        if (routeTypes.size() < 1) {
            showMessage("No Route Type.");
            llDetails.setVisibility(View.GONE);
            return;
        }

        String[] routeTypeLabels = getResources().getStringArray(
            R.array.route_type_arrays2);
        Log.d("ChinaDriving", " route type size:"+routeTypeLabels.length);
		
        routeTypeNames = new ArrayList<String>();
        // Names are added in the same order as routeTypes, so one spinner position indexes
        // both lists; each entry is used as a route type id.
        for(int routeType:routeTypes) {
            Log.d("ChinaDriving", " route type:"+routeType);
            // indexOfRouteType maps a type id to its index in route_type_arrays2.
            routeTypeNames.add(routeTypeLabels[ChinaDrivingUtils.indexOfRouteType(routeType)]);
        }

        llDetails.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_item, routeTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRouteType.setAdapter(adapter);

        spRouteType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Each selection updates the shown type and reloads the list for the current
                // period tab.
                routeTypeSpinnerPosition = pos;
                routeTypeSelected =  routeTypes.get(pos);

                loadRecords();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
        // Selects the first type so a list is shown without any user input.
        spRouteType.setSelection(0);
    }
	
    /**
     * Derives the period key from the selected tab, queries statistics for the current type and
     * rebuilds the list adapter.
     */
    private void loadRecords() {
        period = "";
        if (periodSelectedId == R.id.tvDaily) {
            period = "daily";
        } else if (periodSelectedId == R.id.tvWeek) {
            period = "weekly";
        } else if (periodSelectedId == R.id.tvMonth) {
            period = "monthly";
        } else if (periodSelectedId == R.id.tvYear) {
            period = "yearly";
        }

        timelines = statDatabase.getRouteStatistics(
            period, routeTypeSelected);
        // An empty result hides the detail pane and empties the list, whose rows would read the
        // empty timelines.
        if (timelines.size() < 1) {
            showMessage("No route");
            llDetails.setVisibility(View.GONE);
            lvStat.setAdapter(null);
        } else {
            llDetails.setVisibility(View.VISIBLE);			
            sttAdapter = new StatTimeLineAdapter(this, timelines, period);
            lvStat.setAdapter(sttAdapter);
            // The first-row click is posted instead of called directly. That way it runs after
            // this call returns, when the list has had a chance to lay out its rows for
            // getChildAt(0).
            handler.sendEmptyMessage(SELECT_FIRST_RECORD);
        }
    }

    private void handleStatMessage(Message msg) {
        switch (msg.what) {
            case SELECT_FIRST_RECORD:
                // The click goes through the list's item click listener, so it takes the same path
                // as a user tap on row 0.
                lvStat.performItemClick(
                    lvStat.getChildAt(0),
                    0,
                    lvStat.getItemIdAtPosition(0));
                break;
            default:
                Log.v("ChinaDriving", "Unhandled message: "+msg.what);
        }
    }
	
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Both export controls run the same CSV export.
            case R.id.btnExport:
            case R.id.ibExport:
                exportCsv();
                break;
            case R.id.tvDaily:
            case R.id.tvWeek:
            case R.id.tvMonth:
            case R.id.tvYear:
                // The tab state is updated first, because loadRecords reads periodSelectedId to
                // pick the period key.
                selectPeriod(id);
                loadRecords();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that failed before the database was opened.
        if (statDatabase != null) statDatabase.close();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // One analytics event is sent each time the screen comes to the foreground.
        logEvent("resume_stat");
    }
}

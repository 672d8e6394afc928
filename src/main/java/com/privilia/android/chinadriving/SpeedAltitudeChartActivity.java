/*
 * Shows one recorded route as a two-line chart of speed and altitude over time. onCreate reads the
 * route name and a two-element start/end time array from the launching intent, and sets the unit
 * factors and labels from preferences. onStart opens the route database and onStop closes it, so
 * the query made from onResume falls between them. On each resume setupChart styles the chart and
 * calls loadSpeedAltitudeData. That method resamples the position rows onto an evenly spaced time
 * grid, converts units, and records the maxima that setupChart then uses to size both y axes.
 */
package com.privilia.android.chinadriving;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Registered as its own chart selection listener in onCreate; both selection callbacks only log.
 */
public class SpeedAltitudeChartActivity extends AppCompatActivity implements OnChartValueSelectedListener {

    private LineChart chart;
    private RouteDatabase trackDatabase;
    /**
     * Bounds of the position query: index 0 is the route start and index 1 its end, and
     * loadSpeedAltitudeData spreads its grid evenly between them.
     */
    private long[] routeTime;

    // Location unit setting
    private String speedUnit;
    private String distanceUnit;
    private String speedLabel;
    private String altitudeLabel;
    /**
     * Multiplier from km/h to the chosen speed unit; it stays 1 for km and is not applied in
     * min/km mode.
     */
    private float speedFactor;
    /**
     * Multiplier from metres to feet when a mile or nautical-mile distance unit is set, otherwise
     * 1.
     */
    private float altitudeFactor;

    /**
     * Largest converted speed and altitude from the last load; setupChart reads them after
     * loadSpeedAltitudeData, so when the query returns no rows they keep earlier values, which are
     * zero at first.
     */
    private float maxSpeed;
    private float maxAltitude;

    /**
     * Reports an analytics event.
     */
    public void trackEvent(String eventid) {
        MobclickAgent.onEvent(this, eventid);
    }

    protected void showSnackBar(int resid) {
        Log.d("ChinaDriving", "SnackBar:" + getString(resid));
        // Anchors on the view with id container, which the layout must supply.
        Snackbar.make(findViewById(R.id.container), resid, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Called when the activity configuration changes
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ChinaDriving", "SpeedChart:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_altitude_chart);

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Clearing translucent status and asking to draw system bar backgrounds lets
            // setStatusBarColor take effect; the version check guards a call that exists only from
            // Lollipop on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String routeName = intent.getStringExtra("com.privilia.android.chinadriving.intentExtraName_routeName");
        routeTime = intent.getLongArrayExtra("com.privilia.android.chinadriving.intentExtraName_routeTime");
        // Expected to hold exactly a start and an end; finish() only schedules the close, so the
        // rest of onCreate still runs.
        if (routeTime.length != 2) {
            // Shouldn't happen, back to main
            finish();
        }

        // Units must be known before the first resume, because loadSpeedAltitudeData converts with
        // these factors and names the data sets with these labels.
        readUnitPreferences();

        TextView titleView = findViewById(R.id.tvChartTitle);
        titleView.setText(routeName + " (" + ChinaDrivingUtils.formatTimestamp(routeTime[0], 10) + ")");

        chart = findViewById(R.id.mChart);
        chart.setOnChartValueSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ChinaDriving", "SpeedChart:onDestroy---");
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes this screen, and the item is still passed on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChinaDriving", "SpeedChart: onPause()---");
    }

    @Override
    public void onResume() {
        super.onResume();
        trackEvent("resume_speed_altitude_chart");
        Log.d("ChinaDriving", "SpeedChart:onResume---");
        // Runs on every resume, so returning to this screen reloads the rows from the database and
        // replays the animation.
        setupChart();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaDriving", "SpeedChart:onStart---");
        // A fresh database helper is opened on each start and closed in onStop; onResume comes
        // after onStart, so setupChart finds it open.
        trackDatabase = new RouteDatabase(this);

        trackDatabase.open();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving", "SpeedChart:onStop---");
        if (trackDatabase != null) {
            trackDatabase.close();
        }
    }

    /**
     * Called when a value has been selected inside the chart.
     * @param e    The selected Entry.
     * @param dataSetIndex The index in the datasets array of the data object
     *                     the Entrys belong to.
     * @param h    The corresponding highlight object that contains information
     *             about the highlighted position such as x- and y-index.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    private void setupChart() {
        // no description text
        chart.setDescription("");
        chart.setNoDataTextDescription("You need to provide data for the chart.");

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        // set an alternative background color
        chart.setBackgroundColor(Color.LTGRAY);

        // Must run before the axis setup below, since it sets maxSpeed and maxAltitude, which give
        // the axis maxima.
        loadSpeedAltitudeData(routeTime);
        chart.animateX(1500);

        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTypeface(tf);
        legend.setTextSize(11f);
        legend.setTextColor(Color.BLACK);
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Speed axis tops out at 1.9 times the peak, e.g. a 60 km/h peak gives an axis up to 114.
        leftAxis.setAxisMaxValue(maxSpeed*1.9f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTypeface(tf);
        rightAxis.setTextColor(Color.RED);
        // Altitude gets 10% headroom: a 500 m peak gives an axis up to 550.
        rightAxis.setAxisMaxValue(maxAltitude*1.1f);
        rightAxis.setAxisMinValue(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
    }

    private float convertAltitude(float altitude) {
        return altitude*altitudeFactor;
    }

    /**
     * The input is km/h. In min/km mode the result is a pace: 12 km/h gives 5 min/km, and a
     * near-zero speed gives 0, no pace, instead of an infinite one. speedFactor is not applied in
     * that mode, so pace stays per kilometre.
     */
    private float convertSpeed(float speed) {
        if ("2".equals(speedUnit)) {
            //min/km
            return speed < 0.0001f ? 0 : 60/speed;
        } else {
            return speed*speedFactor;
        }
    }

    /**
     * Reads speed, timestamp and altitude (columns 0, 1 and 2) for the route window into three
     * parallel lists: an hh:mm label, a speed entry and an altitude entry for each grid slot, with
     * the slot index i as x. The three lists grow together, which LineData needs to line labels up
     * with entries.
     */
    private void loadSpeedAltitudeData(long[] routeTime) {
        ArrayList<Entry> speedData;
        ArrayList<Entry> altitudeData;
        ArrayList<String> xData;

        long previousPositionTimestamp = 0L;
        long previousCursorTimestamp = 0L;
        long currentPositionTimestamp;
        long interval;
        long nextPositionTimestamp;

        float previousSpeed = 0.0f;
        float currentSpeed = 0.0f;

        float previousAltitude = 0.0f;
        float currentAltitude = 0.0f;

        // Start high so the first row replaces them.
        float minSpeed = 5000.0f;
        float minAltitude = 100000.0f;

        int i = 0;
        Cursor criteriaCursor = this.trackDatabase.queryPositionCursor(
                routeTime[0], routeTime[1]);
        if (criteriaCursor != null && criteriaCursor.getCount() != 0) {
            xData = new ArrayList<>(criteriaCursor.getCount());
            speedData = new ArrayList<>(criteriaCursor.getCount());
            altitudeData = new ArrayList<>(criteriaCursor.getCount());

            maxAltitude = 0;
            maxSpeed = 0;

            // Grid step is the route duration split by the row count, e.g. 600000 ms over 10 rows
            // gives 60000 ms.
            interval = (int) (routeTime[1] - routeTime[0]) / criteriaCursor.getCount();
            while (criteriaCursor.moveToNext()) {
                previousSpeed = currentSpeed;
                currentSpeed = criteriaCursor.getFloat(0);
                // Values below -9998 mark a missing reading; the previous row's value, already
                // converted, is carried forward, so no conversion is applied twice.
                if (currentSpeed < -9998.0f) {
                    currentSpeed = previousSpeed;
                } else {
                    // Column 0 is scaled by 3.6 into km/h, the unit convertSpeed expects.
                    currentSpeed = currentSpeed * 3.60f;
                    currentSpeed = convertSpeed(currentSpeed);
                }
                currentPositionTimestamp = criteriaCursor.getLong(1);

                previousAltitude = currentAltitude;
                currentAltitude = criteriaCursor.getFloat(2);
                if (currentAltitude < -9998.0f) {
                    currentAltitude = previousAltitude;
                } else {
                    currentAltitude = convertAltitude(currentAltitude);
                }

                if (currentSpeed > maxSpeed) {
                    maxSpeed = currentSpeed;
                }
                if (currentSpeed < minSpeed) {
                    minSpeed = currentSpeed;
                }

                if (currentAltitude > maxAltitude) {
                    maxAltitude = currentAltitude;
                }
                if (currentAltitude < minAltitude) {
                    minAltitude = currentAltitude;
                }

                // The first row always yields a point and anchors the grid at its own timestamp.
                if (i == 0) {
                    // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f in the default time zone, so
                    // characters 11 to 16 are the hh:mm label.
                    xData.add((new Timestamp(currentPositionTimestamp).toString()).substring(11, 16));
                    speedData.add(new Entry(currentSpeed, i));
                    altitudeData.add(new Entry(currentAltitude, i));
                    i++;
                    previousPositionTimestamp = currentPositionTimestamp;
                } else {
                    // Gap case: slots are emitted at previous+interval, previous+2·interval and so
                    // on while they are still before this row. E.g. with interval 60000, last slot
                    // 60000 and a row at 200000, slots 120000 and 180000 are added, and the row
                    // gets no slot of its own.
                    if (previousPositionTimestamp + interval < currentPositionTimestamp) {
                        // Fill the gap with evenly spaced points
                        nextPositionTimestamp = previousPositionTimestamp + interval;
                        while (nextPositionTimestamp < currentPositionTimestamp) {
                            xData.add((new Timestamp(nextPositionTimestamp).toString()).substring(11, 16));
                            // A filled slot copies the previous row's values when the span from
                            // the previous row to the slot after it is larger than the span from
                            // that later slot to this row, and this row's values otherwise.
                            if (nextPositionTimestamp + interval - previousCursorTimestamp >
                                    currentPositionTimestamp - (nextPositionTimestamp + interval)) {
                                speedData.add(new Entry(previousSpeed, i));
                                altitudeData.add(new Entry(previousAltitude, i));
                                i++;
                            } else {
                                speedData.add(new Entry(currentSpeed, i));
                                altitudeData.add(new Entry(currentAltitude, i));
                                i++;
                            }
                            previousPositionTimestamp = nextPositionTimestamp;
                            nextPositionTimestamp += interval;
                        }
                    } else if (previousPositionTimestamp + interval == currentPositionTimestamp) {
                        xData.add((new Timestamp(currentPositionTimestamp).toString()).substring(11, 16));
                        speedData.add(new Entry(currentSpeed, i));
                        altitudeData.add(new Entry(currentAltitude, i));
                        i++;
                        previousPositionTimestamp = currentPositionTimestamp;
                    }
                }
                // Kept for the slot choice above, apart from previousPositionTimestamp, which
                // tracks the last emitted slot.
                previousCursorTimestamp = currentPositionTimestamp;
            }
            criteriaCursor.close();

            // create a dataset and give it a type
            LineDataSet speedSet1 = new LineDataSet(speedData, String.format(getString(R.string.speed_axis_hint), speedLabel));
            // Speed uses the left axis and altitude the right one, matching the axis colours and
            // maxima set in setupChart.
            speedSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
            speedSet1.setColor(ColorTemplate.getHoloBlue());
            speedSet1.setCircleColor(ColorTemplate.getHoloBlue());
            speedSet1.setCircleRadius(1.5f);
            speedSet1.setLineWidth(2f);
            speedSet1.setFillAlpha(65);
            speedSet1.setFillColor(ColorTemplate.getHoloBlue());
            speedSet1.setHighLightColor(Color.rgb(244, 117, 117));
            speedSet1.setDrawCircleHole(false);

            // create a dataset and give it a type
            LineDataSet altitudeSet1 = new LineDataSet(altitudeData, String.format(getString(R.string.altitude_axis_hint), altitudeLabel));
            altitudeSet1.setAxisDependency(YAxis.AxisDependency.RIGHT);
            altitudeSet1.setColor(Color.RED);
            altitudeSet1.setCircleColor(Color.RED);
            altitudeSet1.setCircleRadius(1.5f);
            altitudeSet1.setLineWidth(2f);
            altitudeSet1.setFillAlpha(65);
            altitudeSet1.setFillColor(Color.RED);
            altitudeSet1.setDrawCircleHole(false);
            altitudeSet1.setHighLightColor(Color.rgb(244, 117, 117));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(speedSet1);
            dataSets.add(altitudeSet1);

            // The label list supplies the x values, and each entry's x index points into it.
            LineData data = new LineData(xData, dataSets);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(9f);
            chart.setData(data);
        } else {
            if (criteriaCursor != null) {
                criteriaCursor.close();
            }
            // No rows: the chart gets no new data and the no_speed message is shown in a snackbar.
            showSnackBar(R.string.no_speed);
        }
    }

    /**
     * Reads the distance and speed unit preferences.
     */
    private void readUnitPreferences() {
        // pref_distance_unit_list_values=1:km/2:mile/3:nm
        // pref_speed_unit_list_values=1:km/h/2:min/km
        distanceUnit = ChinaDrivingUtils.getDefaultString(this, "pref_distance_unit", "1");
        // Both preferences are read as strings, defaulting to 1, which is km and km/h.
        speedUnit = ChinaDrivingUtils.getDefaultString(this, "pref_speed_unit", "1");
        Log.d("ChinaDriving", "RLA:DistanceUnitValue=" + distanceUnit + ", SpeedUnitValue=" + speedUnit);

        speedFactor = 1.0f;
        altitudeFactor = 1.0f;
        altitudeLabel = "m";
        // Mile and nautical mile both switch altitude to feet; km keeps metres and factor 1.
        if ("2".equals(distanceUnit)) {
            // Distance unit is mile
            speedFactor = 0.621371f;
            altitudeFactor = 3.28084f;
            altitudeLabel = "ft";
        } else if ("3".equals(distanceUnit)) {
            // Distance unit is nautical mile
            speedFactor = 0.5399568f;
            altitudeFactor = 3.28084f;
            altitudeLabel = "ft";
        }

        speedLabel = "km/h";
        // The min/km choice wins over the distance unit for the label, matching convertSpeed,
        // which ignores speedFactor in that mode.
        if ("2".equals(speedUnit)) {
            // Convert to min/km
            speedLabel = "min/km";
        } else if ("2".equals(distanceUnit)) {
            // Convert km/h to mph
            speedLabel = "mph";
        } else if ("3".equals(distanceUnit)) {
            // Convert km/h to knot
            speedLabel = "knot";
        }

        DecimalFormat distanceFormatter = new DecimalFormat("##0.0");
    }
}

/*
 * Draws one route's speed over time on the custom MAChart, along with the route's average speed
 * passed in by the caller. onCreate reads the route name, the average speed and a two-element
 * start/end time array from the intent. onStart opens the route database and onStop closes it.
 * Each resume calls drawChart, which has loadSpeeds rebuild the speed values and the x and y axis
 * titles from the database. drawChart then hands these to the chart, together with the minimum,
 * maximum and average.
 */
package com.privilia.android.chinadriving;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.privilia.android.chinadriving.charts.LineSeries;
import com.privilia.android.chinadriving.charts.MAChart;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpeedChartActivity extends AppCompatActivity {

    /**
     * Formats y titles with one decimal; it is created in onCreate, before loadSpeeds first uses
     * it.
     */
    private DecimalFormat formatter;
    private TextView titleView;
    private MAChart chart;
    private RouteDatabase trackDatabase;
    private long[] routeTime;
    /**
     * Rebuilt on every load: one speed per row, an hh:mm title for every step-th row, and evenly
     * spaced speed titles.
     */
    private ArrayList<Float> speeds;
    private ArrayList<String> xTitles;
    private ArrayList<String> yTitles;
    private String routeName;
    /**
     * Comes from the intent with a default of 0 and is only passed through to the chart.
     */
    private float averageSpeed;
    private float maxSpeed;
    private float minSpeed;

    
    /**
     * Speeds are column 0 scaled by 3.6 to km/h, with no unit preference applied, unlike the
     * speed/altitude chart.
     */
    private void loadSpeeds(long[] routeTime) {
        speeds = new ArrayList<>();
        xTitles = new ArrayList<>();
        yTitles = new ArrayList<>();
        int i = 0;
        Cursor criteriaCursor = null;

        criteriaCursor = this.trackDatabase.queryPositionCursor(
                routeTime[0],
                routeTime[1]);
        if (criteriaCursor.getCount() == 0) {
            ToastUtil.showToast(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
        } else {
            maxSpeed = 0;
            minSpeed = 5000;
            // Gives about ten x titles: 25 rows give step 3, so rows 0, 3, ..., 24 get titles,
            // nine in all.
            int step = criteriaCursor.getCount() / 10 + 1;
            while (criteriaCursor.moveToNext()) {
                float currentSpeed = criteriaCursor.getFloat(0);
                currentSpeed = currentSpeed * 3.60f;
                long currentPositionTimestamp = criteriaCursor.getLong(1);
                if (currentSpeed > maxSpeed) {
                    maxSpeed = currentSpeed;
                }
                if (currentSpeed < minSpeed) {
                    minSpeed = currentSpeed;
                }
                // Truncates to one decimal, e.g. 12.348 becomes 12.3; the minimum and maximum keep
                // full precision.
                speeds.add((float) ((int) (currentSpeed * 10)) / 10);
                if (i % step == 0) {
                    xTitles.add((new Timestamp(currentPositionTimestamp).toString()).substring(11, 16));
                }
                i += 1;
            }
            // When every speed is equal, yStep would be 0 and the loop below would never advance,
            // so a single title is used instead.
            if (maxSpeed == minSpeed) {
                yTitles.add(formatter.format(maxSpeed));
            } else {
                float yStep;
                yStep = (maxSpeed - minSpeed) / 10.0f;
                // Runs from the floor of the minimum to the ceiling of the maximum in tenths of
                // the spread, e.g. min 0 and max 50 give 0, 5, ..., 50, eleven titles.
                for (float j = (int) Math.floor(minSpeed); j <= (int) Math.ceil(this.maxSpeed); j += yStep) {
                    yTitles.add(formatter.format(j));
                }
            }
        }
        // The cursor is closed whether or not rows were found.
        if (criteriaCursor != null) {
            criteriaCursor.close();
        }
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

        setContentView(R.layout.activity_speed_chart);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float density = metrics.density;

        Intent intent = getIntent();
        routeName = intent.getStringExtra("com.privilia.android.chinadriving.intentExtraName_routeName");
        // Defaults to 0 when the caller sends no average.
        averageSpeed = intent.getFloatExtra("com.privilia.android.chinadriving.intentExtraName_routeSpeed", 0);
        routeTime = intent.getLongArrayExtra("com.privilia.android.chinadriving.intentExtraName_routeTime");
        // Expected to hold exactly a start and an end; finish() only schedules the close, so
        // onCreate continues.
        if (routeTime.length != 2) {
            // Shouldn't happen, back to main
            finish();
        }
        titleView = (TextView) findViewById(R.id.tvChartTitle);
        titleView.setText(routeName);
        chart = (MAChart) findViewById(R.id.machart);
        formatter = new DecimalFormat("##0.0");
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == id) {
            // Up goes to the parent activity declared for this screen, and the event is consumed
            // here.
            NavUtils.navigateUpFromSameTask(this);
            return true;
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

        Log.d("ChinaDriving", "SpeedChart:onResume---");
        // Redrawn on every resume, after onStart has opened the database.
        drawChart();
        Log.d("ChinaDriving", "SpeedChart:draw finished---");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaDriving", "SpeedChart:onStart---");
        trackDatabase = new RouteDatabase(getApplicationContext());
        trackDatabase.open();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving", "SpeedChart:onStop---");
        if (trackDatabase != null) trackDatabase.close();
    }

    private void drawChart() {
        List<LineSeries> lineSeries = new ArrayList<>();
        loadSpeeds(routeTime);
        Log.d("ChinaDriving", "SpeedChart:getSpeeds finished--");
        // No rows: loadSpeeds has already shown a toast, and the chart gets no line data.
        if (speeds.size() == 0) {
            return;
        }
        LineSeries data = new LineSeries();
        data.setName("Speed");
        data.setColor(Color.BLACK);
        data.setValues(speeds);
        lineSeries.add(data);

        // Unrounded km/h extremes, while the plotted values are their truncated copies.
        chart.setMaxValue(maxSpeed);
        chart.setMinValue(minSpeed);
        chart.setAverageSpeed(averageSpeed);
        chart.setBackgroudColor(Color.WHITE);
        chart.setAxisXColor(Color.BLACK);
        chart.setAxisYColor(Color.BLACK);
        chart.setBorderColor(Color.BLACK);
        chart.setLongtitudeFontColor(Color.BLACK);
        chart.setLatitudeFontColor(Color.BLACK);
        chart.setAxisMarginTop(10);
        chart.setAxisMarginRight(0);
        chart.setAxisMarginLeft(60);
        chart.setAxisMarginBottom(32);
        chart.setAxisYTitles(yTitles);
        chart.setAxisXTitles(xTitles);
        chart.setLongtitudeFontSize(24);
        chart.setLatitudeFontSize(24);
        chart.setLatitudeColor(Color.GRAY);
        chart.setLongitudeColor(Color.GRAY);
        // Sized to the number of loaded speeds, one point per position row.
        chart.setMaxPointNum(speeds.size());
        chart.setDisplayAxisXTitle(true);
        chart.setDisplayAxisYTitle(true);
        chart.setDisplayLatitude(true);
        chart.setDisplayLongitude(true);
        chart.setLineData(lineSeries);
    }
}

/*
 * Turns Location fixes into chart points of x value, altitude and speed, and feeds them to a
 * TripChartView added inside llChartView. Each fix goes through a TripCalculator created for the
 * current route id, and its results are converted to metric or imperial units. When the route id
 * is not above zero, every point is NaN. Points collect in samples and, since updateOnAdd is true,
 * are flushed to the chart after each addLocation or addLocations call, which also updates the
 * zoom buttons. clear hides the chart and drops its data, and restart builds a new calculator and
 * shows the chart again.
 */
package com.privilia.android.chinadriving.main;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.coord.EnergyCalculator;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.stats.TripCalculator;
import com.privilia.android.chinadriving.stats.TripChartView;
import com.privilia.android.chinadriving.stats.TripStatistics;

import java.util.ArrayList;

public class TripChartController {
    private final Context context;
    private final boolean metric;
    private final ArrayList<double[]> samples;
    private final TripChartView chartView;
    private final View rootView;
    private long routeId;
    private TripCalculator tracker;
    private final ZoomControls zoomControls;
    private boolean distanceKm;
    /**
     * Set to true here and never changed in this class.
     */
    private boolean updateOnAdd;
    /**
     * Passed to TripCalculator.addLocation with every fix.
     */
    private int smoothingWindow;
    /**
     * Altitude calibration from the preference, truncated to a whole number; for example, 12.7
     * becomes 12.
     */
    private int altitudeOffset;

    TripChartController(Context context, View rootView, long routeId, boolean isMetric, boolean customizable) {
        this.distanceKm = false;
        this.updateOnAdd = true;
        this.smoothingWindow = 10;
        this.altitudeOffset = 0;

        this.context = context;
        this.rootView = rootView;
        samples = new ArrayList<>();

        this.routeId = routeId;
        // Without a positive route id there is no calculator, and computeSample fills each point
        // with NaN.
        this.tracker = routeId > 0 ? new TripCalculator(this.routeId) : null;

        metric = isMetric;
        altitudeOffset = (int) ChinaDrivingUtils.getFloatPref(context, "pref_altitude_calibration", 0.0F);

        chartView = new TripChartView(context, metric);

        ((LinearLayout) rootView.findViewById(R.id.llChartView)).addView(chartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        zoomControls = rootView.findViewById(R.id.chart_zoom_controls);
        zoomControls.setOnZoomInClickListener(v -> onZoomInClick(v));
        zoomControls.setOnZoomOutClickListener(v -> onZoomOutClick(v));

        setChartVisible(true);
    }

    private void computeSample(Location location, double[] sample) {
        double x;
        double altitude;
        double speed;

        if (tracker != null) {
            tracker.addLocation(location, smoothingWindow, false, EnergyCalculator.ActivityType.WALKING, 0.0);

            TripStatistics stats = tracker.getTripStatistics();

            // distanceKm starts false and is never set, so x is the trip's total time. In distance
            // mode, total distance times 0.001 gives kilometres: 5000 becomes 5.0, or about 3.107
            // miles when not metric.
            double rawX = distanceKm ?
                    (stats.getTotalDistance() * 0.001) :
                    stats.getTotalTime();

            if (distanceKm) {
                x = metric ? rawX : (0.621371192 * rawX);
            } else {
                x = rawX;
            }

            // The calibration offset is added before the unit change: elevation 100 plus offset 20
            // gives 120, or about 393.7 feet when not metric.
            altitude = tracker.getElevation() + altitudeOffset;
            if (!metric)
                altitude *= 3.28083989376;

            // The factor 3.6 turns metres per second into km/h, so 10 becomes 36; imperial mode
            // then gives about 22.37 mph.
            speed = tracker.getSpeed() * 3.6;

            if (!metric) {
                speed *= 0.621371192;
            }

        } else {
            x = Double.NaN;
            altitude = Double.NaN;
            speed = Double.NaN;
        }

        // With a null array the values are discarded, although the calculator has still recorded
        // the fix.
        if (sample != null) {
            sample[0] = x;
            sample[1] = altitude;
            sample[2] = speed;
        }
    }

    private void onZoomInClick(View v) {
        zoomInChart();
    }

    private void onZoomOutClick(View v) {
        zoomOutChart();
    }

    /**
     * Points are cleared after being handed to the chart, so each one is added only once.
     */
    private void flushSamples() {
        chartView.addDataPoints(samples);
        refreshChart();
        samples.clear();
    }

    private void setChartVisible(boolean visible) {
        rootView.findViewById(R.id.llChart).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshChart() {
        zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
        // Hides the chart pointer before the redraw.
        chartView.setShowPointer(false);
        chartView.invalidate();
    }

    /**
     * After each zoom step, each button is enabled only if the chart can zoom further in that
     * direction.
     */
    private void zoomInChart() {
        chartView.zoomIn();
        zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
    }

    private void zoomOutChart() {
        chartView.zoomOut();
        zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
    }


    void addLocation(Location location) {
        double[] sample = new double[3];
        computeSample(location, sample);
        samples.add(sample);
        if (updateOnAdd)
            flushSamples();
    }

    /**
     * All locations are converted first, and the chart is refreshed once for the whole batch.
     */
    void addLocations(ArrayList<Location> locations) {
        for (Location loc : locations) {
            double[] sample = new double[3];
            computeSample(loc, sample);
            samples.add(sample);
        }
        if (updateOnAdd)
            flushSamples();
    }

    /**
     * Hides the chart and clears its data
     */
    public void clear() {
        setChartVisible(false);
        samples.clear();
        // The calculator is kept; restart replaces it along with the route id.
        routeId = 0L;
        chartView.clearData();
        chartView.reset();
    }

    /**
     * Restarts the chart with a new route
     *
     * @param routeId the new route id
     */
    void restart(long routeId) {
        // Chart data is left as it is. A new calculator restarts the statistics from the next fix,
        // and the calibration preference is read again so that a changed value takes effect.
        this.routeId = routeId;
        tracker = routeId > 0 ? new TripCalculator(this.routeId) : null;
        altitudeOffset = (int) ChinaDrivingUtils.getFloatPref(context, "pref_altitude_calibration", 0.0F);
        setChartVisible(true);
    }
}

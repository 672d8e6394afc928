/*
 * Feeds a trip chart view with one point per location. Each location is passed to a
 * TripCalculator, which supplies the chart's x value (distance or elapsed time), elevation and
 * speed, in metric or imperial units. Points are buffered in a list and handed to the chart on
 * refreshChart, which also updates the zoom buttons. With autoUpdate off, the buffer grows until
 * refreshChart or setAutoUpdate(true) is called. setRouteId starts a new calculator and shows the
 * chart; clear hides the chart and empties the buffer.
 */
package com.privilia.android.chinadriving.record;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.coord.EnergyCalculator;
import com.privilia.android.chinadriving.stats.TripCalculator;
import com.privilia.android.chinadriving.stats.TripChartView;
import com.privilia.android.chinadriving.stats.TripStatistics;

import java.util.ArrayList;

public class TripChartController {
    private Activity activity;
    private ZoomControls zoomControls;
    private TripChartView chartView;
    private TripCalculator statistics;
    private boolean showDistance = false;
    private boolean autoUpdate = true;
    private boolean useMetric;
    private int sampleInterval = 10;
    private int altitudeOffset = 0;
    private ArrayList<double[]> points;
    private long routeId;

    TripChartController(final Activity activity, long routeId, boolean useMetric,
                        boolean showDistance) {

        this.activity = activity;
        this.points = new ArrayList<double[]>();
        this.routeId = routeId;
        // Without a positive route id there is no calculator, and every computed point is three
        // NaN values.
        this.statistics = routeId > 0 ? new TripCalculator(this.routeId) : null;
        this.useMetric = useMetric;
        this.showDistance = showDistance;
        // The calibration preference is a float truncated to int, so 12.7 becomes 12.
        this.altitudeOffset =
                (int) ChinaDrivingUtils.getFloatPref(this.activity, "pref_altitude_calibration", 0);
        //Create an instance of a TripChartView
        chartView =
                new TripChartView(activity, useMetric);
        ((LinearLayout) activity.findViewById(R.id.llChartView))
                .addView(chartView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // List zoom controls
        zoomControls = (ZoomControls) activity.findViewById(R.id.chart_zoom_controls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripChartController.this.zoomIn();
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripChartController.this.zoomOut();
            }
        });
        setChartVisible(true);
    }

    private void computeStats(Location newLoc, double[] stats) {
        double distance2D = Double.NaN;
        double elevation = Double.NaN;
        double speed2D = Double.NaN;
        if (statistics != null) {
            // Every location is added with a sample interval of 10 and WALKING as the activity
            // type, whatever kind of trip it is.
            statistics.addLocation(newLoc, this.sampleInterval, false,
                    EnergyCalculator.ActivityType.WALKING, 0);
            TripStatistics tripStats = statistics.getTripStatistics();
            if (showDistance) {
                // The x value is distance in km, converted to miles when not metric: 1500 m gives
                // 1.5 km, or about 0.932 mi. Otherwise the x value is the total time.
                distance2D = tripStats.getTotalDistance() * 0.001;
                if (!useMetric) {
                    distance2D *= 0.621371192;
                }
            } else {
                distance2D = tripStats.getTotalTime();
            }
            elevation = statistics.getElevation();
            // The calibration offset is added before the feet conversion, so it is in the same
            // unit as the value getElevation returns.
            elevation += altitudeOffset;
            if (!useMetric) {
                elevation *= 3.28083989376;
            }
            speed2D = statistics.getSpeed();
            // Speed is treated as m/s: multiplying by 3.6 gives km/h, then mph if not metric, so
            // 10 m/s gives 36 km/h or about 22.37 mph.
            speed2D *= 3.6;
            if (!useMetric) {
                speed2D *= 0.621371192;
            }
        }
        if (stats != null) {
            // Each point is laid out as [x, elevation, speed], the order in which addDataPoints
            // receives it.
            stats[0] = distance2D;
            stats[1] = elevation;
            stats[2] = speed2D;
        }
    }

    private void setChartVisible(boolean isVisible) {
        activity.findViewById(R.id.llChart).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void zoomIn() {
        chartView.zoomIn();
        // Button states are read back after zooming, so a button is disabled once the chart cannot
        // zoom any further in that direction.
        zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
    }

    private void zoomOut() {
        chartView.zoomOut();
        zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
    }

    /**
     * Record a location.
     *
     * @param newLoc the new location to record
     */
    public void addLocation(Location newLoc) {
        double[] stats = new double[3];
        computeStats(newLoc, stats);
        // The chart redraws only when autoUpdate is on; otherwise the point waits in the buffer.
        points.add(stats);
        if (autoUpdate) {
            refreshChart();
        }
    }

    /**
     * Accept a list of locations to be drawn in the chart.
     */
    public void addLocations(ArrayList<Location> newLocs) {
        for (Location loc : newLocs) {
            double[] stats = new double[3];
            computeStats(loc, stats);
            points.add(stats);
        }
        if (autoUpdate) {
            refreshChart();
        }
    }

    /**
     * Reset/clear any data on the chart.
     */
    public void clear() {
        setChartVisible(false);
        points.clear();
        // The calculator is kept here; setRouteId replaces it and makes the chart visible again.
        routeId = 0;
        chartView.reset();
        chartView.resetScroll();
    }

    /**
     * Redraw the chart.
     */
    public void refreshChart() {
        chartView.addDataPoints(points);
        updateZoomControls();
        // Clearing the buffer after handing the points over keeps any point from being sent to the
        // chart twice.
        points.clear();
    }

    /**
     * Sets the recording track ID for this chart.
     *
     * @param routeId The recording track id.
     */
    public void setRouteId(long routeId) {
        this.routeId = routeId;
        // A new calculator starts the statistics from scratch, and the altitude calibration
        // preference is read again.
        statistics = routeId > 0 ? new TripCalculator(this.routeId) : null;
        altitudeOffset =
                (int) ChinaDrivingUtils.getFloatPref(activity, "pref_altitude_calibration", 0);
        setChartVisible(true);
    }

    /**
     * Sets whether or not to redraw the chart each time a location is added.
     * If this is a complex case such as doing {@link TripChartController#addLocations(ArrayList)}
     * then it is better to set this to false and call {@link TripChartController#refreshChart()}
     * manually.
     *
     * @param autoUpdate true to automatically redraw the chart, false to not.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        // Switching autoUpdate back on flushes any points buffered while it was off.
        if (autoUpdate) {
            refreshChart();
        }
    }

    /**
     * Update the zoom buttons and redraw the chart.
     */
    public void updateZoomControls() {
        zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
        // The pointer is hidden and the view invalidated so that it redraws with the new data.
        chartView.setShowPointer(false);
        chartView.invalidate();
    }
}

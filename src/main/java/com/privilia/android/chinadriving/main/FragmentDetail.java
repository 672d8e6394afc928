/*
 * Shows a live trip dashboard with GPS time, coordinates, speed, altitude, duration, distance and
 * average/max speed, plus a trip chart. Position broadcasts received through the activity's
 * broadcast manager drive updateLocation, which fills the fields and, during an unpaused live
 * trip, refreshes the duration and feeds the chart. A once-per-second self-rescheduling handler
 * tick (message 11) keeps duration, average speed and distance current between fixes. Most state
 * is read from MainActivity5 (trip start, pause times, formats, screen metrics), so mainActivity
 * must be set in onViewCreated before any other callback runs. The receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.privilia.android.chinadriving.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class FragmentDetail extends Fragment {
    /**
     * Set in onViewCreated; nearly every method dereferences it.
     */
    private MainActivity5 mainActivity;
    private LinearLayout detailsLayout;
    private TableLayout detailsTable;
    private TextView durationText;
    private TextView timeText;
    private TextView speedText;
    private TextView distanceUnitText;
    private TextView distanceText;
    private TextView altitudeText;
    private TextView avgMaxSpeedText;
    private TextView latitudeText;
    private TextView longitudeText;
    private BroadcastReceiver positionReceiver;
    /**
     * Holds the fix time of the last location shown, not the trip start.
     */
    private long startTime;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Speed in km/h, converted from the fix's metres per second.
     */
    private float speed;
    /**
     * Trip distance in metres, reread from preferences on each fix; it is the input for average
     * speed and the distance display.
     */
    private float routeDistance;
    private float maxSpeed;
    private View rootView;
    private String notAvailableStr;
    /**
     * Posts message 11 (duration tick) and message 12 (menu-visibility retry) back to this
     * fragment.
     */
    protected final Handler handler = new DetailHandler(this);
    /**
     * Counts menu-visibility attempts while the activity's search view is still null.
     */
    private int actionTimes = 0;
    private TripChartController chartController;

    /**
     * Holds the fragment only weakly, so delayed messages still queued do not keep a destroyed
     * fragment reachable; a message arriving after collection is just logged.
     */
    private static class DetailHandler extends Handler {
        private final WeakReference<FragmentDetail> detailRef;

        public DetailHandler(FragmentDetail fragmentDetail) {
            detailRef = new WeakReference<FragmentDetail>(fragmentDetail);
        }

        @Override
        public void handleMessage(Message message) {
            FragmentDetail f = detailRef.get();
            if (null != f) {
                f.dispatchMessage(message);
            } else {
                Log.e("ChinaDriving", "FD: WeakReference is GCed====" + message.what);
            }
        }
    }

    /**
     * Message 11 refreshes the trip duration and reschedules itself; message 12 retries the menu
     * setup.
     */
    private void dispatchMessage(Message message) {
        if (message.what == 11) {
            updateDuration();
        } else if (message.what == 12) {
            setupMenuVisibility();
        } else {
            Log.v("ChinaDriving", "Unhandled message: " + message.what);
        }
    }

    /**
     * Must run after createPositionReceiver, because it registers whatever positionReceiver holds
     * at that moment.
     */
    private void registerPositionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.android.chinadriving.positionDisplay");
        mainActivity.broadcastManager.registerReceiver(positionReceiver, intentFilter);
    }

    /**
     * Built once in onViewCreated and reused across every register/unregister pair from onResume
     * and onPause.
     */
    private void createPositionReceiver() {
        positionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.example.android.chinadriving.positionDisplay".equals(intent.getAction())) {
                    // The fix is stored on the activity as well, so onResume can redraw it when no
                    // new broadcast has arrived yet.
                    mainActivity.currentLocation = intent.getParcelableExtra("com.example.android.chinadriving.intentExtraName_position");
                    updateLocation(mainActivity.currentLocation);
                }
            }
        };
    }

    /**
     * Portrait during a live trip spreads the spare height evenly around the table and chart;
     * other cases apply fixed dp margins converted to pixels with the display density.
     */
    private void updateLayoutMargins() {
        LinearLayout.LayoutParams layoutParams;
        LinearLayout.LayoutParams canvasLayout;
        int orientation = mainActivity.resources.getConfiguration().orientation;
        int margin = 0;
        int bottomButtonHeight = 90;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mainActivity.liveStartTime != 0) {
                // The table's height is known only after layout, so a global-layout listener waits
                // for a measured width above zero and then removes itself to run once.
                detailsTable.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (detailsTable.getMeasuredWidth() > 0) {
                            detailsTable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int tableHeight = detailsTable.getMeasuredHeight();
                            // The chart height is taken as the screen width, so the chart is
                            // treated as square.
                            int canvasHeight = mainActivity.screenWidth;
                            int bottomButtonHeightPx = (int) ChinaDrivingUtils.multiplyFloat(mainActivity.displayDensity, bottomButtonHeight);
                            // Example: screen 2400 px, density 3 so 90 dp is 270 px, table 600 px,
                            // chart 1080 px gives space 450 and margins of 150 px.
                            int space = mainActivity.screenHeight - bottomButtonHeightPx - tableHeight - canvasHeight;
                            LinearLayout.LayoutParams tableLL = (LinearLayout.LayoutParams) detailsTable.getLayoutParams();
                            LinearLayout llChart = (LinearLayout) rootView.findViewById(R.id.llChart);
                            LinearLayout.LayoutParams chartLL = (LinearLayout.LayoutParams) llChart.getLayoutParams();
                            // Spare height goes into three equal gaps (above the table, below it,
                            // below the chart); if there is none, a 6 px margin is used.
                            int marginTopBottom = space > 0 ? space / 3 : 6;
                            tableLL.setMargins(0, marginTopBottom, 0, marginTopBottom);
                            detailsTable.setLayoutParams(tableLL);
                            chartLL.setMargins(0, 0, 0, marginTopBottom);
                            llChart.setLayoutParams(chartLL);
                        }
                    }
                });
            } else {
                layoutParams = (LinearLayout.LayoutParams) detailsTable.getLayoutParams();
                margin = (int) ChinaDrivingUtils.multiplyFloat(mainActivity.displayDensity, 24);
                layoutParams.setMargins(0, margin, 0, 0);
                detailsTable.setLayoutParams(layoutParams);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = (LinearLayout.LayoutParams) detailsTable.getLayoutParams();
            // In landscape during a trip the table gets 10 dp side margins and the chart's margins
            // are cleared.
            if (mainActivity.liveStartTime != 0) {
                margin = (int) ChinaDrivingUtils.multiplyFloat(mainActivity.displayDensity, 10);
                layoutParams.setMargins(margin, 0, margin, 0);
                detailsTable.setLayoutParams(layoutParams);

                LinearLayout llChart = (LinearLayout) rootView.findViewById(R.id.llChart);
                canvasLayout = (LinearLayout.LayoutParams) llChart.getLayoutParams();
                margin = 0;
                canvasLayout.setMargins(margin, margin, margin, margin);
                llChart.setLayoutParams(canvasLayout);
                return;
            } else {
                margin = (int) ChinaDrivingUtils.multiplyFloat(mainActivity.displayDensity, 24);
                layoutParams.setMargins(margin, 0, 0, 0);
                detailsTable.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Any orientation other than portrait or landscape leaves the layout untouched.
     */
    private void applyOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("ChinaDriving", "landscape orientation---");
            detailsLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailsTable.setGravity(Gravity.CENTER_VERTICAL);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("ChinaDriving", "portrait orientation---");
            detailsLayout.setOrientation(LinearLayout.VERTICAL);
            detailsTable.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            return;
        }
        detailsLayout.requestLayout();
        // Margins depend on the new orientation, so they are recomputed after the orientation
        // change.
        updateLayoutMargins();
    }

    private void bindViews(View v) {
        detailsLayout = (LinearLayout) v.findViewById(R.id.llDetails);
        detailsTable = (TableLayout) v.findViewById(R.id.tlDetails);
        timeText = (TextView) v.findViewById(R.id.tvGpsTime);
        speedText = (TextView) v.findViewById(R.id.tvGpsSpeed);
        durationText = (TextView) v.findViewById(R.id.tvDuration);
        distanceText = (TextView) v.findViewById(R.id.tvDistance);
        distanceUnitText = (TextView) v.findViewById(R.id.tvDistanceUnit);
        altitudeText = (TextView) v.findViewById(R.id.tvAltitude);
        avgMaxSpeedText = (TextView) v.findViewById(R.id.tvAvgMaxSpeed);
        latitudeText = (TextView) v.findViewById(R.id.tvLatitude);
        longitudeText = (TextView) v.findViewById(R.id.tvLongitude);
        // The chart and its zoom controls start hidden.
        v.findViewById(R.id.llChart).setVisibility(View.GONE);
        v.findViewById(R.id.chart_zoom_controls).setVisibility(View.GONE);
    }

    /**
     * Runs from onStart and then through message 12. While the activity's search view is still
     * null it retries every 250 ms; actionTimes starts at 0, so there are 20 retries (about 5
     * seconds) before it gives up and logs attempt 21.
     */
    private void setupMenuVisibility() {
        if (mainActivity.searchView != null) {
            mainActivity.hideMarkerMenuItems();
            mainActivity.logEvent("MiDetail_" + actionTimes);
            Log.d("ChinaDriving", "FD:setSearchViewListenerAndMenuItemVisibility: " + actionTimes);
        } else {
            if (actionTimes++ < 20) {
                handler.sendEmptyMessageDelayed(12, 250L);
            } else {
                mainActivity.logEvent("MiDetail_21");
                Log.e("ChinaDriving", "FD:setSearchViewListenerAndMenuItemVisibility: 21");
            }
        }
    }

    /**
     * Called from onStart to blank the trip figures; onResume's updateLocation then refills them
     * from the latest fix.
     */
    private void resetDisplays() {
        avgMaxSpeedText.setText(notAvailableStr);
        durationText.setText(notAvailableStr);
        updateDistance(0);
    }

    private void unregisterPositionReceiver() {
        mainActivity.broadcastManager.unregisterReceiver(positionReceiver);
    }

    /**
     * A null fix (none received yet) leaves every field unchanged.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        startTime = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();

        // Metres per second to km/h: 10 m/s becomes 36 km/h.
        speed = location.getSpeed() * 3.6f;
        routeDistance = ChinaDrivingUtils.getFloatPref(mainActivity, "ROUTE_DISTANCE", 0f);
        maxSpeed = ChinaDrivingUtils.getFloatPref(mainActivity, "MAX_SPEED", 0f);

        // GPS time
        timeText.setText(ChinaDrivingUtils.formatRelativeTime(startTime, 19, true, mainActivity.yesterdayText));

        // GPS
        latitudeText.setText(mainActivity.sixDecimalFormat.format(latitude));
        longitudeText.setText(mainActivity.sixDecimalFormat.format(longitude));

        // Speed
        if (location.hasSpeed()) {
            speedText.setText(mainActivity.formatSpeed(speed));
            // Red marks a speed at or above the activity's threshold.
            speedText.setTextColor(speed >= mainActivity.maxSpeedThreshold ? Color.RED : Color.BLACK);
        } else {
            speedText.setText(notAvailableStr);
        }

        // Altitude
        altitudeText.setText(location.hasAltitude() ? getString(R.string.altitude_value, (int) ((altitude + mainActivity.altitudeCalibration) * mainActivity.altitudeScale)) : notAvailableStr);
        // Only a live trip that is not paused advances the duration and adds the fix to the chart.
        if (mainActivity.liveStartTime > 0) {
            if (mainActivity.pauseFromTime == 0) {
                updateDuration();
                TripChartController chart = chartController;
                if (chart != null) {
                    chart.addLocation(location);
                }
            }
        } else {
            durationText.setText(notAvailableStr);
        }
    }

    /**
     * Elapsed time excludes paused time. It stops rescheduling once the trip has ended or is
     * paused, so the tick loop ends until onResume sends message 11 again.
     */
    private void updateDuration() {
        if (mainActivity.liveStartTime != 0 && mainActivity.pauseFromTime <= 0) {
            long current = System.currentTimeMillis();
            // pauseDuration is subtracted from the elapsed trip time.
            long duration = current - mainActivity.liveStartTime - mainActivity.pauseDuration;
            // Aligns the next tick to the next whole second: a duration of 12,345 ms gives a delay
            // of 655 ms.
            long nextUpdate = 1000 - (duration % 1000);
            // Metres per millisecond times 3600 is km/h: 5,000 m over 600,000 ms gives 30 km/h;
            // zero duration gives 0 so it never divides by zero.
            float avgSpeed = duration > 0 ? 3600.0f * routeDistance / duration : 0;
            String avgSpeedStr = mainActivity.formatWholeSpeed(avgSpeed);
            String maxSpeedStr = mainActivity.formatWholeSpeed(maxSpeed);
            avgMaxSpeedText.setText(mainActivity.getString(R.string.avg_max_speed_value, avgSpeedStr, maxSpeedStr));
            String durationStr = ChinaDrivingUtils.formatHoursMinutesSeconds(duration);
            durationText.setText(durationStr);
            updateDistance(routeDistance);
            // Keep a single pending tick
            handler.removeMessages(11);
            handler.sendEmptyMessageDelayed(11, nextUpdate);
        }
    }

    /**
     * Takes metres. Below 0.01 it shows a dash with no unit, below 1000 whole metres, below 10,000
     * km with the two-decimal format, and above that km with the one-decimal format. For example,
     * 1,500 m is shown as 1.5 with the two-decimal format.
     */
    protected void updateDistance(float distance) {
        if (distance < 0.01f) {
            distanceText.setText("-");
            distanceUnitText.setText(R.string.empty);
        } else if (distance < 1000) {
            distanceText.setText(mainActivity.wholeFormat.format(distance));
            distanceUnitText.setText(R.string.unit_meter);
        } else {
            DecimalFormat decimalFormat = distance < 10000 ? mainActivity.twoDecimalFormat : mainActivity.oneDecimalFormat;
            distanceText.setText(decimalFormat.format(distance / 1000));
            distanceUnitText.setText(R.string.unit_kilometer);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ChinaDriving", "Main:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "FragmentDetail onCreate---");
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ChinaDriving", "FragmentDetail onCreateView---");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChinaDriving", "FragmentDetail onPause---");

        // Drops pending ticks and menu retries so none run while the fragment is paused.
        handler.removeMessages(11);
        handler.removeMessages(12);

        unregisterPositionReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaDriving", "FragmentDetail onResume---");
        // Both coordinate rows are shown only when the activity allows latitude and longitude
        // display.
        rootView.findViewById(R.id.trllHint).setVisibility(mainActivity.latLngAllowed ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.trll).setVisibility(mainActivity.latLngAllowed ? View.VISIBLE : View.GONE);
        registerPositionReceiver();
        // Starts the duration tick right away instead of waiting one second.
        handler.sendEmptyMessage(11);
        if (mainActivity.liveStartTime > 0) {
            // The chart is created on first resume and otherwise cleared and restarted, then
            // refilled from the track database for the span from trip start to now.
            if (chartController == null) {
                chartController = new TripChartController(mainActivity, rootView, mainActivity.liveStartTime, !mainActivity.distanceUnit.equals("2"), mainActivity.isRegistered);
            } else {
                chartController.clear();
                chartController.restart(mainActivity.liveStartTime);
            }
            chartController.addLocations(mainActivity.trackDb.getLocations(mainActivity.liveStartTime, System.currentTimeMillis()));
        }
        // Redraws the last known fix, which may have come in while the receiver was unregistered.
        updateLocation(mainActivity.currentLocation);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaDriving", "FragmentDetail onStart---");
        setupMenuVisibility();
        resetDisplays();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ChinaDriving", "FragmentDetail viewCreated---");
        // Everything later in the lifecycle relies on the host activity being MainActivity5.
        mainActivity = (MainActivity5) getActivity();
        mainActivity.hideTabs();
        rootView = view;
        notAvailableStr = getString(R.string.yiheng);
        bindViews(view);
        // Applies the current orientation once here; later changes arrive through
        // onConfigurationChanged.
        applyOrientation(mainActivity.resources.getConfiguration().orientation);
        createPositionReceiver();
    }
}

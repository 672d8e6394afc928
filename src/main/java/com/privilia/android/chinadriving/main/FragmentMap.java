/*
 * Runs the AMap map screen. It shows the device position that arrives as a local broadcast,
 * records a track through stopped, recording and paused states, lets the user search places and
 * drop or edit markers, and plans drive, walk or ride routes. Each position broadcast updates the
 * speed text, extends the live polyline, feeds the map's location layer and may move or rotate the
 * camera. Recording times live in fields of the host activity and are mirrored to shared
 * preferences, so onViewCreated can rebuild the state after a restart. A weak-referenced Handler
 * runs the once-a-second timer and delayed UI tasks by message code, and other screens report back
 * through onActivityResult by request code.
 */
package com.privilia.android.chinadriving.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.TrackOverlay;
import com.privilia.android.chinadriving.SwipeDetector;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.routeoverlay.DriveRouteOverlay;
import com.privilia.android.chinadriving.routeoverlay.RideRouteOverlay;
import com.privilia.android.chinadriving.routeoverlay.WalkRouteOverlay;
import com.privilia.android.chinadriving.coord.LatLngConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives every callback it registers for: map load, the location source, search
 * text, view clicks, checkbox changes, and geocode and route search results. onViewCreated hands
 * this object to the map, geocoder and route searcher, so the callbacks arrive here; onMapLoaded
 * wires the remaining map listeners.
 */
public class FragmentMap extends Fragment implements
        AMap.OnMapLoadedListener,
        LocationSource,
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        GeocodeSearch.OnGeocodeSearchListener,
        RouteSearch.OnRouteSearchListener {

    // True while the settings panel is shown.
    private boolean settingsVisible = false;
    // CheckBox to toggle "align the map to the bearing".
    private CheckBox alignBearingCheckBox;
    /**
     * Its size is read once by measureMapSize during a pre-draw pass and passed to RouteMapOverlay
     * in onMapLoaded; if the map loads before that pass, both dimensions are still zero.
     */
    private FrameLayout flMap;
    private TextView navigateResultText;
    private TextView legResultText;
    private LinearLayout llRecording;
    private LinearLayout llMarking;
    private ImageView recordButton;
    private ImageView stopButton;
    private ImageView settingButton;
    /**
     * Holds the navigation result text and the details table; updateNavigateResultVisibility shows
     * it when either child is visible, and onPanelTouch lets the user drag it.
     */
    private LinearLayout llNavigateResult;
    private TableLayout detailsTable;
    private ImageView compassView;
    private View scrimView;
    private ScrollView settingsPanel;
    private CheckBox voiceCheckBox;
    private CheckBox trafficCheckBox;
    private CheckBox alwaysCenterCheckBox;
    private RadioGroup mapTypeGroup;
    private TextView zoomButtonView;
    private TextView durationText;
    private TextView distanceText;
    private TextView speedText;
    /**
     * Set from getActivity in onViewCreated; most methods read or write recording fields on it
     * (liveStartTime, pauseFromTime, pauseDuration), so nothing here works before that call.
     */
    protected MainActivity5 mainActivity;
    private int screenWidthPx;
    private int screenHeightPx;
    private int mapHeightPx;
    private int mapWidthPx;
    /**
     * Created in onMapLoaded and null until then; clearMap and the position receiver check for
     * null before using it.
     */
    private RouteMapOverlay markerManager;
    // the marker that was last tapped.
    private Marker lastTappedMarker;
    /**
     * Each route callback first calls clearRouteOverlays, so after a search at most one of the
     * walk, ride and drive overlays holds a value.
     */
    private WalkRouteOverlay walkOverlay = null;
    private RideRouteOverlay rideOverlay = null;
    private UiSettings uiSettings;
    private int settingsPanelWidth;
    /**
     * Marker placed by a map tap in marking mode; the camera listener moves it to the camera
     * target while marking, and request 106 either saves it as a marker or removes it.
     */
    private Marker centerMarker;
    private GeocodeSearch geocodeSearch;
    private RouteSearch routeSearch;
    /**
     * Remembered because geocoding answers asynchronously; the callback uses it as the marker
     * title and as the title of the choice dialog.
     */
    private String searchQuery;
    private View rootView;
    private TextureMapView mapView;

    // A broadcast receiver to receive position broadcasts.
    private BroadcastReceiver positionReceiver;
    /**
     * Reset to 0 in onStart and raised by each broadcast; openMarkerList only offers the current
     * position once this is above zero.
     */
    private int positionCount = 0;
    /**
     * Null until onMapLoaded creates it; startRoute refuses to start while it is null.
     */
    private TrackOverlay routeTracker;
    private RouteDatabase routeDb;
    protected AMap aMap;
    private MyLocationStyle myLocationStyle;
    /**
     * Active recording time in milliseconds: elapsed time since liveStartTime minus all closed
     * pauses.
     */
    private long recordDuration;
    /**
     * Reloaded from the ROUTE_DISTANCE preference on every broadcast, so the running total is
     * whatever that preference holds, not a sum kept here.
     */
    private float routeDistance;
    private float maxSpeed;
    private float avgSpeed;
    // 0: stopped, 1: recording, 2: paused
    private int recordState;
    private long routeId;
    private int trackLineWidth;
    private int trackColor;
    private boolean nightMode = false;
    private int zoomTextColor;
    private int zoomTextColorSelected;
    private int zoomBgSelectedColor;
    private boolean zoomButtonShown;
    private boolean alwaysCenter;
    private boolean alignBearing;
    private boolean trafficEnabled;
    private boolean satelliteMode;
    // the touch down position for dragging the panel
    private int touchDownX;
    private int touchDownY;
    /**
     * The handler holds this fragment only weakly, so a pending delayed message does not keep it
     * reachable; dispatchMessage maps each message code to its task.
     */
    protected final Handler uiHandler = new FragmentMap.WeakHandler(this);
    /**
     * applyMapType ignores calls until this is true, and onStart only restores the live track once
     * it is set.
     */
    private boolean mapLoaded = false;
    private DriveRouteOverlay driveOverlay = null;
    private String navigationMode;
    /**
     * Comes from the route planning result; when true, each fix during active recording redraws
     * the red line from the fix to routeTarget.
     */
    private boolean navigateFromCurrent = false;
    /**
     * Destination of the last successful route search; clearRouteOverlays resets it to null, which
     * stops the live line.
     */
    private LatLng routeTarget = null;
    private Polyline dynamicLine = null;
    /**
     * Created empty in onViewCreated so onStart can copy the saved position into it before any
     * broadcast arrives; each broadcast then replaces it with the received fix.
     */
    private Location lastLocation;
    protected double latitude;
    protected double longitude;
    private float speedKmh;
    private float altitude;
    private float bearing;
    /**
     * Counts the automatic zoom-to-16 moves; the receiver stops zooming after two.
     */
    private int autoZoomCount = 0;
    /**
     * Time of the last known fix; 0 means no position is known, and navigateWithMode then refuses
     * to route from the current position.
     */
    private long lastFixTime;
    /**
     * Not reset between calls, so after 21 failed attempts later calls give up at once and only
     * log.
     */
    private int searchRetryCount = 0;
    private boolean mapSizeMeasured = false;
    /**
     * Given by AMap through activate and cleared by deactivate; each broadcast fix is passed on to
     * it so the map's own location dot moves.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    private Marker selectedMarker;
    private boolean markingMode = false;
    /**
     * Angle the compass icon was last animated to; the next rotation starts from it, so the icon
     * turns smoothly instead of jumping back to 0.
     */
    private float compassRotationDeg = 0.0F;
    /**
     * The system power usage screen; hasBatterySettings checks that some activity can open it
     * before the battery prompt is shown.
     */
    private final Intent batterySettingsIntent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");

    /**
     * Saves the choice first so onMapLoaded can restore it; applyTrafficSetting does nothing while
     * aMap is null.
     */
    private void handleTrafficToggle(CompoundButton cbx, boolean isChecked) {
        trafficEnabled = isChecked;
        ChinaDrivingUtils.saveBooleanPref(mainActivity, "pref_is_traffic", isChecked);
        applyTrafficSetting();
    }

    /**
     * Only acts while the panel is open; the compass is shown again because opening the panel hid
     * it.
     */
    private void onScrimClick(View view) {
        if (settingsVisible) {
            Log.d("ChinaDriving", "Press vNull to visible Compass.");
            compassView.setVisibility(View.VISIBLE);
            slideOutView(settingsPanel);
        }
    }

    /**
     * Only reached from the battery saver dialog, which toggleRecording shows only after
     * hasBatterySettings found a handler.
     */
    private void startBatterySettings(DialogInterface di, int i) { startActivity(batterySettingsIntent); }

    /**
     * The activity's SearchView may not exist yet when the fragment starts. Each failed call
     * schedules message 12 again after 250 ms while searchRetryCount++ < 20: counts 0 to 19 pass,
     * so there are 20 retries, about 5 seconds, and the call that finds the count at 20 logs
     * MiMap_21 and stops. On success the logged event name carries the number of retries used.
     */
    private void setupSearchView() {
        SearchView searchView = mainActivity.searchView;
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            mainActivity.updateMenuItemVisibility();
            mainActivity.logEvent("MiMap_" + searchRetryCount);
            Log.d("ChinaDriving", "FM:setSearchViewListenerAndMenuItemVisibility: " + searchRetryCount);
        } else if (searchRetryCount++ < 20) {
            // The search view is not ready yet; try again later.
            uiHandler.sendEmptyMessageDelayed(12, 250L);
        } else {
            mainActivity.logEvent("MiMap_21");
            Log.e("ChinaDriving", "FM:setSearchViewListenerAndMenuItemVisibility: 21");
        }
    }

    /**
     * With bearing 0 the current target is kept, so resetting to north does not jump the view;
     * with any other bearing the camera is recentred on the last fix, so the map turns around the
     * user. The second builder step applies the bearing to whichever position was chosen.
     */
    private void rotateMap(float degree) {
        if (aMap != null) {
            CameraPosition cp = null;
            if (degree == 0) {
                cp = CameraPosition.builder(aMap.getCameraPosition()).build();
            } else {
                // If the degree is not 0, change the center point
                LatLng latLng = new LatLng(latitude, longitude);
                cp = CameraPosition.builder(aMap.getCameraPosition()).target(latLng).build();
            }
            // Change the degree
            cp = CameraPosition.builder(cp).bearing(degree).build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(cp);
            aMap.animateCamera(update);
        }
    }

    /**
     * Hides a view by moving it left rather than setting it GONE: the offset is
     * ChinaDrivingUtils.multiplyFloat of the display density and the measured width scaled by 1.1
     * (a width of 200 gives 220). The new params take a left margin of minus that offset, and the
     * 400 ms animation starts from leftMargin plus offset and ends at the hidden position. The
     * view stays VISIBLE but off screen; only for the settings panel are the open flag, scrim and
     * settings button updated.
     */
    private void slideOutView(View view) {
        float density = mainActivity.displayDensity;
        double scaleFactor = 1.1;
        double scaledWidth = view.getMeasuredWidth() * scaleFactor;
        int offset=(int) ChinaDrivingUtils.multiplyFloat(density,(int) scaledWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int startX= params.leftMargin + offset;
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(params.width,params.height);
        newParams.setMargins(-offset, params.topMargin, 0, 0);
        view.setLayoutParams(newParams);
        view.setVisibility(View.VISIBLE);
        TranslateAnimation ta = new TranslateAnimation(startX,0,0,0);
        ta.setDuration(400);
        view.setAnimation(ta);
        ta.startNow();
        if (view.getId() == R.id.svSetting) {
            settingsVisible = false;
            scrimView.setVisibility(View.GONE);
            settingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the layout params with START gravity and no margins, which undoes the negative
     * margin from slideOutView, and slides in from minus the panel width over 300 ms.
     */
    private void showSettingsPanel() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) settingsPanel.getLayoutParams();
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(params.width, params.height, Gravity.START);
        settingsPanel.setLayoutParams(newParams);
        settingsPanel.setVisibility(View.VISIBLE);
        // Starts one panel width to the left, so the panel slides in from the edge; the width was
        // measured once in bindViews.
        TranslateAnimation ta = new TranslateAnimation(0 - settingsPanelWidth, 0, 0, 0);
        ta.setDuration(300);
        settingsPanel.setAnimation(ta);
        settingsVisible = true;
        scrimView.setVisibility(View.VISIBLE);
        settingButton.setVisibility(View.GONE);
        ta.startNow();
    }

    /**
     * Returning true tells the SearchView that the query was handled here; the keyboard is hidden
     * after the search starts.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        handleSearchQuery(query.trim());
        mainActivity.hideKeyboard();
        return true;
    }

    /**
     * A query with exactly one comma is first tried as latitude,longitude: "31.2, 121.5" splits
     * into two parts, both parse, and a marker is placed without any network call. If either part
     * fails to parse, the value stays at the -9999 sentinel and the text goes to the geocoder
     * instead, so a literal -9999 also counts as not parsed. Text without that form also goes to
     * the geocoder, but only when the network is up and the deadline check does not refuse it.
     */
    private void handleSearchQuery(String query) {
        Log.d("ChinaDriving", "Query: " + query);
        String[] parts = query.split(",");
        if (parts.length == 2) {
            // Input a latitude,longitude
            double lat = -9999, lng = -9999;
            try {
                lat = Double.parseDouble(parts[0].trim());
                lng = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException nfe) {
                Log.d("ChinaDriving", "can't parse 2 digits", nfe);
            }
            if (lat != -9999 && lng != -9999) {
                addCoordMarker(query, lat, lng);
                return;
            }
        }
        if (!ChinaDrivingUtils.isNetworkConnected(mainActivity)) {
            mainActivity.showTextSnackbar(getString(R.string.connect_to_interent));
        } else {
            mainActivity.logEvent("Action_search_place");
            if (ChinaDrivingUtils.isDeadlineReached(mainActivity) && System.currentTimeMillis() > ChinaDrivingUtils.getDateMillis(2021, 5, 1)) {
                mainActivity.showConfirmSnackbar(R.string.hint_expired);
            } else {
                geocodeAddress(query);
            }
        }
    }

    /**
     * Used by the clear button and by a long press on the map; it closes the settings panel,
     * removes the markers drawn by markerManager and any planned route with its target line.
     */
    private void clearMap() {
        if (settingsVisible) {
            compassView.setVisibility(View.VISIBLE);
            slideOutView(settingsPanel);
        }
        if (markerManager != null) {
            markerManager.clearAll();
        }
        clearRouteOverlays();
    }

    /**
     * Handles message 98, which the route uploader sends after a stop request. Error code 0 with
     * record count 1 means the broadcast stopped: the three live icons are hidden and the live
     * preferences are reset, so onResume keeps the icon hidden. A count of 0 reports failure,
     * other counts are ignored, and a non-zero error code shows the server message.
     */
    private void handleStopLiveResult(Message msg) {
        ResponseBean recordsStopLiveInfo = (ResponseBean) msg.obj;
        if (recordsStopLiveInfo.getErrorCode() == 0) {
            switch (recordsStopLiveInfo.getRecordsNumber()) {
                case 0:
                    mainActivity.showTextSnackbar(getString(R.string.failed_stop_live_broadcast));
                    break;
                case 1:
                    rootView.findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
                    ChinaDrivingUtils.saveLongPref(mainActivity, "pref_live_broadcast_begin_time", 0L);
                    ChinaDrivingUtils.saveIntPref(mainActivity, "pref_live_broadcast_number", 0);
                    ChinaDrivingUtils.saveStringPref(mainActivity, "pref_live_broadcast_url", "");
                    mainActivity.showTextSnackbar(getString(R.string.succeed_stop_live_broadcast));
                    break;
                default:
                    break;
            }
        } else {
            Log.e("ChinaDriving", "Error of stop live broadcast:" + recordsStopLiveInfo.getMessage());
            mainActivity.showTextSnackbar(recordsStopLiveInfo.getMessage());
        }
    }

    /**
     * Both texts are hidden before updateNavigateResultVisibility runs, so the panel closes when
     * the details table is hidden as well. Each overlay is removed from the map and then dropped,
     * so a second call does nothing more.
     */
    private void clearRouteOverlays() {
        navigateResultText.setVisibility(View.GONE);
        legResultText.setVisibility(View.GONE);
        updateNavigateResultVisibility();
        routeTarget = null;
        if (dynamicLine != null) {
            dynamicLine.remove();
            dynamicLine = null;
        }
        if (driveOverlay != null) {
            driveOverlay.removeFromMap();
            driveOverlay = null;
        }
        if (walkOverlay != null) {
            walkOverlay.removeFromMap();
            walkOverlay = null;
        }
        if (rideOverlay != null) {
            rideOverlay.removeFromMap();
            rideOverlay = null;
        }
    }

    /**
     * Paired with unregisterPositionReceiver in onPause; the receiver is built in onViewCreated,
     * which runs before onResume.
     */
    private void registerPositionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.android.chinadriving.positionDisplay");
        mainActivity.broadcastManager.registerReceiver(positionReceiver, intentFilter);
    }

    /**
     * The query is saved before the asynchronous request so onGeocodeSearched can label its
     * result.
     */
    private void geocodeAddress(String address) {
        searchQuery = address;
        GeocodeQuery query = new GeocodeQuery(address, "");
        geocodeSearch.getFromLocationNameAsyn(query);
    }

    /**
     * Acts only when a route exists and a pause is open. Example: pauseFromTime 1000 and now
     * 301000 store that interval in the database and add 300000 ms to pauseDuration. pauseFromTime
     * is then set to 0, so a second call for the same pause adds nothing.
     */
    private void accumulatePause(long now) {
        if (routeId >= 0 && mainActivity.pauseFromTime > 0) {
            routeDb.saveRoutePause(routeId, mainActivity.pauseFromTime, now);
            mainActivity.pauseDuration += (now - mainActivity.pauseFromTime);
            ChinaDrivingUtils.saveLongPref(mainActivity, "PAUSE_DURATION", mainActivity.pauseDuration);
            setPauseFromTime(0);
        }
    }

    /**
     * Stopped and paused both go to startRoute, which tells a new route from a resume; recording
     * goes to pause. The battery saver prompt runs on every start or resume, but
     * promptBatterySaver limits how often it shows.
     */
    private void toggleRecording() {
        switch (recordState) {
            case 0:
            case 2:
                startRoute();
                mainActivity.showTextSnackbar(getString(R.string.routeRecording));
                if (hasBatterySettings()) {
                    promptBatterySaver();
                } else {
                    mainActivity.logEvent("NO_BATTERY_INTENT");
                }
                break;
            case 1:
                pauseRecording();
                mainActivity.showSnackbar(R.string.routePaused);
                break;
        }
    }

    /**
     * Closes an open pause at the end time before writing, so the stored route does not end inside
     * a pause. The photo count covers photos taken between begin and end. A routeId below zero,
     * such as the -1 default read in onViewCreated, means no route row exists and nothing is
     * saved.
     */
    private void saveRouteRecord(String name, String description, int type, long begin, long end) {
        accumulatePause(end);
        if (routeId >= 0) {
            int photoCount = ChinaDrivingUtils.countPhotos(mainActivity.getContentResolver(), begin, end);
            routeDb.updateRouteFinish(routeId, name, description, type, recordDuration,
                    routeDistance, avgSpeed, maxSpeed, "", end, photoCount);
            Log.d("ChinaDriving", "route saved:" + routeId);
            mainActivity.showTextSnackbar(getString(R.string.routeSaved));
        } else {
            Log.e("ChinaDriving", "Main:saveRouteToDB error: No routeId----");
        }
    }

    /**
     * Deletes the database row, clears the live line and returns every field and preference to the
     * stopped state.
     */
    private void discardRoute() {
        routeDb.deleteRoute(routeId);
        if (routeTracker != null) {
            routeTracker.clearPolyline();
        }
        resetRouteState();
        startTrackingService();
    }

    /**
     * Stops a route in one of two ways. If the database has no position since the begin time, the
     * route row is deleted and the state reset; a run over 5000 ms gets the explanation dialog, a
     * shorter one only a snackbar. Otherwise the duration is recomputed, distance comes from the
     * stored positions, and the route is either saved at once or sent to SaveRouteInfoActivity,
     * whose answer arrives as request 101.
     */
    private void stopRecording() {
        long now = System.currentTimeMillis();
        // recordDuration is the active recording time in ms: now minus the begin time minus the
        // total pause duration.
        recordDuration = now - mainActivity.liveStartTime - mainActivity.pauseDuration;
        if (recordDuration > 0) {
            // With distance in metres and time in milliseconds this gives km/h: 10000 m over
            // 1800000 ms gives 10000 × 3600 / 1800000 = 20.
            avgSpeed = routeDistance * 3600.0F / recordDuration;
        }
        // check if there is no route point.
        if (routeDb.countPositionsFrom(mainActivity.liveStartTime) < 1) {
            mainActivity.logEvent("Save_error_no_points");
            routeDb.deleteRoute(routeId);
            if (recordDuration > 5000) {
                // show a dialog to tell the user the reason.
                showNoPointsDialog();
            } else {
                // The running time is very short.
                mainActivity.showTextSnackbar(getString(R.string.noPoints_saveRouteFailed));
            }
            if (routeTracker != null) {
                routeTracker.clearPolyline();
            }
            resetRouteState();
            mainActivity.startService(mainActivity.locationServiceIntent);
        } else {
            now = System.currentTimeMillis();
            long beginTime = mainActivity.liveStartTime;
            // Recompute with a fresh clock, up to the start of a pause still open. Distance is
            // then taken from the stored positions rather than the running total.
            recordDuration = (mainActivity.pauseFromTime > 0 ? mainActivity.pauseFromTime : now) - beginTime
                    - mainActivity.pauseDuration;
            // Returning here leaves the recording state and the timer as they were; no dialog
            // opens.
            if (recordDuration <= 1) { return; }
            // Only element 0, the distance, is used; the running maxSpeed is passed in scaled by
            // ChinaDrivingUtils.scaleByFactor.
            float[] distanceAndSpeed = routeDb.getDistanceAndMaxSpeed(beginTime, now, ChinaDrivingUtils.scaleByFactor(maxSpeed));
            routeDistance = distanceAndSpeed[0];
            avgSpeed = routeDistance * 3600.0F / recordDuration;
            // Auto-save names the route from its begin time and saves it without asking; otherwise
            // the save screen collects name, description and type.
            if (ChinaDrivingUtils.getDefaultBoolean(mainActivity, "pref_auto_save_route_when_stopped", false)) {
                String defaultName = getString(R.string.routeNameBeginFrom);
                String name = defaultName + " " + ChinaDrivingUtils.formatRelativeTime(mainActivity.liveStartTime,
                        16, false, mainActivity.yesterdayText);
                String description = "";
                saveRoute(name, description, 1105);
                clearRouteOverlays();
                mainActivity.logEvent("SaveARoute");
            } else {
                Intent intent = new Intent(mainActivity, SaveRouteInfoActivity.class);
                intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeSpeed", avgSpeed);
                intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeBegin", mainActivity.liveStartTime);
                startActivityForResult(intent, 101);
            }
        }
    }

    /**
     * Exactly one of the recording bar and the marking bar is visible at a time.
     */
    private void setMarkingPanelVisible(boolean visible) {
        llRecording.setVisibility(visible ? View.GONE : View.VISIBLE);
        llMarking.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The receiver accepts only the position action. For each fix it updates position fields,
     * speed, bearing and altitude, and reloads the distance and max speed preferences. While a
     * route runs and no pause is open, it extends the live track and redraws the line to the route
     * target. Every fix goes to the map's location listener, then the camera is recentred,
     * auto-zoomed or rotated according to the settings.
     */
    private void createPositionReceiver() {
        positionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.example.android.chinadriving.positionDisplay".equals(action)) {
                    positionCount++;
                    lastLocation = intent.getParcelableExtra("com.example.android.chinadriving.intentExtraName_position");
                    mainActivity.currentLocation = lastLocation;
                    lastFixTime = lastLocation.getTime();
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                    // Location speed is in metres per second; × 3.6 gives km/h, so 10 m/s shows as
                    // 36.
                    speedKmh = lastLocation.getSpeed() * 3.6F;
                    bearing = lastLocation.getBearing();
                    altitude = (float) lastLocation.getAltitude();
                    routeDistance = ChinaDrivingUtils.getFloatPref(context, "ROUTE_DISTANCE", 0.0F);
                    maxSpeed = ChinaDrivingUtils.getFloatPref(context, "MAX_SPEED", 0.0F);
                    String speedValue;
                    if (lastLocation.hasSpeed()) {
                        speedValue = getString(R.string.message_2_strings,
                                       mainActivity.formatSpeed(speedKmh),
                                       mainActivity.speedLabel);
                    } else {
                        speedValue = "-";
                    }
                    speedText.setText(speedValue);
                    // A begin time with no open pause is the recording state, so the track does
                    // not grow while paused or stopped.
                    if (mainActivity.liveStartTime > 0 && mainActivity.pauseFromTime == 0) {
                        if (routeTracker == null) {
                            Log.e("ChinaDriving", "FMAP.onReceive() curentRoute==null!?");
                            mainActivity.logEvent("FMAP_NullRoute");
                        } else {
                            routeTracker.addLocation(lastLocation, satelliteMode);
                        }
                        // draw a line to the route target.
                        if (navigateFromCurrent && routeTarget != null) {
                            drawRouteLine(new LatLng(latitude, longitude), routeTarget);
                        }
                    }
                    if (locationChangedListener != null) {
                        locationChangedListener.onLocationChanged(lastLocation);
                    }
                    // Keep the current position in view.
                    if (alwaysCenter) {
                        aMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
                    } else {
                        // Without always-center, the first two fixes zoom to level 16 only when
                        // markerManager has no points, so a map showing saved items is not pulled
                        // away.
                        if (markerManager != null && markerManager.getPointCount() == 0 && autoZoomCount < 2) {
                            // Only auto-zoom twice.
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(latitude, longitude), 16.0F));
                            autoZoomCount++;
                        }
                    }
                    // Rotation needs a fix that carries a bearing; fixes without one leave the map
                    // as it is.
                    if (alignBearing) {
                        if (lastLocation.hasBearing()) {
                            rotateMap(bearing);
                        }
                    }
                }
            }
        };
    }

    /**
     * Idle look: record icon, no stop button or details; the result panel closes unless a route
     * result is still shown.
     */
    private void showIdleControls() {
        recordButton.setImageResource(R.drawable.red_circle_record_2);
        stopButton.setVisibility(View.GONE);
        detailsTable.setVisibility(View.GONE);
        updateNavigateResultVisibility();
    }

    /**
     * Used in the paused state: the record icon offers a resume and the stop button stays
     * available.
     */
    private void showRecordingControls() {
        recordButton.setImageResource(R.drawable.red_circle_record);
        stopButton.setImageResource(R.drawable.ic_stop_grey600_24dp);
        stopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Running look: the record button becomes pause and the details table with its panel is shown.
     */
    private void showRunningControls() {
        recordButton.setImageResource(R.drawable.ic_pause_grey600_24dp);
        stopButton.setImageResource(R.drawable.ic_stop_grey600_24dp);
        stopButton.setVisibility(View.VISIBLE);
        llNavigateResult.setVisibility(View.VISIBLE);
        detailsTable.setVisibility(View.VISIBLE);
    }

    /**
     * Removing message 22 stops the duration timer; the pause start is saved to preferences so a
     * restart lands in state 2.
     */
    private void pauseRecording() {
        recordState = 2;
        showRecordingControls();
        uiHandler.removeMessages(22);
        setPauseFromTime(System.currentTimeMillis());
        startTrackingService();
    }

    /**
     * Called from onMapLoaded. Clicks on polylines, markers, info windows and the map are routed
     * to this fragment's own handlers. The info window adapter builds a bold black title line and
     * a grey snippet line, each only when its text is not empty, and gives null when both are
     * empty.
     */
    private void setupMapListeners() {
        aMap.setOnPolylineClickListener(new AMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                FragmentMap.this.onPolylineClick(polyline);
            }
        });

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return FragmentMap.this.onMarkerClick(marker);
            }
        });

        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                FragmentMap.this.onInfoWindowClick(marker);
            }
        });

        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                String title = marker.getTitle();
                String snippet = marker.getSnippet();
                if ((title == null || "".equals(title)) && (snippet == null || "".equals(snippet))) {
                    return null;
                }
                LinearLayout block = new LinearLayout(mainActivity);
                block.setOrientation(LinearLayout.VERTICAL);
                if (title != null && !"".equals(title)) {
                    TextView label = new TextView(mainActivity);
                    label.setTextColor(Color.BLACK);
                    label.setTypeface(null, Typeface.BOLD);
                    label.setText(title);
                    block.addView(label);
                }
                if (snippet != null && !"".equals(snippet)) {
                    TextView label = new TextView(mainActivity);
                    label.setTextColor(Color.GRAY);
                    label.setText(snippet);
                    block.addView(label);
                    Log.i("ChinaDriving", "---snippet:" + marker.getSnippet());
                }
                return block;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });

        // During marking the tap marker follows the camera target, so the user places it by
        // panning; the compass icon turns with the camera bearing only while bearing alignment is
        // on.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Update the center marker's place
                if (markingMode && centerMarker != null) {
                    centerMarker.setPosition(cameraPosition.target);
                }
                if (alignBearing) {
                    rotateCompassIcon(cameraPosition.bearing);
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
            }
        });

        aMap.setOnMapClickListener(latLng -> FragmentMap.this.onMapClick(latLng));
        aMap.setOnMapLongClickListener(latLng -> FragmentMap.this.onMapLongClick(latLng));
    }

    private void applyTrafficSetting() {
        if (aMap != null) {
            aMap.setTrafficEnabled(trafficEnabled);
        }
    }

    /**
     * Only stopped (0) and paused (2) are handled. A new route sets the begin time, builds a
     * default name from it, creates the database row, saves ROUTE_ID and draws an empty live line.
     * A resume closes the open pause instead. Both then show the running controls, set state 1 and
     * start the one-second timer with message 22.
     */
    private void startRoute() {
        if (routeTracker == null) {
            mainActivity.showTextSnackbar("Please load Google Map first.");
            return;
        }
        if (recordState == 0) {
            setRouteBeginTime(System.currentTimeMillis());
            String defaultName = getString(R.string.routeNameBeginFrom);
            String name = defaultName + ChinaDrivingUtils.formatRelativeTime(mainActivity.liveStartTime,
                    16, false, mainActivity.yesterdayText);
            routeId = routeDb.saveRouteStart(name);
            ChinaDrivingUtils.saveLongPref(mainActivity, "ROUTE_ID", routeId);
            // The +2 width matches the width given to routeTracker in onMapLoaded.
            routeTracker.drawPolyline(aMap, trackColor, trackLineWidth + 2);
        } else if (recordState == 2) {
            accumulatePause(System.currentTimeMillis());
        }
        showRunningControls();
        recordState = 1;
        uiHandler.sendEmptyMessage(22);
        startTrackingService();
    }

    /**
     * Does nothing before the map loads or when the type is unchanged; only the normal, satellite
     * and night types are applied and saved. The satellite flag goes to routeTracker with each
     * fix, and night mode changes the panel, button and navigation bar colours.
     */
    private void applyMapType(int mapType) {
        if (!mapLoaded) { return; }
        if (aMap.getMapType() != mapType) {
            if (mapType == AMap.MAP_TYPE_NORMAL ||
                mapType == AMap.MAP_TYPE_SATELLITE ||
                mapType == AMap.MAP_TYPE_NIGHT) {
                aMap.setMapType(mapType);
                ChinaDrivingUtils.saveIntPref(mainActivity, "pref_map_type", mapType);
            }
            satelliteMode = (mapType == AMap.MAP_TYPE_SATELLITE);
            ChinaDrivingUtils.saveBooleanPref(mainActivity, "pref_is_satellite", satelliteMode);
            // enable Night mode
            nightMode = (mapType == AMap.MAP_TYPE_NIGHT);
            settingsPanel.setBackgroundResource(nightMode ? R.color.setting_background_color_in_night : R.color.setting_background_color);
            int bg = nightMode ? R.drawable.action_circle_background_night : R.drawable.action_background_selector;
            settingButton.setBackgroundResource(bg);
            recordButton.setBackgroundResource(bg);
            stopButton.setBackgroundResource(bg);
            mainActivity.setNavBackgroundColor(nightMode ? R.color.setting_background_color_in_night : android.R.attr.windowBackground);
        }
    }

    /**
     * Order matters: close any open pause, compute the average speed, save, clear the live
     * polyline, reset the state, then flag the save for the rest of the app and restart the
     * location service.
     */
    private void saveRoute(String name, String description, int type) {
        long now = System.currentTimeMillis();
        long beginTime = mainActivity.liveStartTime;
        accumulatePause(now);
        recordDuration = now - beginTime - mainActivity.pauseDuration;
        if (recordDuration > 0) {
            avgSpeed = routeDistance * 3600.0F / recordDuration;
        }
        saveRouteRecord(name, description, type, beginTime, now);
        if (routeTracker != null) {
            routeTracker.clearPolyline();
        }
        resetRouteState();
        // A flag set on the application for code elsewhere that reads the route list.
        MyApplication.routeListChanged = true;
        startTrackingService();
    }

    /**
     * Each of these setters writes the field and its preference together, so onViewCreated can
     * read back the same value after a restart.
     */
    private void setMaxSpeed(float val) {
        maxSpeed = val;
        ChinaDrivingUtils.saveFloatPref(mainActivity, "MAX_SPEED", val);
    }

    /**
     * Redraws the live track from every stored position between the begin time and now, then fits
     * the camera to it using the screen size. Callers run it only after onMapLoaded, since
     * routeTracker is null before that.
     */
    private void restoreRouteOverlay() {
        if (routeDb != null) {
            routeTracker.drawPolyline(aMap, trackColor, trackLineWidth + 2);
            routeTracker.setPoints(routeDb.getPositionPoints(mainActivity.liveStartTime, System.currentTimeMillis()));
            routeTracker.zoomToFit(aMap, satelliteMode, screenWidthPx, screenHeightPx);
        }
    }

    /**
     * The style is built here and handed to the map in onMapLoaded before the location layer is
     * turned on. The accuracy ring uses one colour twice: a nearly opaque stroke (alpha 232) and a
     * faint fill (alpha 40). The 1000 ms interval is the location update interval.
     */
    private void setupLocationStyle() {
        final int locationIconLarge = R.drawable.location_point;
        final int locationAccuracyAlpha = 40;
        final int locationAccuracyStrokeAlpha = 232;
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(6);
        myLocationStyle.interval(1000L);
        myLocationStyle.showMyLocation(true);
        Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), locationIconLarge);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        myLocationStyle.strokeColor(Color.argb(locationAccuracyStrokeAlpha, 155, 204, 253));
        myLocationStyle.strokeWidth(4);
        myLocationStyle.radiusFillColor(Color.argb(locationAccuracyAlpha, 155, 204, 253));
    }

    /**
     * Centres on the geocoded point and saves the marker through markerManager with colour index 0
     * and the query as its name.
     */
    private void addGeocodeMarker(String query, LatLng latLng) {
        if (aMap == null) { return; }
        aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(mainActivity.markerBitmaps[0]))
                .title(query);
        Marker marker = aMap.addMarker(markerOptions);
        markerManager.saveNewMarker(marker, query, 0);
    }

    /**
     * The lambda returns onPanelTouch's value, which consumes the touches so the panel receives
     * the whole drag.
     */
    private void setupPanelTouch() {
        llNavigateResult.setOnTouchListener((view, motionEvent) -> onPanelTouch(view, motionEvent));
    }

    /**
     * Same flow as addGeocodeMarker, for a position typed as latitude,longitude.
     */
    private void addCoordMarker(String query, double lat, double lng) {
        if (aMap == null) { return; }
        LatLng latLng = new LatLng(lat, lng);
        aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        // Place a marker at the target position.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(mainActivity.markerBitmaps[0]))
                .title(query);
        Marker marker = aMap.addMarker(markerOptions);
        markerManager.saveNewMarker(marker, query, 0);
    }

    private void setPauseDuration(long value) {
        mainActivity.pauseDuration = value;
        ChinaDrivingUtils.saveLongPref(mainActivity, "PAUSE_DURATION", value);
    }

    /**
     * Replaces any earlier line, so at most one target line exists; it is a two-point red geodesic
     * line of width 6.
     */
    private void drawRouteLine(LatLng start, LatLng end) {
        if (dynamicLine != null) {
            dynamicLine.remove();
        }
        PolylineOptions options = new PolylineOptions().color(Color.RED).width(6).geodesic(true);
        dynamicLine = aMap.addPolyline(options);
        ArrayList<LatLng> points = new ArrayList<>(2);
        points.add(start);
        points.add(end);
        dynamicLine.setPoints(points);
    }

    private void setPauseFromTime(long value) {
        mainActivity.pauseFromTime = value;
        ChinaDrivingUtils.saveLongPref(mainActivity, "PAUSE_FROM_TIME", value);
    }

    /**
     * resolveActivity gives null when no installed activity handles the action.
     */
    private boolean hasBatterySettings() {
        return batterySettingsIntent.resolveActivity(mainActivity.getPackageManager()) != null;
    }

    /**
     * Also resets the pref_last_voice_time and pref_last_voice_distance keys to the begin time and
     * zero.
     */
    private void setRouteBeginTime(long value) {
        mainActivity.liveStartTime = value;
        ChinaDrivingUtils.saveLongPref(mainActivity, "ROUTE_BEGIN_TIME", value);
        ChinaDrivingUtils.saveLongPref(mainActivity, "pref_last_voice_time", value);
        ChinaDrivingUtils.saveFloatPref(mainActivity, "pref_last_voice_distance", 0f);
    }

    /**
     * Expects "lat;lng" with a semicolon: "31.23;121.47" gives a point, while "31.23,121.47"
     * splits into one part and gives null. A part that does not parse also gives null.
     */
    private LatLonPoint parseLatLonPoint(String line) {
        String[] strings = line.split(";");
        if (strings.length != 2) {
            return null;
        }
        double lat = 0;
        double lng = 0;
        LatLonPoint latLonPoint = null;
        try {
            lat = Double.parseDouble(strings[0]);
            lng = Double.parseDouble(strings[1]);
            latLonPoint = new LatLonPoint(lat, lng);
        }
        catch (NumberFormatException e) {
            Log.e("ChinaDriving", "latlng string NumberFormatException1", e);
        }
        return latLonPoint;
    }

    private void setRouteDistance(float value) {
        routeDistance = value;
        ChinaDrivingUtils.saveFloatPref(mainActivity, "ROUTE_DISTANCE", value);
    }

    /**
     * Reads a flat semicolon list of latitude and longitude pairs: "1;2;3;4" gives two points. An
     * odd count gives null, and so does an empty string, since "".split(";") yields one empty
     * element. Any part that fails to parse discards the whole list.
     */
    private ArrayList<LatLonPoint> parseLatLonList(String line) {
        String[] strings = line.split(";");
        if (strings.length % 2 != 0) {
            return null;
        }
        ArrayList<LatLonPoint> points = new ArrayList<LatLonPoint>();
        double lat = 0;
        double lng = 0;
        try {
            for (int i = 0; i < strings.length / 2; i++) {
                lat = Double.parseDouble(strings[i * 2]);
                lng = Double.parseDouble(strings[i * 2 + 1]);
                points.add(new LatLonPoint(lat, lng));
            }
        }
        catch (NumberFormatException e) {
            Log.e("ChinaDriving", "latlng string NumberFormatException2", e);
            return null;
        }
        return points;
    }

    /**
     * The listener returns true so drawing goes on; it is never removed, and after the first pass
     * measureMapSize returns at once until mapSizeMeasured is reset.
     */
    private void registerPreDrawListener() {
        flMap.getViewTreeObserver().addOnPreDrawListener(() -> FragmentMap.this.measureMapSize());
    }

    /**
     * Binds the views and wires their listeners. The three live icons start hidden; onResume may
     * show the first. The settings panel gets a gesture detector for swipes but returns false, so
     * the panel still scrolls. The controls are matched to recordState, which onViewCreated sets
     * before calling this.
     */
    private void bindViews(View view) {
        flMap = view.findViewById(R.id.flMap);
        llNavigateResult = view.findViewById(R.id.llNavigateResult);
        navigateResultText = view.findViewById(R.id.tvNavigateResult);
        legResultText = view.findViewById(R.id.tvLegResult);
        settingsPanel = view.findViewById(R.id.svSetting);
        zoomButtonView = view.findViewById(R.id.tvShowZoomButton);
        alignBearingCheckBox = view.findViewById(R.id.cbxAlignBearing);
        alwaysCenterCheckBox = view.findViewById(R.id.cbxAlwaysCenter);
        voiceCheckBox = view.findViewById(R.id.cbxVoice);
        mapTypeGroup = view.findViewById(R.id.rgMapType);
        mapTypeGroup.setOnCheckedChangeListener(this::onMapTypeChanged);
        trafficCheckBox = view.findViewById(R.id.cbxMapModeTraffic);
        trafficCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> handleTrafficToggle(buttonView, isChecked));
        View clearBtn = view.findViewById(R.id.tvClearMap);
        clearBtn.setOnClickListener(this);
        zoomButtonView.setOnClickListener(this);
        alignBearingCheckBox.setOnCheckedChangeListener(this);
        alwaysCenterCheckBox.setOnCheckedChangeListener(this);
        voiceCheckBox.setOnCheckedChangeListener(this);
        // Tapping the dimmed area closes the settings panel.
        scrimView = view.findViewById(R.id.vNull);
        scrimView.setOnClickListener(v -> FragmentMap.this.onScrimClick(v));
        GestureDetector gestureDetector = createGestureDetector();
        settingsPanel.setOnTouchListener((v,event)->{
            gestureDetector.onTouchEvent(event);
            return false;
        });
        setupPanelTouch();
        view.findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
        view.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
        view.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
        view.findViewById(R.id.ivLiveBroadcast).setOnClickListener(this);
        view.findViewById(R.id.ivStopLiveBroadcast).setOnClickListener(this);
        view.findViewById(R.id.ivShareLiveBroadcast).setOnClickListener(this);
        detailsTable = view.findViewById(R.id.tlDetails2);
        durationText = view.findViewById(R.id.tvDuration2);
        distanceText = view.findViewById(R.id.tvDistance2);
        speedText = view.findViewById(R.id.tvSpeed2);
        compassView = view.findViewById(R.id.ivCompass);
        compassView.setOnClickListener(this);
        llRecording = view.findViewById(R.id.llRecording);
        llMarking = view.findViewById(R.id.llMarking);
        llMarking.setVisibility(View.GONE);
        recordButton = view.findViewById(R.id.ivStartRecording);
        recordButton.setOnClickListener(this);
        stopButton = view.findViewById(R.id.ivStopRecording);
        stopButton.setOnClickListener(this);
        view.findViewById(R.id.ivCancelMarking).setOnClickListener(this);
        view.findViewById(R.id.ivAcceptMarking).setOnClickListener(this);
        settingButton = view.findViewById(R.id.ivSetting);
        settingButton.setOnClickListener(this);

        // measure(0, 0) measures with unspecified specs, giving the panel's natural width for the
        // slide-in animation while it is not yet laid out.
        settingsPanel.measure(0, 0);
        settingsPanelWidth = settingsPanel.getMeasuredWidth();

        switch (recordState) {
            case 0:
                showIdleControls();
                break;
            case 2:
                showRecordingControls();
                break;
            case 1:
                // A route that was running when the view was rebuilt restarts its timer here.
                uiHandler.sendEmptyMessage(22);
                showRunningControls();
                break;
        }
    }

    /**
     * The screen size is used by restoreRouteOverlay to fit the camera; onConfigurationChanged
     * reads it again.
     */
    private void readScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidthPx = dm.widthPixels;
        screenHeightPx = dm.heightPixels;
    }

    private void updateNavigateResultVisibility() {
        if (detailsTable.getVisibility() == View.VISIBLE || navigateResultText.getVisibility() == View.VISIBLE) {
            llNavigateResult.setVisibility(View.VISIBLE);
        } else {
            llNavigateResult.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to stopped and zeroes the begin time, pause values, distance and max speed in both
     * fields and preferences, so a restart also starts stopped. The voice speak count is reset as
     * well.
     */
    private void resetRouteState() {
        recordState = 0;
        showIdleControls();
        uiHandler.removeMessages(22);
        setRouteBeginTime(0);
        setPauseFromTime(0);
        setPauseDuration(0);
        setRouteDistance(0);
        setMaxSpeed(0);
        recordDuration = 0;
        avgSpeed = 0f;
        ChinaDrivingUtils.saveIntPref(mainActivity, "pref_voice_speak_times", 0);
    }

    /**
     * With alignment off the map turns back to north; with it on it turns to the last bearing, or
     * stays as it is when the last fix has no bearing.
     */
    private void applyBearingRotation() {
        float degree = 0;
        if (alignBearing) {
            if (!lastLocation.hasBearing()) {
                return;
            }
            degree = bearing;
        }
        rotateMap(degree);
    }

    /**
     * Message codes: 12 retries the search view setup, 22 refreshes the duration timer, 24 slides
     * the settings panel out, 23 hides the leg text, 25 hides the keyboard, and 98 carries the
     * stop-broadcast answer. Other codes are only logged.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 12:
                setupSearchView();
                break;
            case 22:
                refreshRouteTimer();
                break;
            case 24:
                slideOutView(settingsPanel);
                break;
            case 23:
                legResultText.setVisibility(View.GONE);
                break;
            case 25:
                Log.d("ChinaDriving", "hide soft input---");
                mainActivity.hideKeyboard();
                break;
            case 98:
                handleStopLiveResult(msg);
                break;
            default:
                Log.v("ChinaDriving", "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * While the map auto-centres on each fix, the map's own my-location button is hidden.
     */
    private void applyAlwaysCenter() {
        if (uiSettings != null) {
            uiSettings.setMyLocationButtonEnabled(!alwaysCenter);
        }
    }

    /**
     * Records the size only on the first pass after the flag is cleared and returns true so
     * drawing is not cancelled.
     */
    private boolean measureMapSize() {
        if (!mapSizeMeasured) {
            mapHeightPx = flMap.getMeasuredHeight();
            mapWidthPx = flMap.getMeasuredWidth();
            mapSizeMeasured = true;
            Log.d("ChinaDriving", "Measure map:H" + mapHeightPx + ",W" + mapWidthPx);
        }
        return true;
    }

    /**
     * Sets the toggle's look and the map's zoom controls to the same flag; the map part is skipped
     * until onMapLoaded sets uiSettings.
     */
    private void applyZoomButtonState() {
        if (zoomButtonShown) {
            zoomButtonView.setBackgroundColor(zoomBgSelectedColor);
            zoomButtonView.setTextColor(zoomTextColorSelected);
        } else {
            zoomButtonView.setBackgroundResource(0);
            zoomButtonView.setTextColor(zoomTextColor);
        }
        if (uiSettings != null) {
            uiSettings.setZoomControlsEnabled(zoomButtonShown);
        }
    }

    /**
     * A fling that SwipeDetector accepts closes the settings panel. Errors from the check are only
     * logged, and false leaves the touch to the panel.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private GestureDetector createGestureDetector() {
        return new GestureDetector(mainActivity,
            new GestureDetector.SimpleOnGestureListener() {
                // One detector per gesture listener, kept across flings.
                private SwipeDetector swipeDetector = new SwipeDetector();

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                    try {
                        if (swipeDetector.isSwipe(e1, e2, vX)) {
                            Log.d("ChinaDriving", "main:setting Swipe left---");
                            slideOutView(settingsPanel);
                        }
                    } catch (Exception e) {
                        Log.e("ChinaDriving", "Exception:isSwipeLeft", e);
                    }
                    return false;
                }
            });
    }

    /**
     * which is the index of the tapped dialog item, and the items were built in list order, so it
     * selects the matching address. The keyboard is hidden 40 ms later through message 25.
     */
    private void onAddressPicked(List geocodeAddressList, DialogInterface dialog, int which) {
        LatLng latLng = LatLngConverter.toLatLng(((GeocodeAddress) geocodeAddressList.get(which)).getLatLonPoint());
        addGeocodeMarker(searchQuery, latLng);
        // Close the keyboard after this action.
        uiHandler.sendEmptyMessageDelayed(25, 40L);
    }

    private void showNoPointsDialog() {
        new AlertDialog.Builder(mainActivity).setTitle(R.string.noPoints_saveRouteFailed)
            .setMessage("\n" + getString(R.string.ht31) + "\n\n" +
                    getString(R.string.ht32) + "\n\n" +
                    getString(R.string.ht331) + "\n\n" +
                    getString(R.string.ht332) + "\n\n" +
                    getString(R.string.ht34) + "\n")
            .setPositiveButton(R.string.ok, null).create().show();
    }

    /**
     * distance and time come in as whole numbers; time is in seconds, formatted as a clock. An
     * unknown mode leaves the prefix empty.
     */
    private void showRouteSummary(int distance, int time) {
        llNavigateResult.setVisibility(View.VISIBLE);
        navigateResultText.setVisibility(View.VISIBLE);
        String navigateType = "";
        if ("driving".equals(navigationMode)) {
            navigateType = getString(R.string.sports_type_car) + ": ";
        } else if ("walking".equals(navigationMode)) {
            navigateType = getString(R.string.sports_type_hiking) + ": ";
        } else if ("bicycling".equals(navigationMode)) {
            navigateType = getString(R.string.sports_type_bike) + ": ";
        }
        navigateResultText.setText(getString(R.string.message_navigation_result,
                                             navigateType,
                                             mainActivity.formatDistance(distance),
                                             ChinaDrivingUtils.formatSecondsAsClock(time)));
    }

    private void onPolylineClick(Polyline polyline) {
        Log.d("ChinaDriving", "onPolylineClick---");
        if (polyline.getId() != null) {
            String id= polyline.getId();
            Log.d("ChinaDriving", "onPolylineClick: " + id);
            mainActivity.showTextSnackbar(id);
        }
    }

    private void startTrackingService() {
        mainActivity.startService(mainActivity.locationServiceIntent);
    }

    /**
     * Turns the icon from its previous angle to 360 minus the map bearing: bearing 90 ends at 270,
     * and the next animation starts from 270. fillAfter keeps the final angle after the animation
     * ends.
     */
    private void rotateCompassIcon(float degree) {
        RotateAnimation rotate = new RotateAnimation(
            compassRotationDeg,
            360 - degree,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setFillAfter(true);
        compassView.startAnimation(rotate);
        compassRotationDeg = 360 - degree;
    }

    /**
     * selectedMarker is the target of the edit results for request 105; lastTappedMarker lets
     * onMapClick skip the click that comes with the marker tap.
     */
    private boolean onMarkerClick(Marker marker) {
        selectedMarker = marker;
        lastTappedMarker = marker;
        // false to continue processing.
        return false;
    }

    private void unregisterPositionReceiver() {
        mainActivity.broadcastManager.unregisterReceiver(positionReceiver);
    }

    /**
     * The counter is raised before the check, so the dialog appears on the first two starts only:
     * 0 becomes 1 and shows, 1 becomes 2 and shows, 2 becomes 3 and is skipped.
     */
    private void promptBatterySaver() {
        int timesOfShowingTurnOff = ChinaDrivingUtils.getIntPref(mainActivity, "pref_show_turn_off_battery_saver", 0);
        ChinaDrivingUtils.saveIntPref(mainActivity, "pref_show_turn_off_battery_saver", ++timesOfShowingTurnOff);
        if (timesOfShowingTurnOff <= 2) {
            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.title_run_in_background).setMessage(R.string.hint_turn_off_battery_saver)
                    .setPositiveButton(R.string.confirm, (di, i) -> startBatterySettings(di,i))
                    .setNegativeButton(R.string.cancel, (di, i) -> di.dismiss())
                    .create().show();
        }
    }

    /**
     * Fills the shared longPressRouteIntent with the marker's title, its stored id and, for the
     * bean with that id, its colour, then opens it as request 105. Results 4 rename, 3 delete and
     * 7 plan a route to selectedMarker.
     */
    private void onInfoWindowClick(Marker marker) {
        if (marker.getId() == null) {
            Log.e("ChinaDriving", "marker tag null---");
            return;
        }
        mainActivity.longPressRouteIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_click_infowindow");
        mainActivity.longPressRouteIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", marker.getTitle());
        mainActivity.longPressRouteIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerBeanId", markerManager.getMarkerId(marker));
        // The dialog preselects the marker's own colour, which a rename keeps.
        long markerId = markerManager.getMarkerId(marker);
        for (MarkerBean bean : markerManager.getMarkerBeans()) {
            if (bean.getMid() == markerId) {
                mainActivity.longPressRouteIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerColorId", bean.getColor());
            }
        }
        startActivityForResult(mainActivity.longPressRouteIntent, 105);
    }

    /**
     * Stops rescheduling once stopped. Otherwise it shows active time and distance and schedules
     * the next tick on the next whole second: totalTime 12345 gives a delay of 655, so the next
     * update lands at 13000 ms.
     */
    private void refreshRouteTimer() {
        if (recordState == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long totalTime = now - mainActivity.liveStartTime - mainActivity.pauseDuration;
        // Set the next update to have a whole second difference.
        long delay = 1000 - (totalTime % 1000);
        durationText.setText(ChinaDrivingUtils.formatHoursMinutesSeconds(totalTime));
        distanceText.setText(mainActivity.formatDistance(routeDistance));
        uiHandler.sendEmptyMessageDelayed(22, delay);
    }

    /**
     * A plain map tap enters marking mode and drops a marker there; the camera moves to the tap at
     * its current zoom. Taps during marking are ignored until the marking bar is accepted or
     * cancelled.
     */
    private void onMapClick(LatLng latLng) {
        Log.d("ChinaDriving", "onMapClick()---");
        if (markingMode) {
            return;
        }
        // A marker tap comes with this click; skip it once.
        if (lastTappedMarker != null) {
            lastTappedMarker = null;
            return;
        }
        markingMode = true;
        setMarkingPanelVisible(true);

        if (aMap != null) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap.getCameraPosition().zoom));
            // Place a marker at the tapped position.
            MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(mainActivity.markerBitmaps[0]));
            // centerMarker is only set when aMap exists; the cancel button later removes it.
            centerMarker = aMap.addMarker(markerOptions);
        }
    }

    private void onMapLongClick(LatLng latLng) {
        clearMap();
    }

    /**
     * Each move shifts the panel by the finger's offset from the touch-down point, both measured
     * inside the view. The new params carry no gravity, only margins. Returning true for every
     * event consumes the down event, so the panel keeps receiving the moves.
     */
    private boolean onPanelTouch(View view, MotionEvent motionEvent) {
        // Allow user to drag the navigation result panel
        int mouseX = (int) motionEvent.getX();
        int mouseY = (int) motionEvent.getY();
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = mouseX;
                touchDownY = mouseY;
                break;
            case MotionEvent.ACTION_MOVE:
                int dX = mouseX - touchDownX;
                int dY = mouseY - touchDownY;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(params.width, params.height);
                newParams.setMargins(params.leftMargin + dX, params.topMargin + dY, 0, 0);
                view.setLayoutParams(newParams);
                break;
        }
        return true;
    }

    /**
     * Maps the radio button to a map type and ignores unknown ids; applyMapType also saves the
     * type, so the second save writes the same value.
     */
    private void onMapTypeChanged(RadioGroup group, int checkedId) {
        int mapType = -1;
        if (checkedId == R.id.rbMapTypeNormal) {
            mapType = AMap.MAP_TYPE_NORMAL;
        }
        else if (checkedId == R.id.rbMapTypeSatellite) {
            mapType = AMap.MAP_TYPE_SATELLITE;
        }
        else if (checkedId == R.id.rbMapTypeNight) {
            mapType = AMap.MAP_TYPE_NIGHT;
        }
        if (mapType == -1) { return; }
        applyMapType(mapType);
        ChinaDrivingUtils.saveIntPref(mainActivity, "pref_map_type", mapType);
    }

    /**
     * An empty from means the current position and needs a known fix; an empty to means the last
     * tapped marker. Otherwise both are "lat;lng" strings. The bounds of start and end go into
     * MyApplication.mapBounds for the result callback, and only the three modes start a search.
     */
    protected void navigateWithMode(String navigationMode, String from, String to) {
        LatLonPoint start;
        if ("".equals(from)) {
            if (lastFixTime == 0) {
                mainActivity.showTextSnackbar(getString(R.string.no_location2));
                return;
            }
            start = new LatLonPoint(latitude, longitude);
        } else {
            start = parseLatLonPoint(from);
        }
        LatLonPoint end = null;
        if ("".equals(to)) {
            end = new LatLonPoint(selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude);
        } else {
            end = parseLatLonPoint(to);
        }
        Log.d("ChinaDriving", "navigate from:" + start + ", to:" + end);
        // The route answer fits the camera to MyApplication.mapBounds.
        MyApplication.mapBounds = new LatLngBounds.Builder().include(LatLngConverter.toLatLng(start))
                .include(LatLngConverter.toLatLng(end)).build();
        RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(start, end);
        switch (navigationMode) {
            case "driving":
                RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(ft, 0, null, null, "");
                routeSearch.calculateDriveRouteAsyn(query);
                break;
            case "walking":
                RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(ft);
                routeSearch.calculateWalkRouteAsyn(walkQuery);
                break;
            case "bicycling":
                RouteSearch.RideRouteQuery rideQuery = new RouteSearch.RideRouteQuery(ft);
                routeSearch.calculateRideRouteAsyn(rideQuery);
                break;
        }
    }

    /**
     * Used for results of the route planning screen: from and to are always parsed, and only the
     * driving query passes the parsed waypoint list.
     */
    protected void navigateWithParams(String navigationMode, String from, String to, String waypoints) {
        LatLonPoint start = parseLatLonPoint(from);
        LatLonPoint end = parseLatLonPoint(to);
        RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(start, end);
        Log.d("ChinaDriving", "navigate from:" + start + ", to:" + end);
        switch (navigationMode) {
            case "driving":
                RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(ft, 5,
                        parseLatLonList(waypoints), null, "");
                routeSearch.calculateDriveRouteAsyn(query);
                break;
            case "walking":
                RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(ft);
                routeSearch.calculateWalkRouteAsyn(walkQuery);
                break;
            case "bicycling":
                RouteSearch.RideRouteQuery rideQuery = new RouteSearch.RideRouteQuery(ft);
                routeSearch.calculateRideRouteAsyn(rideQuery);
                break;
        }
    }

    /**
     * Opens the map library's offline map screen.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected void openOfflineMap(){
        startActivity(new Intent(mainActivity, OfflineMapActivity.class));
    }

    /**
     * Copies the marker beans into the shared list for the planning screen; with none, only a hint
     * is shown. When a fix arrived since onStart, a current-position entry with id 0 is put first.
     * The answer comes back as request 107.
     */
    protected void openMarkerList() {
        MyApplication.markers = new ArrayList<>(markerManager.getMarkerBeans());
        if (MyApplication.markers == null || MyApplication.markers.size() < 1) {
            mainActivity.showSnackbar(R.string.message_no_markers_planning);
            return;
        }
        if (positionCount > 0) {
            // GPS is ready
            MarkerBean bean = new MarkerBean(0L, lastLocation.getLatitude(), lastLocation.getLongitude(),
                    getString(R.string.current_position), "", 0, 0L, false);
            MyApplication.markers.add(0, bean);
        }
        mainActivity.routePlanningIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_position_ao", lastLocation);
        startActivityForResult(mainActivity.routePlanningIntent, 107);
    }

    /**
     * The map calls this when its location layer is enabled in onMapLoaded; the listener then
     * receives every broadcast fix.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
    }

    /**
     * Request 101 answers the save screen: 1 saves with the given or a default name, -2 discards.
     * Request 105 answers the marker dialog: 4 renames, 3 deletes, 7 plans a route. Request 106
     * saves or removes the tap marker, and 107 starts a planned route. Request 1001 is only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaDriving", "Main:onActivityResult---");
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
        }
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("ChinaDriving", "REQUEST_CODE_RESOLUTION ok---");
            } else {
                Log.d("ChinaDriving", "REQUEST_CODE_RESOLUTION not ok:" + resultCode);
            }
        } else if (101 == requestCode) {
            switch (resultCode) {
                case 1:
                    if (bundle == null) { return; }
                    String routeName = bundle.getString("com.privilia.android.chinadriving.intentExtraName_routeName");
                    String routeDesc = bundle.getString("com.privilia.android.chinadriving.intentExtraName_routeDesc");
                    int routeType = bundle.getInt("com.privilia.android.chinadriving.intentExtraName_routeType1");
                    // if user didn't input a name, we make one.
                    if ("".equals(routeName)) {
                        String defaultName = getString(R.string.routeNameBeginFrom);
                        routeName = defaultName + " "
                                + ChinaDrivingUtils.formatRelativeTime(mainActivity.liveStartTime,
                                                                       19, false,
                                                                       mainActivity.yesterdayText);
                    }
                    saveRoute(routeName, routeDesc, routeType);
                    clearRouteOverlays();
                    mainActivity.logEvent("SaveARoute");
                    break;
                case -2:
                    Log.d("ChinaDriving", "main:route discard.");
                    discardRoute();
                    clearRouteOverlays();
                    break;
            }
        } else if (105 == requestCode) {
            switch (resultCode) {
                case 4:
                    // change the name of a marker.
                    if (bundle == null) { return; }
                    String markerName = bundle.getString("com.privilia.android.chinadriving.intentExtraName_markerName");
                    int markerImageId = bundle.getInt("com.privilia.android.chinadriving.intentExtraName_markerColorId");
                    // An empty name becomes a single space.
                    if ("".equals(markerName)) { markerName = " "; }
                    markerManager.renameMarker(selectedMarker, markerName, markerImageId);
                    break;
                case 3:
                    markerManager.removeMarker(selectedMarker);
                    break;
                case 7:
                    if (bundle == null) { return; }
                    navigationMode = bundle.getString("com.privilia.android.chinadriving.navigationMode");
                    // Route planning is refused with the expired hint when both the deadline check
                    // and the start date check pass.
                    if (ChinaDrivingUtils.isDeadlineReached(mainActivity) && System.currentTimeMillis() > ChinaDrivingUtils.startDateMillis) {
                        mainActivity.showConfirmSnackbar(R.string.hint_expired);
                    } else {
                        navigateWithMode(navigationMode, "", "");
                    }
                    break;
            }
        }
        else if (106 == requestCode) {
            // Result 0 removes the unsaved tap marker and 4 saves it, naming it from the time when
            // no name was given; other results leave it on the map. The marking bar is hidden in
            // every case.
            if (centerMarker != null) {
                switch (resultCode) {
                    case 0:
                        centerMarker.remove();
                        break;
                    case 4:
                        if (bundle == null) { return; }
                        String markerName = bundle.getString("com.privilia.android.chinadriving.intentExtraName_markerName");
                        int markerImageId = bundle.getInt("com.privilia.android.chinadriving.intentExtraName_markerColorId");
                        if ("".equals(markerName)) {
                            markerName = "Marker " + ChinaDrivingUtils.formatTimestamp(System.currentTimeMillis(), 19);
                        }
                        markerManager.saveNewMarker(centerMarker, markerName, markerImageId);
                        break;
                }
            }
            setMarkingPanelVisible(false);
        }
        else if (107 == requestCode) {
            if (resultCode == 10) {
                if (bundle == null) { return; }
                navigateFromCurrent = bundle.getBoolean("com.privilia.android.chinadriving.navigationFromCurrentLocation");
                String[] params = bundle.getStringArray("com.privilia.android.chinadriving.navigationParams");
                // Parameter order is mode, from, to, then waypoints; the array must hold exactly
                // five entries.
                if (params != null && params.length == 5) {
                    navigationMode = params[0];
                    navigateWithParams(params[0], params[1], params[2], params[3]);
                }
            }
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {
        // Navigation by bus is not supported.
    }

    /**
     * The checkboxes also fire when onMapLoaded or onStart sets them to a different state, so this
     * runs on restore too. Turning voice on restores the frequency saved under
     * pref_voice_frequency_old, "4" if none, and off writes "0". Both reset the setting time, the
     * distance baseline and the speak count.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.cbxAlignBearing) {
            alignBearing = isChecked;
            Log.d("ChinaDriving", "isRotateByBearing:"+alignBearing);
            ChinaDrivingUtils.saveBooleanPref(mainActivity, "pref_rotate_by_bearing", alignBearing);
            applyBearingRotation();
        } else if (compoundButton.getId() == R.id.cbxAlwaysCenter) {
            alwaysCenter = isChecked;
            Log.d("ChinaDriving", "isAlwaysCenter:"+alwaysCenter);
            ChinaDrivingUtils.saveBooleanPref(mainActivity, "pref_always_center", alwaysCenter);
            applyAlwaysCenter();
        } else if (compoundButton.getId() == R.id.cbxVoice) {
            if (isChecked) {
                String lastFrequency = ChinaDrivingUtils.getStringPref(mainActivity, "pref_voice_frequency_old", "4");
                ChinaDrivingUtils.saveDefaultStringPref(mainActivity, "pref_voice_frequency", lastFrequency);
            } else {
                ChinaDrivingUtils.saveDefaultStringPref(mainActivity, "pref_voice_frequency", "0");
            }
            ChinaDrivingUtils.saveLongPref(mainActivity, "pref_voice_frequency_setting_time", System.currentTimeMillis());
            ChinaDrivingUtils.saveFloatPref(mainActivity, "pref_voice_frequency_setting_distance",
                    ChinaDrivingUtils.getFloatPref(mainActivity, "ROUTE_DISTANCE", 0f));
            ChinaDrivingUtils.saveIntPref(mainActivity, "pref_voice_speak_times", 0);
        }
    }

    /**
     * Dispatches by view id. The settings button opens or closes the panel, the zoom toggle flips
     * and closes it, and the live icon shows or hides its stop and share icons. Stop-broadcast
     * gives the uploader this handler so the answer arrives as message 98. The compass flips the
     * alignment checkbox, whose listener saves and applies the change.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ivCancelMarking) {
            if (markingMode) {
                markingMode = false;
                // The marker is only removed while marking is active, since outside it
                // centerMarker may already be saved or gone.
                centerMarker.remove();
                setMarkingPanelVisible(false);
            }
        } else if (viewId == R.id.ivAcceptMarking) {
            if (markingMode) {
                markingMode = false;
                mainActivity.longPressRouteIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_new_markername");
                String name = "Marker " + ChinaDrivingUtils.formatTimestamp(System.currentTimeMillis(), 19);
                mainActivity.longPressRouteIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", name);
                // The name dialog answers as request 106 with the default timestamp name preset.
                startActivityForResult(mainActivity.longPressRouteIntent, 106);
            }
        } else if (viewId == R.id.ivStartRecording) {
            toggleRecording();
        } else if (viewId == R.id.ivStopRecording) {
            stopRecording();
        } else if (viewId == R.id.ivSetting) {
            if (!settingsVisible) {
                compassView.setVisibility(View.GONE);
                showSettingsPanel();
                return;
            } else {
                compassView.setVisibility(View.VISIBLE);
            }
            slideOutView(settingsPanel);
        } else if (viewId == R.id.tvClearMap) {
            Log.d("ChinaDriving", "tvClearMap pressed!");
            clearMap();
            return;
        } else if (viewId == R.id.tvShowZoomButton) {
            Log.d("ChinaDriving", "tvShowZoomButton pressed!");
            zoomButtonShown = !zoomButtonShown;
            ChinaDrivingUtils.saveBooleanPref(mainActivity, "pref_show_zoom_button", zoomButtonShown);
            applyZoomButtonState();
            compassView.setVisibility(View.VISIBLE);
            slideOutView(settingsPanel);
        } else if (viewId == R.id.ivLiveBroadcast) {
            if (rootView.findViewById(R.id.ivStopLiveBroadcast).getVisibility() == View.GONE) {
                rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.VISIBLE);
                mainActivity.showSnackbar(R.string.hint_now_in_live);
            } else if (rootView.findViewById(R.id.ivStopLiveBroadcast).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
                rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
            }
            return;
        } else if (viewId == R.id.ivStopLiveBroadcast) {
            mainActivity.routeUploader.setHandler(uiHandler);
            mainActivity.routeUploader.doLiveBroadcast(0, ChinaDrivingUtils.getStringPref(mainActivity,"pref_live_broadcast_encrypted",""));
            return;
        } else if (viewId == R.id.ivShareLiveBroadcast) {
            rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
            rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
            String url= ChinaDrivingUtils.getStringPref(mainActivity,"pref_live_broadcast_url","");
            mainActivity.shareIntent.putExtra(Intent.EXTRA_TEXT,url);
            startActivity(Intent.createChooser(mainActivity.shareIntent, url));
            return;
        } else if (viewId == R.id.ivCompass) {
            if (alignBearing) {
                rotateCompassIcon(0.0f);
            }
            alignBearingCheckBox.setChecked(!alignBearing);
            return;
        }
    }

    /**
     * A rotation changes the screen and map size, so both are measured again and the open panel is
     * closed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ChinaDriving", "Main:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        readScreenMetrics();
        mapSizeMeasured = false;
        registerPreDrawListener();
        if (settingsVisible) {
            compassView.setVisibility(View.VISIBLE);
            slideOutView(settingsPanel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ChinaDriving", "FMap onCreateView---");
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    /**
     * Drops pending search-retry messages before the map view is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler.removeMessages(12);
        mapView.onDestroy();
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // The previous plan is cleared first, so a new plan replaces it and a failed search also
        // stops the live line to the old target.
        clearRouteOverlays();
        if (errorCode == 1000) {
            if (result == null || result.getPaths() == null) {
                mainActivity.showTextSnackbar("没有查找到路线。");
                return;
            }
            if (result.getPaths().size() <= 0) {
                if (result.getPaths() == null) {
                    mainActivity.showTextSnackbar("没有查找到路线。");
                }
                return;
            }
            // Only the first path of the result is drawn and summarised.
            DrivePath drivePath = result.getPaths().get(0);
            driveOverlay = new DriveRouteOverlay(mainActivity, aMap, drivePath, result.getStartPos(), result.getTargetPos(), null);
            driveOverlay.setNodeIconVisibility(false);
            driveOverlay.addToMap();
            // Fits the camera to the start and end bounds stored by navigateWithMode, with 100 px
            // padding.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MyApplication.mapBounds, 100));
            showRouteSummary((int) drivePath.getDistance(), (int) drivePath.getDuration());
            // Set last, so the live line to the target starts on the next fix while recording.
            routeTarget = new LatLng(result.getTargetPos().getLatitude(), result.getTargetPos().getLongitude());
        } else {
            mainActivity.showTextSnackbar("查找路线失败：" + errorCode);
        }
    }

    /**
     * Code 1000 counts as success and any other code is shown to the user. One address gets a
     * marker at once; several open a numbered choice dialog, for example "1. " followed by the
     * first formatted address.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        if (rCode != 1000) {
            // Something goes wrong.
            mainActivity.showTextSnackbar("无法查询该地址："+rCode);
            return;
        }
        if (result == null || result.getGeocodeAddressList() == null) {
            mainActivity.showTextSnackbar("没有查到该地址。");
            return;
        }
        if (result.getGeocodeAddressList().size() <= 0) {
            mainActivity.showTextSnackbar("没有查到该地址。");
            return;
        }
        List list = result.getGeocodeAddressList();
        Log.d("ChinaDriving", "address list size:"+list.size());
        if (list.size() == 1) {
            GeocodeAddress geocodeAddress = (GeocodeAddress) list.get(0);
            if (geocodeAddress != null) {
                LatLonPoint point = geocodeAddress.getLatLonPoint();
                Log.d("ChinaDriving", "address latlng:" + point);
                addGeocodeMarker(searchQuery, LatLngConverter.toLatLng(point));
                // Close the keyboard after this action.
                uiHandler.sendEmptyMessageDelayed(25, 40L);
            }
            return;
        }
        String[] addrs = new String[list.size()];
        // Prepare a list for a popup menu
        for (int i = 0; i < list.size(); i++) {
            int index = i + 1;
            addrs[i] = index + ". " + ((GeocodeAddress) list.get(i)).getFormatAddress();
        }
        new AlertDialog.Builder(mainActivity).setTitle(searchQuery)
                .setItems(addrs, (d,w)->onAddressPicked(list,d,w))
                .create().show();
    }

    /**
     * Order matters. The style is set before the location layer is enabled, listeners are added,
     * and the camera moves to any saved fix. Settings are then restored: checking a map type radio
     * fires onMapTypeChanged, which applies now that mapLoaded is true. The overlays are built
     * last with the measured map size, and a route still recording gets its track back.
     */
    @Override
    public void onMapLoaded() {
        Log.d("ChinaDriving", "onMapLoaded---");
        mapLoaded = true;
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);
        setupMapListeners();
        if (lastFixTime != 0) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16.0F));
        }

        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);// 显示默认的缩放按钮
        uiSettings.setCompassEnabled(false);// 不显示默认的指南针
        uiSettings.setScrollGesturesEnabled(true);  //滑动手势
        uiSettings.setZoomGesturesEnabled(true); //缩放手势
        uiSettings.setTiltGesturesEnabled(true);   //倾斜手势
        uiSettings.setRotateGesturesEnabled(true); //旋转手势

        // Restore the zoom button setting.
        zoomButtonShown = ChinaDrivingUtils.getBooleanPref(mainActivity, "pref_show_zoom_button", false);
        applyZoomButtonState();
        // Restore the always center setting.
        alwaysCenter = ChinaDrivingUtils.getBooleanPref(mainActivity, "pref_always_center", false);
        alwaysCenterCheckBox.setChecked(alwaysCenter);
        applyAlwaysCenter();
        // Restore the traffic setting.
        trafficEnabled =  ChinaDrivingUtils.getBooleanPref(mainActivity, "pref_is_traffic", false);
        trafficCheckBox.setChecked(trafficEnabled);
        nightMode = ChinaDrivingUtils.getBooleanPref(mainActivity, "pref_night_mode", false);
        int mapType = ChinaDrivingUtils.getIntPref(mainActivity, "pref_map_type", AMap.MAP_TYPE_NORMAL);
        if (mapType == AMap.MAP_TYPE_NORMAL) {
            mapTypeGroup.check(R.id.rbMapTypeNormal);
        }
        else if (mapType == AMap.MAP_TYPE_SATELLITE) {
            mapTypeGroup.check(R.id.rbMapTypeSatellite);
        }
        else if (mapType == AMap.MAP_TYPE_NIGHT) {
            mapTypeGroup.check(R.id.rbMapTypeNight);
        }
        alignBearing = ChinaDrivingUtils.getBooleanPref(mainActivity, "pref_rotate_by_bearing", false);
        alignBearingCheckBox.setChecked(alignBearing);
        applyBearingRotation();
        // Prepare the marker and route overlays.
        markerManager = new RouteMapOverlay(mainActivity, routeDb, aMap, mapWidthPx, mapHeightPx);
        markerManager.showRoutesOnMap();
        routeTracker = new TrackOverlay(mainActivity, aMap);
        routeTracker.setSpeedConfig(mainActivity.distanceScale, mainActivity.speedUnit, mainActivity.speedLabel);
        routeTracker.setWidth(trackLineWidth + 2);
        if (mainActivity.liveStartTime > 0) {
            restoreRouteOverlay();
        }
    }

    /**
     * Unregistering here means no fixes are handled while the fragment is paused; the map view
     * gets the matching pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChinaDriving", "FMap onPause---");
        unregisterPositionReceiver();
        mapView.onPause();
    }

    /**
     * false leaves text changes to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

    }

    /**
     * Registers the receiver again, closes a panel left open and restarts the timer if recording.
     * The live broadcast icon is shown only when the stored begin time is above 10000; a stopped
     * broadcast stores 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaDriving", "FMap onResume---");
        mapView.onResume();
        registerPositionReceiver();
        if (settingsVisible) {
            compassView.setVisibility(View.VISIBLE);
            slideOutView(settingsPanel);
        }
        if (recordState == 1) {
            uiHandler.sendEmptyMessage(22);
        }
        long liveBroadcastBeginTime=ChinaDrivingUtils.getLongPref(mainActivity,"pref_live_broadcast_begin_time",0L);
        rootView.findViewById(R.id.ivLiveBroadcast).setVisibility(liveBroadcastBeginTime <= 10000? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
        // Same flow as the drive callback, for ride paths.
        clearRouteOverlays();
        if (errorCode == 1000) {
            if (result == null || result.getPaths() == null) {
                mainActivity.showTextSnackbar("没有查找到路线。");
                return;
            }

            if (result.getPaths().size() <= 0) {
                if (result.getPaths() == null) {
                    mainActivity.showTextSnackbar("没有查找到路线。");
                }
                return;
            }
            // Get the first result from the result list.
            RidePath ridePath = result.getPaths().get(0);
            rideOverlay = new RideRouteOverlay(mainActivity, aMap, ridePath, result.getStartPos(), result.getTargetPos());
            rideOverlay.setNodeIconVisibility(false);
            rideOverlay.addToMap();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MyApplication.mapBounds, 100));
            showRouteSummary((int) ridePath.getDistance(), (int) ridePath.getDuration());
            routeTarget = new LatLng(result.getTargetPos().getLatitude(), result.getTargetPos().getLongitude());
        } else {
            mainActivity.showTextSnackbar("查找路线失败："+errorCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Restores the last saved position into the fields and lastLocation, whose fix time is read
     * from the ROUTE_REVIEW_DAYS key; 0 there means no position. lastLocation was created in
     * onViewCreated, which runs first. The voice checkbox is on unless the frequency is "0".
     * positionCount is reset so openMarkerList waits for a new fix.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaDriving", "FMap onStart ---");
        setupSearchView();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.privilia.android.chinadriving.prefs", Activity.MODE_PRIVATE);
        latitude = prefs.getFloat("CURRENT_POSITION_LATITUDE", 0);
        longitude = prefs.getFloat("CURRENT_POSITION_LONGITUDE", 0);
        lastFixTime = prefs.getLong("ROUTE_REVIEW_DAYS", 0);
        lastLocation.setTime(lastFixTime);
        lastLocation.setLatitude(latitude);
        lastLocation.setLongitude(longitude);
        trackLineWidth = ChinaDrivingUtils.getRouteLineWidth(mainActivity);
        trackColor = ChinaDrivingUtils.alertColor;
        String voiceSettings = ChinaDrivingUtils.getDefaultString(mainActivity, "pref_voice_frequency", "0");
        voiceCheckBox.setChecked(!voiceSettings.equals("0"));
        if (aMap != null) {
            // A location is saved in preferences.
            if (lastFixTime != 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16.0F));
            }
            // Restore the route being recorded.
            if (mapLoaded && mainActivity.liveStartTime > 0) {
                restoreRouteOverlay();
            }
        }
        positionCount = 0;
    }

    /**
     * mapView.onCreate must get the saved state before getMap is called. The recording state is
     * rebuilt from preferences: an open pause gives 2, a begin time without one gives 1, otherwise
     * 0. Example: PAUSE_FROM_TIME 0 and ROUTE_BEGIN_TIME above 0 resume as recording. recordState
     * and lastLocation are set before bindViews and onStart use them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ChinaDriving", "FMap onViewCreated---");
        mainActivity = (MainActivity5) getActivity();
        rootView = view;
        mapView = (TextureMapView) view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        if (aMap != null) {
            aMap.setOnMapLoadedListener(this);
            aMap.setLocationSource(this);
        }
        mapLoaded = false;
        setupLocationStyle();
        geocodeSearch = new GeocodeSearch(mainActivity);
        geocodeSearch.setOnGeocodeSearchListener(this);
        routeSearch = new RouteSearch(mainActivity);
        routeSearch.setRouteSearchListener(this);

        mainActivity.hideTabs();
        mainActivity.mapFragment = this;
        // Get the database.
        routeDb = mainActivity.trackDb;
        // Apply settings.
        zoomTextColor = mainActivity.resources.getColor(R.color.setting_text_color);
        zoomTextColorSelected = mainActivity.resources.getColor(R.color.setting_selected_text_color);
        zoomBgSelectedColor = mainActivity.resources.getColor(R.color.setting_selected_background_color);
        // Read last route info;
        routeId = ChinaDrivingUtils.getLongPref(mainActivity, "ROUTE_ID", -1L);
        mainActivity.liveStartTime = ChinaDrivingUtils.getLongPref(mainActivity, "ROUTE_BEGIN_TIME", 0L);
        mainActivity.pauseFromTime = ChinaDrivingUtils.getLongPref(mainActivity, "PAUSE_FROM_TIME", 0L);
        mainActivity.pauseDuration = ChinaDrivingUtils.getLongPref(mainActivity, "PAUSE_DURATION", 0L);
        routeDistance = ChinaDrivingUtils.getFloatPref(mainActivity, "ROUTE_DISTANCE", 0.0F);
        maxSpeed = ChinaDrivingUtils.getFloatPref(mainActivity, "MAX_SPEED", 0.0F);
        // Try to determine previous state.
        if (mainActivity.pauseFromTime > 0) {
            recordState = 2;
        } else {
            recordState = (mainActivity.liveStartTime > 0) ? 1 : 0;
        }
        lastLocation = new Location("GPlayLocationService");
        // bind view elements
        bindViews(rootView);
        readScreenMetrics();
        mapSizeMeasured = false;
        registerPreDrawListener();
        createPositionReceiver();

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        // Same flow as the drive callback, for walking paths.
        clearRouteOverlays();
        if (errorCode == 1000) {
            if (result  == null || result.getPaths() == null) {
                mainActivity.showTextSnackbar("没有查找到路线。");
                return;
            }

            if (result.getPaths().size() <= 0) {
                if (result.getPaths() == null) {
                    mainActivity.showTextSnackbar("没有查找到路线。");
                }
                return;
            }

            WalkPath walkPath = result.getPaths().get(0);
            walkOverlay = new WalkRouteOverlay(mainActivity, aMap, walkPath, result.getStartPos(), result.getTargetPos());
            walkOverlay.setNodeIconVisibility(false);
            walkOverlay.addToMap();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MyApplication.mapBounds, 100));
            showRouteSummary((int) walkPath.getDistance(), (int) walkPath.getDuration());
            routeTarget = new LatLng(result.getTargetPos().getLatitude(), result.getTargetPos().getLongitude());
        } else {
            mainActivity.showTextSnackbar("查找路线失败：" + errorCode);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, here the one
     * building the fragment. A message that arrives after the fragment has been collected is
     * logged and dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<FragmentMap> mapRef;

        public WeakHandler(FragmentMap map) {
            super();
            mapRef = new WeakReference<FragmentMap>(map);
        }

        @Override
        public void handleMessage(Message msg) {
            FragmentMap map = mapRef.get();
            if (map != null) {
                map.dispatchMessage(msg);
            } else {
                Log.e("ChinaDriving", "FM: WeakReference is GCed====" + msg.what);
            }
        }
    }
}

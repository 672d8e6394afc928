package com.privilia.android.chinadriving.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.privilia.android.chinadriving.APL;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePlanningActivity2;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.entrance.RouteListActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * The main screen. It hosts FragmentMap, FragmentDetail, FragmentMarkerList and FragmentTrackList,
 * and gives them the database, the server client, the number formats, the units, the marker icons
 * and the intents they share.
 */
public class MainActivity5 extends AppCompatActivity {

    /**
     * Told when a route in a list is ticked (selected true) or unticked.
     */
    public interface OnRouteCheckedListener {
        void onRouteChecked(long id, boolean selected);
    }

    /**
     * The group route list's listener; it is passed where an OnRouteCheckedListener is expected.
     */
    public interface OnTrackSelectedListener extends OnRouteCheckedListener {
    }

    public SearchView searchView = null;
    public RouteDatabase trackDb;
    public RouteUploader routeUploader;
    public LocalBroadcastManager broadcastManager;
    public Resources resources;
    public float displayDensity;
    public int screenWidth, screenHeight;

    // begin of the live route, begin of the current pause, and the total pause time (ms)
    public long liveStartTime, pauseFromTime, pauseDuration;
    public Location currentLocation;

    // the word for "yesterday" given to ChinaDrivingUtils.formatRelativeTime
    public String yesterdayText;
    public DecimalFormat latLngFormat, sixDecimalFormat, wholeFormat, oneDecimalFormat, twoDecimalFormat;
    public boolean latLngAllowed;

    // marker icons by marker colour 0 to 4
    public Bitmap[] markerBitmaps;

    // distanceUnit "1" km, "2" miles, "3" nautical miles; speedUnit "1" speed, "2" pace
    public String distanceUnit, speedUnit, speedLabel;
    public float distanceScale, altitudeScale, maxSpeedThreshold, altitudeCalibration;
    public boolean isRegistered;

    public Intent longPressRouteIntent, routePlanningIntent, shareIntent, locationServiceIntent;

    public FragmentMap mapFragment;
    public FragmentMarkerList markerListFragment;
    public FragmentTrackList trackListFragment;

    // false while a screen without the map's menu items shows
    protected boolean mapMenuVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
        resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        displayDensity = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        trackDb = new RouteDatabase(this);
        trackDb.open();
        routeUploader = new RouteUploader(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        yesterdayText = getString(R.string.yesterday);
        latLngFormat = new DecimalFormat("##0.000000");
        sixDecimalFormat = new DecimalFormat("##0.000000");
        wholeFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");

        markerBitmaps = new Bitmap[] {
                BitmapFactory.decodeResource(resources, R.drawable.red_circle),
                BitmapFactory.decodeResource(resources, R.drawable.green_circle),
                BitmapFactory.decodeResource(resources, R.drawable.blue_circle),
                BitmapFactory.decodeResource(resources, R.drawable.redblue_circle),
                BitmapFactory.decodeResource(resources, R.drawable.greenblue_circle)};

        longPressRouteIntent = new Intent(this, LongPressRouteListActivity.class);
        routePlanningIntent = new Intent(this, RoutePlanningActivity2.class);
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        locationServiceIntent = new Intent(this, APL.class);

        loadUnitSettings();

        findViewById(R.id.btnMap).setOnClickListener(v -> showPage(new FragmentMap()));
        findViewById(R.id.btnDetail).setOnClickListener(v -> showPage(new FragmentDetail()));
        findViewById(R.id.btnMarkers).setOnClickListener(v -> showPage(new FragmentMarkerList()));
        findViewById(R.id.btnTracks).setOnClickListener(v -> showPage(new FragmentTrackList()));
        // A recreated activity gets its page back from the fragment manager.
        if (savedInstanceState == null) {
            showPage(new FragmentMap());
        }
    }

    /**
     * Puts the page in place of the one shown; each page sets up the tabs and the menu it needs.
     */
    private void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, page).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main5, menu);
        MenuItem searchItem = menu.findItem(R.id.miSearch);
        // invalidateOptionsMenu builds the menu again: it gets back the search view the pages listen to
        if (searchView == null) {
            searchView = (SearchView) searchItem.getActionView();
        } else {
            searchItem.setActionView(searchView);
        }
        return true;
    }

    /**
     * The search places markers on the map and filters the lists; the map's actions need the map
     * on screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean mapShown = mapFragment != null && mapFragment.isAdded();
        menu.findItem(R.id.miSearch).setVisible(mapMenuVisible);
        menu.findItem(R.id.miRoutePlanning).setVisible(mapMenuVisible && mapShown);
        menu.findItem(R.id.miOfflineMap).setVisible(mapMenuVisible && mapShown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.miRoutePlanning) {
            mapFragment.openMarkerList();
        } else if (id == R.id.miOfflineMap) {
            mapFragment.openOfflineMap();
        } else if (id == R.id.miRouteList) {
            startActivity(new Intent(this, RouteListActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back on screen: the settings may have changed, and APL locates at the on-screen interval.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadUnitSettings();
        startLocationService("pref_location_interval_foreground", "1");
    }

    @Override
    protected void onStop() {
        super.onStop();
        startLocationService("pref_location_interval_background", "3");
    }

    /**
     * Starts APL with the interval in seconds that the setting holds; a cleared setting counts as
     * its default.
     */
    private void startLocationService(String intervalKey, String defaultSeconds) {
        String seconds = ChinaDrivingUtils.getDefaultString(this, intervalKey, defaultSeconds);
        locationServiceIntent.putExtra("com.example.android.chinadriving.intentExtraName_locationInterval",
                Integer.parseInt(seconds.isEmpty() ? defaultSeconds : seconds));
        startService(locationServiceIntent);
    }

    /**
     * Reads the units and thresholds from the settings.
     */
    private void loadUnitSettings() {
        distanceUnit = ChinaDrivingUtils.getDefaultString(this, "pref_distance_unit", "1");
        speedUnit = ChinaDrivingUtils.getDefaultString(this, "pref_speed_unit", "1");
        latLngAllowed = ChinaDrivingUtils.getDefaultBoolean(this, "pref_latitude_longitude_allowed", false);
        // stored in km/h and metres by the settings
        maxSpeedThreshold = ChinaDrivingUtils.getFloatPref(this, "pref_max_speed_threshold", 80f);
        altitudeCalibration = ChinaDrivingUtils.getFloatPref(this, "pref_altitude_calibration", 0f);
        isRegistered = ChinaDrivingUtils.isAdFreePurchased(this);

        // distanceScale converts km to the chosen unit; altitudeScale converts metres of altitude
        distanceScale = 1.0f;
        altitudeScale = 1.0f;
        String unit = "km";
        if ("2".equals(distanceUnit)) {
            distanceScale = 0.621371f;
            altitudeScale = 3.28084f;
            unit = "mi";
        } else if ("3".equals(distanceUnit)) {
            distanceScale = 0.5399568f;
            unit = "nm";
        }
        if ("2".equals(speedUnit)) {
            speedLabel = "min/" + unit;
        } else {
            speedLabel = "3".equals(distanceUnit) ? "knot" : unit + "/h";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackDb != null) {
            trackDb.close();
        }
    }

    public void logEvent(String eventName) {
        MobclickAgent.onEvent(this, eventName);
    }

    public void showTextSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    public void showSnackbar(int resId) {
        Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
    }

    public void showMessageSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the message until the user confirms it.
     */
    public void showConfirmSnackbar(int resId) {
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Progress of an export.
     */
    public void showProgress(String message) {
        showMessageSnackbar(message);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only the track list shows the tabs.
     */
    public void hideTabs() {
        findViewById(R.id.tabs).setVisibility(View.GONE);
    }

    public boolean isSearchOpen() {
        return searchView != null && !searchView.isIconified();
    }

    public void updateMenuItemVisibility() {
        mapMenuVisible = true;
        invalidateOptionsMenu();
    }

    public void hideMarkerMenuItems() {
        mapMenuVisible = false;
        invalidateOptionsMenu();
    }

    public void showMapMenuItems() {
        mapMenuVisible = true;
        invalidateOptionsMenu();
    }

    /**
     * Colours the navigation bar: colour is a colour resource or a theme attribute.
     */
    public void setNavBackgroundColor(int colour) {
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(colour, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            getWindow().setNavigationBarColor(value.data);
        } else {
            getWindow().setNavigationBarColor(resources.getColor(colour));
        }
    }

    /**
     * Metres in the chosen unit, with the unit.
     */
    public String formatDistance(float meters) {
        if ("1".equals(distanceUnit)) {
            return ChinaDrivingUtils.formatDistance(meters);
        }
        float distance = meters / 1000 * distanceScale;
        DecimalFormat format = distance < 10 ? twoDecimalFormat : oneDecimalFormat;
        return format.format(distance) + ("2".equals(distanceUnit) ? "mi" : "nm");
    }

    /**
     * A speed in km/h as speed or pace in the chosen unit, without the unit.
     */
    public String formatSpeed(float kmh) {
        float speed = kmh * distanceScale;
        if ("2".equals(speedUnit)) {
            return speed < 0.0001f ? "-" : oneDecimalFormat.format(60f / speed);
        }
        return oneDecimalFormat.format(speed);
    }

    /**
     * A speed in km/h in the chosen unit, as a whole number.
     */
    public String formatWholeSpeed(float kmh) {
        return wholeFormat.format(kmh * distanceScale);
    }
}

/*
 * Hosts the route list screen: a toolbar, a ViewPager of route tabs, a search action in the menu
 * and a progress overlay. onCreate reads the distance unit and tab flags from default preferences,
 * derives tabCount, rolls the ad slots and builds the pager. RoutePagerAdapter creates each tab's
 * fragment and stores it in a field, and search, settings results and menu collapse reach those
 * fragments through the fields. The route database opens once storage permission is granted,
 * either at once or from onRequestPermissionsResult. onResume reads the unit settings again,
 * copies them to static MyApplication fields, and starts the screen again when a tab flag has
 * changed.
 */
package com.privilia.android.chinadriving.entrance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinadriving.AllAppsActivity;
import com.privilia.android.chinadriving.FeedbackActivity2;
import com.privilia.android.chinadriving.HelpActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.SettingsActivity3;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.StatActivity2;
import com.privilia.android.chinadriving.ToastUtil;
import com.privilia.android.chinadriving.group.GroupActivity;
import com.privilia.android.chinadriving.io.ImportActivity;
import com.privilia.android.chinadriving.pay.MyPayjsActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Receives query text and search expand and collapse events itself, so that one search filters
 * every tab that has a fragment.
 */
public class RouteListActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    private static final String TAG = "ChinaDriving";
    /**
     * Stays null until storage permission is granted and initDatabase runs, which may happen after
     * onCreate returns; onDestroy checks for null for this reason.
     */
    protected RouteDatabase database = null;
    private SharedPreferences preferences;
    /**
     * Holds "1" for metric, "2" for miles, "3" for nautical miles; formatDistance returns an empty
     * string for any other value.
     */
    private String distanceUnit;
    /**
     * Only matters when distanceUnit is "2"; it makes distances under one mile show in yards.
     */
    private boolean yardsAndMiles = false;
    private boolean globalTracksAllowed;
    private boolean groupTracksAllowed;
    /**
     * Set in onCreate before the adapter exists and never changed afterwards; a change of tab
     * flags rebuilds the activity instead.
     */
    private int tabCount = 0;
    private InputMethodManager inputMethodManager;
    private Context context;
    private SearchView searchView;
    private String queryText;
    /**
     * Assigned by RoutePagerAdapter.getItem, so it is null until the pager has asked for tab 0.
     */
    public MyRouteListFragment myRouteFragment = null;
    private GroupRouteFragment groupRouteFragment = null;
    private RouteListFragment globalRouteFragment = null;
    RoutePagerAdapter pagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager viewPager;
    public RouteUploader routeRepository;
    public ConnectivityManager connectivityManager;
    /**
     * Each is -1 while the license is not expired; randomizeAdSlots sets them again on every call.
     */
    protected int bannerAdType, globalAdType, groupAdType;
    /**
     * True while the search action view is expanded, set by onMenuItemActionExpand and cleared by
     * onMenuItemActionCollapse.
     */
    protected boolean searchExpanded = false;
    /**
     * Guards showProgress so a second call only updates the message; it is cleared only by the
     * dismiss tap that finishProgress installs.
     */
    private boolean progressShowing = false;
    private ProgressBar progressBar;
    private View progressLayout;
    /**
     * Created in onCreate with the patterns "##0", "##0.0" and "##0.00"; formatDistance needs them
     * before it is first called.
     */
    private DecimalFormat oneDecimalFormat, twoDecimalFormat, integerFormat;

    /**
     * A static nested class holding only a weak reference, so a queued message does not keep a
     * destroyed activity alive.
     */
    private static class ActivityHandler extends Handler {
        //In Java, the use of an inner class can lead to memory leaks in the following way:
        // A non-static inner class has an implicit reference to the outer class object
        // while a static inner class does not.

        private final WeakReference activityRef;

        /**
         * The activity is wrapped in a WeakReference, so the handler does not keep it from being
         * collected.
         */
        public ActivityHandler(RouteListActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been garbage collected; the message is then
            // only logged.
            RouteListActivity activity = (RouteListActivity) activityRef.get();
            if (activity != null) {
                //process incoming messages here
                activity.dispatchMessage(msg);
            } else {
                Log.e(TAG, "RLA: WeakReference is GCed====");
            }
        }
    }

    /**
     * Builds an ActivityHandler bound to this instance through a weak reference.
     */
    public RouteListActivity() {
        new ActivityHandler(this);
    }

    /**
     * Opens the database at once when the permission is already held or the platform is below API
     * 23; otherwise the database opens later in onRequestPermissionsResult under request code 11.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 11 must match the case in onRequestPermissionsResult that reads
                // grantResults[0] for this single permission.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        11);
            } else {
                // Permission has already been granted
                initDatabase();
            }
        } else {
            initDatabase();
        }
    }

    /**
     * Message 97 is the only message acted on; it moves the progress overlay to its finished
     * state.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 97:
                finishProgress();
                break;
            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Called from up to three places (direct check, request 11, request 12), so each call creates
     * and opens a new RouteDatabase.
     */
    private void initDatabase() {
        database = new RouteDatabase(this);
        database.open();
        Log.d(TAG, "RLA:DB is ready---");
    }


    /**
     * Request code 121 is the code this activity uses for the pay screen; onActivityResult has no
     * case for it.
     */
    private void startPayActivity(View view) {
        Intent intent1 = new Intent(context, MyPayjsActivity.class);
        startActivityForResult(intent1, 121);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Simply act as the back button
        onBackPressed();
        return true;
    }

    /**
     * All three slots start at -1 and stay there for a valid license. An expired license rolls one
     * random number that drives both the banner and the global slot, so they are paired: dice 0.5
     * gives banner 3 and global 1, dice 0.1 gives banner 1 and global 2, dice 0.9 gives banner 4
     * and global 0.
     */
    private void randomizeAdSlots() {
        boolean isExpired = ChinaDrivingUtils.isLicenseExpired(context);

        bannerAdType = -1;
        globalAdType = -1;
        groupAdType = -1;

        if (!isExpired)  //valid subscription
        {
            return;
        } else {
            // Math.random returns a value in [0, 1), so the three ranges below cover 40%, 40% and
            // 20%.
            double dice = Math.random();
            if (dice < 0.4) {
                bannerAdType = 1;
            } else if (dice < 0.8) {
                bannerAdType = 3;
            } else //20% to be default ads
            {
                bannerAdType = 4;
            }
            // The group slot has no random part: an expired license with groups allowed always
            // gets 0.
            if (groupTracksAllowed) {
                groupAdType = 0;
            }
            // A disabled tab keeps its slot at -1, since there is no fragment to show it.
            if (globalTracksAllowed) {
                if (dice < 0.4) {
                    globalAdType = 2;
                } else if (dice < 0.8) {
                    globalAdType = 1;
                } else //20% to be default ads
                {
                    globalAdType = 0;
                }
            }
        }
    }

    /**
     * Turns the indeterminate spinner into a full bar at 100 of 100 and lets a tap on the overlay
     * hide it.
     */
    public void finishProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);

        // Replaces the do-nothing listener from showProgress; the tap also clears progressShowing
        // so the next showProgress makes the overlay visible again.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "RouteListActivity: flProgress.onClick()===");
                progressLayout.setVisibility(View.GONE);
                progressShowing = false;
            }
        });
    }

    /**
     * Tab order: 0 is always my routes. 1 is group routes if allowed, otherwise global. 2 is
     * global only when both are allowed. getPageTitle(), getItem() and tabCount in onCreate must
     * keep this order in step.
     */
    public class RoutePagerAdapter extends FragmentPagerAdapter {

        RoutePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns tabCount as set in onCreate: 1, 2 or 3.
         */
        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale, so letter case follows the device
            // language.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.myRoute).toUpperCase(l);
                case 1:
                    if (groupTracksAllowed) {
                        return getString(R.string.groupRoutes).toUpperCase(l);
                    } else if (globalTracksAllowed) {
                        return getString(R.string.allRoutes).toUpperCase(l);
                    } else {
                        // Position 1 with both flags off cannot be reached, because tabCount is
                        // then 1.
                        return null;
                    }
                case 2:
                    if (groupTracksAllowed && globalTracksAllowed) {
                        return getString(R.string.allRoutes).toUpperCase(l);
                    } else {
                        return null;
                    }
            }
            return null;
        }

        /**
         * Each call creates a new fragment and overwrites the field for that tab, so the fields
         * point to the latest instance the pager asked for.
         */
        @Override
        public Fragment getItem(int pos) {

            switch (pos) {
                case 0:
                    // The two empty strings are the newInstance arguments for every tab.
                    myRouteFragment = MyRouteListFragment.newInstance("", "");
                    return myRouteFragment;
                case 1:
                    if (groupTracksAllowed) {
                        groupRouteFragment = GroupRouteFragment.newInstance("", "");
                        return groupRouteFragment;
                    } else if (globalTracksAllowed) {
                        globalRouteFragment = RouteListFragment.newInstance("", "");
                        return globalRouteFragment;
                    } else {
                        // Reached only when neither flag is set, which tabCount already excludes.
                        return null;
                    }
                case 2:
                    if (groupTracksAllowed && globalTracksAllowed) {
                        globalRouteFragment = RouteListFragment.newInstance("", "");
                        return globalRouteFragment;
                    } else {
                        return null;
                    }
            }
            return null;
        }
    }


    /**
     * Shown each time the all-routes tab is selected, until it has been shown twice.
     */
    private void showPrivacyDialog() {
        int iShowPrivacy = ChinaDrivingUtils.getIntPref(context, "pref_show_privacy_info", 0);
        Log.d(TAG, "iShowPrivacy=" + iShowPrivacy);
        // The stored count runs 0, 1, 2: a count of 0 saves 1 and shows, 1 saves 2 and shows, and
        // 2 or more shows nothing.
        if (iShowPrivacy < 2) {
            // Saved before the dialog appears, so a dialog that is dismissed in any way still
            // counts.
            ChinaDrivingUtils.saveIntPref(context, "pref_show_privacy_info", iShowPrivacy + 1);

            // The dialog cannot be cancelled by back or an outside tap; only the OK button closes
            // it, and that button takes no other action.
            new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme))
                    .setTitle(R.string.privacy_title)
                    .setMessage(getString(R.string.privacy_info))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           }
                    })
                    .create().show();
        }
    }


    /**
     * Runs on every keystroke through onQueryTextChange. Android's Filter works asynchronously, so
     * the lists update after this returns. Tabs whose fragment or adapter does not exist yet are
     * skipped and keep their unfiltered rows.
     */
    protected void applySearchFilter() {
        Log.d(TAG, "Search string:" + queryText);

        // The adapter check covers a fragment that the pager has created but whose list is not yet
        // built.
        if (myRouteFragment != null && myRouteFragment.adapter != null) {
            myRouteFragment.adapter.getFilter().filter(queryText);
            myRouteFragment.addRowPosition = -1;
        }

        // Disabled tabs are skipped even when their field is set.
        if (groupTracksAllowed) {
            if (groupRouteFragment != null && groupRouteFragment.adapter != null) {
                groupRouteFragment.adapter.getFilter().filter(queryText);
                groupRouteFragment.addPosition = -1;
            }
        }

        if (globalTracksAllowed) {
            if (globalRouteFragment != null && globalRouteFragment.adapter != null) {
                globalRouteFragment.adapter.getFilter().filter(queryText);
                globalRouteFragment.specialItemPosition = -1;
            }
        }
    }

    /**
     * Returns the number and unit suffix for a distance given in meters. Short distances get more
     * decimals: metric 750 m gives "750m", 1500 m gives "1.50km" and 25000 m gives "25.0km".
     */
    protected String formatDistance(float distanceInMeters) {
        String strDistance;

        // The constant comes first in the comparison, so a null distanceUnit falls through to the
        // empty string.
        if ("1".equals(distanceUnit))   //metric
        {
            if (distanceInMeters < 1000) {
                strDistance = integerFormat.format(distanceInMeters) + "m";
            } else if (distanceInMeters < 10000) {
                // 1000 to 9999 m uses two decimals, e.g. 2345 m gives "2.35km" (DecimalFormat
                // rounds half-even by default).
                strDistance = twoDecimalFormat.format(distanceInMeters / 1000) + "km";
            } else {
                strDistance = oneDecimalFormat.format(distanceInMeters / 1000) + "km";
            }
        } else if ("2".equals(distanceUnit))   //yards and miles
        {
            // With the yards option, 500 m gives 500 × 1.0936133 = 546.8, shown as "547yds";
            // without it, the same distance shows as "0.31mi".
            if (yardsAndMiles) {
                // 1609.34 m is one statute mile and 16093.4 m is ten, the limits for yards and for
                // two decimals.
                if (distanceInMeters < 1609.34f)  //1 mile
                {
                    strDistance = integerFormat.format(distanceInMeters * 1.0936133f) + "yds";

                } else if (distanceInMeters < 16093.4f)  //10 miles
                {
                    // Meters are converted to km and then to miles with 0.621371; 5000 m gives
                    // 3.106855, shown as "3.11mi".
                    strDistance = twoDecimalFormat.format(distanceInMeters / 1000.0f * 0.621371f) + "mi";
                } else  //longer than 10 miles
                {
                    strDistance = oneDecimalFormat.format(distanceInMeters / 1000.0f * 0.621371f) + "mi";
                }
            } else if (distanceInMeters < 16093.4f)  //10 miles
            {
                // The same two-decimal mile display as the yards branch, used for everything under
                // ten miles, including very short distances.
                strDistance = twoDecimalFormat.format(distanceInMeters / 1000.0f * 0.621371f) + "mi";
            } else  //longer than 10 miles
            {
                strDistance = oneDecimalFormat.format(distanceInMeters / 1000.0f * 0.621371f) + "mi";
            }
        } else if ("3".equals(distanceUnit))   //nautical miles
        {
            // 18520 m is ten nautical miles of 1852 m; 1852 m × 0.5399568 / 1000 shows as
            // "1.00nm".
            if (distanceInMeters < 18520.0f)  //10 n miles
            {
                strDistance = twoDecimalFormat.format(distanceInMeters / 1000.0f * 0.5399568f) + "nm";
            } else  //longer than 10 n miles
            {
                strDistance = oneDecimalFormat.format(distanceInMeters / 1000.0f * 0.5399568f) + "nm";
            }
        } else {
            // An unknown unit setting yields an empty string, not a metric fallback.
            strDistance = "";
        }
        return strDistance;
    }

    /**
     * Sends a named event to Umeng analytics for this context.
     */
    public void logEvent(String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }

    /**
     * Only the first call of a run makes the overlay visible and starts the spinner; later calls
     * only replace the message text.
     */
    public void showProgress(String info) {
        if (!progressShowing) {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressShowing = true;
            // An empty click listener makes the overlay clickable, so it consumes taps rather than
            // passing them to the list beneath until finishProgress swaps in a dismiss listener.
            progressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        ((TextView) findViewById(R.id.tvProgressMessage)).setText(info);
    }

    /**
     * Both snackbars anchor to R.id.main_content and last for the short duration.
     */
    public void showSnackbarRes(int idRes) {
        Snackbar.make(findViewById(R.id.main_content), idRes,
                Snackbar.LENGTH_SHORT).show();
    }

    public void showSnackbarMessage(String message) {
        Snackbar.make(findViewById(R.id.main_content), message,
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Long snackbar whose unlock action opens the pay screen; the menu uses it when the stats
     * screen is blocked.
     */
    public void showExpiredSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content),
                R.string.hint_expired, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.button_unlock, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPayActivity(view);
            }
        });
        snackbar.show();
    }

    /**
     * Resets MyApplication.activityState to 10, the same value onResume sets, before handling the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        Log.d(TAG, "RLA:onActivityResult---");
        MyApplication.activityState = 10;
        int restoreCount;
        // Unlisted request codes, including 121 from the pay screen, do nothing here.
        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "REQUEST_CODE_RESOLUTION ok---");
                } else {
                    Log.d(TAG, "REQUEST_CODE_RESOLUTION not ok:" + resultCode);
                }
                break;
            case 192:
                Log.d(TAG, "RLA:onActivityResult---feature_permission");
                break;
            case 114:
                if (resultCode == RESULT_OK) {
                    // resultIntent is read only when the result is OK; a restoreCount of 0 or a
                    // missing extra skips the refresh.
                    restoreCount = resultIntent.getIntExtra("com.privilia.android.chinadriving.restoreCount", 0);
                    // myRouteFragment can be null if the pager never created tab 0 in this
                    // instance.
                    if (myRouteFragment != null && restoreCount > 0) {
                        myRouteFragment.displayRoutes();
                    }
                }
                break;
            // Request 116 is the settings screen opened from miSetting.
            case 116:
                // A new unit shows when the rows are drawn again, after onResume has read it.
                if (myRouteFragment != null && myRouteFragment.adapter != null) {
                    myRouteFragment.adapter.notifyDataSetChanged();
                }
                if (groupRouteFragment != null && groupRouteFragment.adapter != null) {
                    groupRouteFragment.adapter.notifyDataSetChanged();
                }
                if (globalRouteFragment != null && globalRouteFragment.adapter != null) {
                    globalRouteFragment.adapter.notifyDataSetChanged();
                }
                Log.d(TAG, "RLA:onActivityResult---setting");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "RLA: onBackPressed-----");
    }

    /**
     * The order matters: context must be set before randomizeAdSlots, the tab flags and tabCount
     * must be read before the adapter is built, and the progress views are found last, so
     * showProgress and finishProgress can only be called after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);
        // Kept in a field because listeners and helpers below need a Context outside an instance
        // method body.
        context = this;
        inputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        connectivityManager = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Public, like connectivityManager, so the route fragments can reach them through the
        // activity.
        routeRepository = new RouteUploader(context);
        // Color the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colouring needs API 21; older devices keep the theme's default bar.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        // May open the database here, or only after the user answers the permission prompt; code
        // that runs before that sees a null database.
        checkStoragePermission();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        integerFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to "1", so a fresh install shows metric distances.
        distanceUnit = preferences.getString("pref_distance_unit", "1");
        yardsAndMiles = preferences.getBoolean("pref_yards_and_miles", false);

        boolean dcimInPhotoPath = preferences.getBoolean("pref_dcim_in_photo_path", false);
        // The global tab is on by default, the group tab off by default.
        globalTracksAllowed = preferences.getBoolean("pref_global_tracks_allowed", true);

        groupTracksAllowed = preferences.getBoolean("pref_group_tracks_allowed", false);
        // Tab count is 3 minus one for each disabled feature. With both disabled it is 1, and only
        // my routes is shown. It must be set before the adapter is created, because getCount()
        // returns it.
        tabCount = 3;
        // Example: group off and global on gives 3 − 1 = 2 tabs, my routes and all routes.
        if (!groupTracksAllowed)  //remove group tab
        {
            tabCount = tabCount - 1;
        }
        if (!globalTracksAllowed)  //remove global tab
        {
            tabCount = tabCount - 1;
        }
        // Copied into static fields of MyApplication; onResume refreshes the first two but not
        // dcimInPhotoPath.
        MyApplication.distanceUnit = distanceUnit;
        MyApplication.yardsAndMiles = yardsAndMiles;
        MyApplication.dcimInPhotoPath = dcimInPhotoPath;

        // Runs after both tab flags are read, since the group and global slots depend on them.
        randomizeAdSlots();

        pagerAdapter = new RoutePagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with pagerAdapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // Only page selection matters; scroll callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // The value compared is the index that getItem() gives the all-routes tab: 2 when
                // the group tab comes before it, 1 when it does not.
                if (groupTracksAllowed) {
                    if (position == 2)  //  public tracks page visible
                    {
                        showPrivacyDialog();
                    }
                } else {
                    if (position == 1)  //  public tracks page visible
                    {
                        showPrivacyDialog();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position,
                          float positionOffset, int positionOffsetPixels) {
            }
        });

        // Pixel density, used to turn the 3 dp indicator height into pixels.
        float density = getResources().getDisplayMetrics().density;

        // Tab layout; it will populate the ViewPager for us.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per page, titled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setSelectedTabIndicatorHeight((int) ChinaDrivingUtils.multiplyFloat(density, 3));
        // A single tab needs no tab strip, so it is hidden when both flags are off.
        if (!globalTracksAllowed && !groupTracksAllowed) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        progressBar = findViewById(R.id.progressBar);
        progressLayout = findViewById(R.id.flProgress);
    }

    /**
     * Also wires the search item; searchView stays null if the menu item has no action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_list, menu);
        MenuItem miNoAds = menu.findItem(R.id.miNoAds);
        // A missing install time reads as 0, so the ten-year window has already passed and the
        // no-ads item stays visible.
        long lAppInstallTime = ChinaDrivingUtils.getLongPref(context, "APP_INSTALL_TIME", 0L);
        // 315360000000 ms is 10 × 365 days × 86,400,000 ms; within that span of the stored install
        // time the no-ads item is hidden.
        if (System.currentTimeMillis() <= lAppInstallTime + 315360000000L) //about 10 years
        {
            miNoAds.setVisible(false);
        }

        MenuItem searchItem = menu.findItem(R.id.miSearch);
        searchItem.setOnActionExpandListener(this);
        // The action view must be a SearchView, or this cast throws.
        searchView = (SearchView) searchItem.getActionView();

        if (searchView != null) {
            searchView.setFocusable(true);
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // database is null when storage permission was never granted.
        if (database != null) {
            database.close();
        }
    }

    /**
     * Undoes the search state: hides the keyboard, rolls new ad slots and reloads each tab's full
     * list in place of the filtered one.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (item.getItemId() == R.id.miSearch) {
            Log.d(TAG, "SearchView collapsed.");
            searchExpanded = false;
            // The keyboard is hidden only when a view has focus, because the window token comes
            // from the focused view.
            if (inputMethodManager.isActive()) {
                View view = getCurrentFocus();
                if (view != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

            //Need not search again, but ad slots change
            randomizeAdSlots();

            //reload route list
            if (myRouteFragment != null) {
                Log.d(TAG, "redisplay my route list ----");
                // Reloading, rather than filtering again, replaces whatever filtered rows the last
                // query left.
                myRouteFragment.reloadRoutes();
            }
            if (groupTracksAllowed) {
                if (groupRouteFragment != null) {
                    Log.d(TAG, "redisplay group route list ----");
                    groupRouteFragment.loadRouteList();
                }
            }
            if (globalTracksAllowed) {
                if (globalRouteFragment != null) {
                    Log.d(TAG, "redisplay global route list ----");
                    // Brings back the chooser that onMenuItemActionExpand hid and selects the
                    // all-routes choice before reloading.
                    globalRouteFragment.routesChooseLayout.setVisibility(View.VISIBLE);
                    globalRouteFragment.selectTab(R.id.tvAllRoutes);
                    globalRouteFragment.initRouteList();
                }
            }
        }

        return true;
    }

    /**
     * While searching, the global tab is moved to all routes and its chooser hidden, so the query
     * runs over the full global list.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (item.getItemId() == R.id.miSearch) {
            Log.d(TAG, "SearchView expanded:");
            searchExpanded = true;

            if (globalTracksAllowed) {
                if (globalRouteFragment != null) {
                    // performClick runs the same code as a user tap on the all-routes choice.
                    globalRouteFragment.allRoutesTab.performClick();
                    globalRouteFragment.routesChooseLayout.setVisibility(View.GONE);
                }
            }
        }

        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Every handled item returns true; anything else goes to the superclass.
        switch (id) {
            case R.id.miHelp:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.miFeedback:
                Intent intent = new Intent(this, FeedbackActivity2.class);
                startActivity(intent);
                return true;
            // Opened for a result so that request 116 in onActivityResult can redraw the lists in
            // the new unit.
            case R.id.miSetting:
                intent = new Intent(this, SettingsActivity3.class);
                startActivityForResult(intent, 116);
                return true;
            case R.id.miStats:
                // Past the deadline the stats screen is replaced by the expired snackbar with its
                // unlock action.
                if (ChinaDrivingUtils.isDeadlineReached(context)) {
                    showExpiredSnackbar();
                } else {
                    Intent intent1 = new Intent(this, StatActivity2.class);
                    startActivity(intent1);
                }
                return true;
            case R.id.miDownload:
                startActivity(new Intent(this, AllAppsActivity.class));
                return true;
            case R.id.miImport:
                startActivity(new Intent(this, ImportActivity.class));
                return true;
            case R.id.miGroup:
                startActivity(new Intent(this, GroupActivity.class));
                return true;
            // Expands the search box and requests focus so the keyboard appears at once.
            case R.id.miSearch:
                if (searchView != null) {
                    Log.d(TAG, "SearchView pop soft keyboard: 1");
                    searchView.setIconifiedByDefault(true);
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                }
                return true;
            // The Up button finishes this activity, the same effect as onSupportNavigateUp.
            case android.R.id.home:
                Log.d(TAG, "RLA:home pressed---");
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Set to -100 on pause; onResume and onActivityResult set it back to 10.
        MyApplication.activityState = -100;
        Log.d(TAG, "RLA onPause---");
        super.onPause();
    }

    /**
     * Each change re-filters all tabs, so the lists follow the query as it is typed.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        queryText = newText;
        applySearchFilter();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        queryText = query;
        applySearchFilter();
        return true;
    }

    /**
     * Request 12 is handled per permission, and request 11 is the single storage request from
     * checkStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted; nothing opens and the activity
        // stays without a database.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case 12:
                // Each entry is matched by name, so the order of permissions in the request does
                // not matter.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.showToast(context, R.string.location_permission_denied_hint, Toast.LENGTH_LONG);
                        }
                    } else if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // A storage denial closes the screen, because the route list cannot work
                        // without the database.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            initDatabase();
                        } else {
                            ToastUtil.showToast(context, R.string.storage_permission_denied_hint, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                }
                break;
            case 11:
                // Only index 0 is read, matching the one permission asked for under code 11.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDatabase();
                } else {
                    ToastUtil.showToast(context, R.string.storage_permission_denied_hint, Toast.LENGTH_LONG);
                    finish();
                }
        }
    }

    /**
     * Prefs are read again because the settings screen (request 116) may have changed unit, yards
     * or tab flags. Changed tab flags (a group created, say) build the screen again.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "RLA onResume-----");
        MyApplication.activityState = 10;
        // preferences was set in onCreate, which always runs before onResume.
        distanceUnit = preferences.getString("pref_distance_unit", "1");
        yardsAndMiles = preferences.getBoolean("pref_yards_and_miles", false);
        // Comparing against the values read in onCreate detects a change made in settings;
        // isFinishing keeps a screen that is already closing from starting itself again.
        if (!isFinishing() && (globalTracksAllowed != preferences.getBoolean("pref_global_tracks_allowed", true)
                || groupTracksAllowed != preferences.getBoolean("pref_group_tracks_allowed", false))) {
            // Finishing and then starting the same intent recreates the activity, so tabCount and
            // the pager are built again from the new flags.
            finish();
            startActivity(getIntent());
        }
        // The static copies must follow the fresh values, since other screens read them.
        MyApplication.distanceUnit = distanceUnit;
        MyApplication.yardsAndMiles = yardsAndMiles;

        // Logged on every resume, including the one that follows a restart for changed flags.
        logEvent("resume_route_list");
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


}

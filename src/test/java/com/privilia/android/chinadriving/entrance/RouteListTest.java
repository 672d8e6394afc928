/*
 * Exercises RouteListActivity under Robolectric against a local RouteDatabase and a
 * ReplacementServer that is started fresh for every test. Each test seeds tables, preferences or
 * uploads first, then builds the activity, and pages the ViewPager to make its fragments exist.
 * Work that lists post from worker threads is collected by idling the main looper, either once or
 * in the polling loop of waitFor. Intents are read back from the shadow activity in the order they
 * were started. Some tests return results to the activity to drive the rebuilds the screen does
 * after settings or group changes.
 */
package com.privilia.android.chinadriving.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps.TextureMapView;
import com.google.android.material.tabs.TabLayout;
import com.privilia.android.chinadriving.AllAppsActivity;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.FeedbackActivity2;
import com.privilia.android.chinadriving.HelpActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.SettingsActivity3;
import com.privilia.android.chinadriving.StatActivity2;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.ReviewBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.group.CreateGroupFragment;
import com.privilia.android.chinadriving.group.GroupActivity;
import com.privilia.android.chinadriving.io.ImportActivity;
import com.privilia.android.chinadriving.main.MainActivity5;
import com.privilia.android.chinadriving.pay.MyPayjsActivity;
import com.privilia.android.chinadriving.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import replacement.server.ReplacementServer;

/** RouteListActivity: its tabs, the app-wide menu, search over the tabs and the distance format. */
@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    /**
     * Group id used for the seeded groups and their shared routes; the second group in the search
     * test takes SGID + 1.
     */
    private static final long SGID = 7_000_001L;
    private Application app;
    private RouteDatabase db;

    @Before
    public void setUp() {
        // Started before anything else, so that it is already running when the activity or
        // RouteUploader runs in a test.
        ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both flags on give the screen three tabs, with the group tab at position 1, which every
        // test here expects unless it turns the flag off itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_group_tracks_allowed", true)
                .putBoolean("pref_global_tracks_allowed", true).commit();
        db = new RouteDatabase(app);
        db.open();
        // Rows are cleared so that counts such as two group routes or one search hit are not
        // raised by data left by another test.
        for (String table : new String[] {"tRoute", "tGroup", "tInAppShareRoute", "tGroupRouteRelation"}) {
            db.execSql("DELETE FROM " + table);
        }
    }

    @After
    public void tearDown() {
        db.close();
    }

    private RouteListActivity open() {
        // setup() takes the activity through create, start and resume; the idle then runs the
        // loading it posted, so the lists have content when it is returned.
        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends Fragment> T page(RouteListActivity activity, int position, Class<T> type) {
        // The ViewPager only creates a page's fragment once it is current or next to it, so the
        // page is selected and the looper idled before the search.
        activity.viewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The search is by type across all fragments, not by position, so the first fragment of
        // that class is returned; if none exists the test fails with an AssertionError.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String started(RouteListActivity activity, int item) {
        // Returns null when the click starts nothing, which is how the locked statistics item is
        // detected.
        shadowOf(activity).clickMenuItem(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void tabsAndTheAppWideMenuFromMainActivity5() throws Exception {
        MainActivity5 main = Robolectric.buildActivity(MainActivity5.class).setup().get();
        // The screen is reached from MainActivity5's menu, and the same intent is then used to
        // build it, so any extras MainActivity5 adds take part.
        shadowOf(main).clickMenuItem(R.id.miRouteList);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), list.getComponent().getClassName());
        ActivityController<RouteListActivity> first = Robolectric.buildActivity(RouteListActivity.class, list).setup();
        RouteListActivity activity = first.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals("ALL ROUTES", activity.viewPager.getAdapter().getPageTitle(2).toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // A selected tab is plain white, and an unselected one is white with alpha 0xB3.
        assertEquals(Color.WHITE, tabs.getTabTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertEquals(0xB3FFFFFF, tabs.getTabTextColors().getDefaultColor());
        page(activity, 1, GroupRouteFragment.class);
        page(activity, 2, RouteListFragment.class);
        // The dialog is checked only after the All Routes page has been shown, since it is the
        // last step before this assertion.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the privacy note

        assertEquals(HelpActivity.class.getName(), started(activity, R.id.miHelp));
        assertEquals(FeedbackActivity2.class.getName(), started(activity, R.id.miFeedback));
        assertEquals(AllAppsActivity.class.getName(), started(activity, R.id.miDownload));
        assertEquals(ImportActivity.class.getName(), started(activity, R.id.miImport));
        assertEquals(GroupActivity.class.getName(), started(activity, R.id.miGroup));
        assertEquals(StatActivity2.class.getName(), started(activity, R.id.miStats));
        shadowOf(activity).clickMenuItem(R.id.miSetting);
        // Settings is started for a result, and that record is kept so the result can be handed
        // back later to trigger the rebuild.
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity3.class.getName(), settings.intent.getComponent().getClassName());
        // Clears this start from the plain queue as well, so that later reads of the next started
        // activity see only what comes after.
        shadowOf(activity).getNextStartedActivity();

        // past the trial the statistics are locked; the snack bar's unlock leads to the payment
        long installed = ChinaDrivingUtils.getLongPref(app, "APP_INSTALL_TIME", 0L);
        // 61 × 86,400,000 ms puts the install time 61 days in the past.
        ChinaDrivingUtils.saveLongPref(app, "APP_INSTALL_TIME", System.currentTimeMillis() - 61 * 86_400_000L);
        try {
            // Once locked, the statistics item starts no activity and shows a snack bar instead.
            assertNull(started(activity, R.id.miStats));
            // The idle lets the snack bar be laid out before its action is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            assertEquals(MyPayjsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The original install time is put back in finally, so a failed assertion does not
            // leave the app locked for the rest of the test.
            ChinaDrivingUtils.saveLongPref(app, "APP_INSTALL_TIME", installed);
        }

        // the group tab turned off in the settings: the screen is built again without it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_group_tracks_allowed", false).commit();
        // An OK result from settings followed by a resume is what makes the screen finish and
        // start a new copy of itself with the new tab set.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        first.pause().resume();
        assertTrue(activity.isFinishing());
        ActivityController<RouteListActivity> screen = Robolectric.buildActivity(RouteListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        RouteListActivity again = screen.get();
        // Without the group tab only two pages remain, so All Routes moves from index 2 to index
        // 1.
        assertEquals(2, again.viewPager.getAdapter().getCount());
        assertEquals("ALL ROUTES", again.viewPager.getAdapter().getPageTitle(1).toString());

        // a group created from the menu: back on the list, the screen is built again with its tab
        shadowOf(again).clickMenuItem(R.id.miGroup);
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        View create = groups.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CreateGroupFragment).findFirst().get().getView();
        ((TextView) create.findViewById(R.id.etGroupName)).setText("Hikers");
        ((TextView) create.findViewById(R.id.etGroupNo)).setText("8" + System.nanoTime());
        ((TextView) create.findViewById(R.id.etMyName)).setText("Ann");
        create.findViewById(R.id.btnConfirm).performClick();
        // Creating the group turns the group flag back on in the background; the boolean is mapped
        // to 1 or 0 so that waitFor can poll it.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("pref_group_tracks_allowed", false) ? 1 : 0, 1);
        // The resume on returning to the list notices the new group and rebuilds the screen, this
        // time with three tabs and the group tab at 1.
        screen.pause().resume();
        assertTrue(again.isFinishing());
        RouteListActivity withGroup = Robolectric.buildActivity(RouteListActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        assertEquals(3, withGroup.viewPager.getAdapter().getCount());
        assertEquals("GROUP ROUTES", withGroup.viewPager.getAdapter().getPageTitle(1).toString());
    }

    /**
     * Stores a route as shared in the local database; sgid 0 is used here for the routes shared
     * with everyone. The srid is reused as the share time, so a larger srid is a newer share, and
     * 9000002 is listed before 9000001.
     */
    private void sharedRoute(long sgid, long srid, String name) {
        SharedRouteBean route = new SharedRouteBean();
        route.setSgid(sgid);
        route.setSrid(srid);
        route.setRouteName(name);
        route.setRouteType(1106);
        route.setShareTime(srid);
        route.setPoints("[{\"lat\":31.2,\"lng\":121.4},{\"lat\":31.3,\"lng\":121.5}]");
        db.saveGroupRouteInfo(route);
    }

    /** The lists filter on a worker thread and answer on the main looper. */
    private static void waitFor(Supplier<Integer> rows, int count) throws InterruptedException {
        // Up to 1500 polls of 10 ms each, about 15 seconds. Each poll idles the main looper so
        // results posted from the filter thread are delivered.
        for (int i = 0; i < 1500 && rows.get() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final assertion reports the last value seen when the count never arrives.
        assertEquals(count, (int) rows.get());
    }

    @Test
    public void searchFiltersEveryTabAndTheFoundRouteIsOpenedAndFollowed() throws Exception {
        for (String name : new String[] {"Lake loop", "Hill climb"}) {
            long lid = db.saveRouteStart(name);
            // Start and end times are offset by the row id, so the two routes get different times.
            db.updateRouteInfo(lid, name, null, 1104, 1_000_000L + lid, 2_000_000L + lid, 0, 100f, 5f, 3f); // no description
        }
        db.saveGroup(new GroupBean("Hikers", "123456", "4321", "Ann", ChinaDrivingUtils.getAppChannel(app), 0L, SGID, 0));
        db.saveGroup(new GroupBean("Riders", "123457", "4321", "Ann", ChinaDrivingUtils.getAppChannel(app), 0L, SGID + 1, 0));
        // makeTime set to the group id makes Riders (SGID + 1) the newest, so it is listed first,
        // and spinner index 1 selects Hikers with its two routes.
        db.execSql("UPDATE tGroup SET makeTime = sgid"); // Riders, the newest, is shown first
        // The stored type matches the 1106 that sharedRoute gives each route, so only routes of
        // that type are shown when the type tab is used.
        ChinaDrivingUtils.saveIntPref(app, "PREFS_TYPE_OF_SELECTED_ROUTE", 1106);
        RouteListActivity activity = open();
        GroupRouteFragment group = page(activity, 1, GroupRouteFragment.class);
        RouteListFragment all = page(activity, 2, RouteListFragment.class);
        ListView groupList = group.getView().findViewById(R.id.lvGroupRoutes);
        ListView allList = all.getView().findViewById(R.id.lvAllRoutes);
        // the shared routes come after the lists were first shown
        sharedRoute(SGID, 9_000_001L, "Lake group");
        sharedRoute(SGID, 9_000_002L, "Hill group");
        sharedRoute(0L, 9_000_003L, "Lake everyone");
        sharedRoute(0L, 9_000_004L, "Hill everyone");
        sharedRoute(0L, 9_000_005L, "Coast drive");
        // Coast drive is moved to another type, so the type tab shows 2 routes for everyone rather
        // than 3.
        db.execSql("UPDATE tInAppShareRoute SET routeType = 1105 WHERE srid = 9000005");
        // The page is selected again so that the group fragment's view is current when the spinner
        // changes.
        android.widget.Spinner groups = page(activity, 1, GroupRouteFragment.class).getView().findViewById(R.id.spGroup);
        groups.setSelection(1);
        waitFor(() -> groupList.getAdapter().getCount(), 2);
        all.typeRoutesTab.performClick(); // the stored type: cycling
        assertEquals("Cycling", all.typeRoutesTab.getText().toString());
        waitFor(() -> allList.getAdapter().getCount(), 2);

        android.view.MenuItem search = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.miSearch);
        search.expandActionView();
        // "hill " leaves out the route "Hill" that RouteShareTest shares with everyone on the server
        ((SearchView) search.getActionView()).setQuery("hill ", false);
        // Each tab applies the query on its own, so each is awaited: one own route, one group
        // route and one route shared with everyone contain "hill ".
        waitFor(() -> activity.myRouteFragment.adapter.getCount(), 1);
        waitFor(() -> groupList.getAdapter().getCount(), 1);
        waitFor(() -> allList.getAdapter().getCount(), 1);
        assertEquals("Hill climb", MyApplication.myRoutes.get(0).getRouteName());
        // While a search is active, the row that chooses between type and all routes is hidden.
        assertEquals(View.GONE, all.routesChooseLayout.getVisibility());

        // a tap opens the route found, a long press offers to follow it
        allList.performItemClick(allList.getAdapter().getView(0, null, allList), 0, 0);
        IntentForResult photos = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoutePhotoActivity3.class.getName(), photos.intent.getComponent().getClassName());
        assertEquals("Hill everyone", MyApplication.currentSharedRoute.getRouteName());
        // Cancelling the photo screen returns to the list without any change, and the idle lets
        // the list settle before the next click.
        shadowOf(activity).receiveResult(photos.intent, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The row's overflow icon starts the same action chooser a long press offers, and it is
        // started for a result.
        allList.getAdapter().getView(0, null, allList).findViewById(R.id.ivOverflow).performClick();
        IntentForResult longPress = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("shareAndFollowAndDelete", longPress.intent.getStringExtra(
                "com.privilia.android.chinadriving.intentExtraName_action_type"));
        assertEquals("Hill everyone", longPress.intent.getStringExtra("com.privilia.android.chinadriving.intentExtraName_routeName"));
        // The chooser's result code 12 is answered by starting MainActivity4 to follow the route.
        shadowOf(activity).receiveResult(longPress.intent, 12, null);
        Intent follow = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity4.class.getName(), follow.getComponent().getClassName());
        MainActivity4 map = Robolectric.buildActivity(MainActivity4.class, follow).setup().get();
        com.amap.api.maps.AMap aMap = ((TextureMapView) map.findViewById(R.id.mapView)).getMap();
        assertEquals(1, aMap.getPolylines().size());
        // The map shows the route's two points from sharedRoute, and the second point has
        // longitude 121.5.
        assertEquals(121.5, aMap.getPolylines().get(0).getPoints().get(1).longitude, 1e-6);
    }

    @Test
    public void aGroupJoinedWhileTheGroupTabIsEmptyShowsEachOfItsRoutes() throws Exception {
        ActivityController<RouteListActivity> controller = Robolectric.buildActivity(RouteListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The group page is created while no group exists, so its list starts empty.
        GroupRouteFragment group = page(controller.get(), 1, GroupRouteFragment.class);
        // a group joined from the menu, with two routes; back on the list
        db.saveGroup(new GroupBean("Hikers", "123456", "4321", "Ann", ChinaDrivingUtils.getAppChannel(app), 0L, SGID, 0));
        sharedRoute(SGID, 9_000_001L, "Lake group");
        sharedRoute(SGID, 9_000_002L, "Hill group");
        // The flag set on returning to the list makes the resume reload the groups; without it the
        // page keeps its empty list.
        MyApplication.groupsChanged = true;
        controller.pause().resume();
        ListView list = group.getView().findViewById(R.id.lvGroupRoutes);
        waitFor(() -> list.getAdapter().getCount(), 2);
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.llRoute).getVisibility());
            // The newer share (srid 9000002, "Hill group") is listed first.
            assertEquals(i == 0 ? "Hill group" : "Lake group", ((TextView) row.findViewById(R.id.tvRouteName)).getText().toString());
        }
    }

    @Test
    public void allRoutesPullToRefreshShowsStarsAndReviews() throws Exception {
        java.util.List<android.os.Message> replies = new java.util.ArrayList<>();
        RouteUploader uploader = new RouteUploader(app);
        uploader.setHandler(new android.os.Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // A copy is kept because the looper recycles the message after handleMessage
                // returns.
                replies.add(android.os.Message.obtain(msg));
            }
        });
        SharedRouteBean route = new SharedRouteBean();
        route.setAid(ChinaDrivingUtils.getAppChannel(app));
        route.setMyName("Ann");
        route.setRouteName("Ridge " + System.nanoTime());
        route.setRouteDesc("");
        route.setRouteType(1101);
        route.setCountry("");
        route.setBeginTime(1600000000000L);
        route.setPoints("[{\"lat\":31.2,\"lng\":121.4},{\"lat\":31.3,\"lng\":121.5}]");
        uploader.uploadRouteToShare(route);
        waitFor(replies::size, 1);
        // The reply to an upload carries the new shared route id as its message text.
        long srid = Long.parseLong(((ResponseBean) replies.get(0).obj).getMessage());
        // Group 0 shares the uploaded route with everyone, so it appears under All Routes.
        uploader.shareRouteToGroup(srid, 0L);
        waitFor(replies::size, 2);
        uploader.uploadGroupRouteStar(srid, "1", "C3"); // no reply: made well before the refresh
        RouteListActivity activity = open();
        RouteListFragment all = page(activity, 2, RouteListFragment.class);
        ListView list = all.getView().findViewById(R.id.lvAllRoutes);
        // Returns the row index of the uploaded route, or -1 while it is not listed; the position
        // can change after a refresh.
        Supplier<Integer> row = () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof SharedRouteBean && ((SharedRouteBean) item).getSrid() == srid) return i;
            }
            return -1;
        };
        // The route must be listed before the review is posted, so that the refresh is what brings
        // in the counts.
        waitFor(() -> row.get() >= 0 ? 1 : 0, 1);

        // starred and reviewed by another member, the counts show after a pull to refresh
        uploader.uploadGroupRouteReview(new ReviewBean(srid, "C3", "Cy", "Steep", System.currentTimeMillis()));
        waitFor(replies::size, 3);
        // The listener is reached by reflection because setting the layout to refreshing does not
        // call it; calling it has the same effect as a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(all.getView().findViewById(R.id.srAllRoutes))).onRefresh();
        // The review count is awaited on the item itself, since the counts arrive from the refresh
        // thread.
        waitFor(() -> ((SharedRouteBean) list.getAdapter().getItem(row.get())).getReviews(), 1);
        View counted = list.getAdapter().getView(row.get(), null, list);
        assertEquals("1", ((TextView) counted.findViewById(R.id.tvStars)).getText().toString());
        assertEquals("1", ((TextView) counted.findViewById(R.id.tvReviews)).getText().toString());
    }

    @Test
    public void distanceIsFormattedInTheChosenUnit() {
        long lid = db.saveRouteStart("Lake loop");
        db.updateRouteInfo(lid, "Lake loop", "", 1104, 1_000_000L, 2_000_000L, 0, 5000f, 5f, 3f);
        ActivityController<RouteListActivity> controller = Robolectric.buildActivity(RouteListActivity.class).setup();
        RouteListActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Under 10 km the distance shows two decimals (2340 becomes 2.34km), and above it one
        // (12345 becomes 12.3km).
        assertEquals("850m", activity.formatDistance(850));
        assertEquals("2.34km", activity.formatDistance(2340));
        assertEquals("12.3km", activity.formatDistance(12345));
        // back from the settings with miles chosen, the list's rows show miles
        shadowOf(activity).clickMenuItem(R.id.miSetting);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The preferences are changed while the screen is stopped, and the result arrives between
        // restart and resume, the same order as a real return from settings.
        controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_distance_unit", "2")
                .putBoolean("pref_yards_and_miles", true).commit();
        controller.restart();
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView row = activity.myRouteFragment.getListView().getChildAt(0).findViewById(R.id.tvDistanceInfo);
        // The seeded route of 5000 m is 5000 / 1609.344 = 3.107 miles, shown as 3.11mi.
        assertEquals("3.11mi", row.getText().toString());
        // With miles chosen, short distances show in yards: 1000 / 0.9144 = 1093.6, shown as
        // 1094yds.
        assertEquals("1094yds", activity.formatDistance(1000));
        assertEquals("3.11mi", activity.formatDistance(5000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_distance_unit", "3").commit();
        // A newly opened screen reads unit "3" as nautical miles: 5000 / 1852 = 2.6998, shown as
        // 2.70nm.
        assertEquals("2.70nm", open().formatDistance(5000));
    }
}

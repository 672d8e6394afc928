/*
 * Shows the routes shared within one of the user's groups as a list read from the local route
 * database and topped up from the server. The group is chosen in a spinner. Choosing a group first
 * draws the cached routes, then either downloads star and review counts (when some routes are
 * cached) or goes straight to downloading routes newer than the last cached share time. Server
 * replies arrive as messages to a weakly held handler and end in a redraw from the database. A tap
 * opens the photo screen and a long press opens an action menu, both passing the chosen route
 * through static MyApplication fields; the menu's result then deletes, shares or follows that
 * route. The parent FragmentTrackList supplies the activity and database, so onCreateView must run
 * before onViewCreated, which loads the groups.
 */
package com.privilia.android.chinadriving.main;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.bean.StarsReviewsBean;
import com.privilia.android.chinadriving.pay.MyPayjsActivity;
import com.privilia.android.chinadriving.record.MainActivity4;
import com.privilia.android.chinadriving.record.RouteStorageMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays all the shared group routes.
 * Reviews and photo gallery allowed.
 */
public class GroupRoutesFragment extends Fragment implements MainActivity5.OnTrackSelectedListener {
    protected int lastPosition;
    /**
     * Group list in the same order as the spinner's names, so a spinner position indexes straight
     * into it; refilled by loadGroups.
     */
    private ArrayList<GroupBean> groups;
    private FragmentTrackList trackListFragment;
    private SwipeRefreshLayout refreshLayout;
    private MainActivity5 mainActivity;
    private LinearLayout groupChooserLayout;
    private Spinner groupSpinner;
    private ListView routeListView;
    private TextView hintText;

    private InputMethodManager inputMethodManager;
    protected SharedRouteAdapter routeAdapter = null;
    /**
     * Routes last read from the database for the selected group; null until a group is shown with
     * an open database, and used by onItemSelected to choose a reviews-first or routes-only
     * download.
     */
    private List<SharedRouteBean> sharedRoutes;
    /**
     * Srids the database reports as starred; passed to the adapter and used to set
     * MyApplication.currentRouteStarred on a tap.
     */
    private List<Long> reviewedSrids;
    /**
     * Same object as mainActivity.trackDb, assigned in onViewCreated; while it is still null,
     * onResume skips reloading groups.
     */
    private RouteDatabase routeDb = null;
    /**
     * Both intents are built once in onCreateView and reused; the photo intent carries no extras,
     * and the long-press intent's extras are overwritten on each use.
     */
    private Intent routePhotoIntent;
    private Intent longPressIntent;
    /**
     * Route chosen by the last tap or long press; onActivityResult acts on it, so it must be set
     * before request 104 returns.
     */
    private SharedRouteBean selectedRoute;
    /**
     * Row index of the last tap, or -1 after onCreateView and after any scroll; showGroupRoutes
     * uses it to restore the list position.
     */
    private int selectedPosition;

    private String userId;
    /**
     * Server id of the group picked in the spinner; 0 until one is picked, and showGroupRoutes
     * draws nothing for 0.
     */
    private long selectedGroupId;

    // Listener: open the route action menu for the tapped route
    private final View.OnClickListener routeItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Expects the clicked view to be an ImageView whose tag is the Integer row position;
            // any other view or tag throws a ClassCastException.
            final int position = (Integer) ((ImageView) v).getTag();
            selectedPosition = position;

            final List<SharedRouteBean> list = routeAdapter.getRoutes();
            selectedRoute = list.get(selectedPosition);
            MyApplication.currentSharedRoute = selectedRoute;
            // Points are read from the database and stored on the route before the menu opens, so
            // a later follow or share has them.
            final String points = routeDb.getShareRoutePoints(selectedRoute.getSrid());
            selectedRoute.setPoints(points);
            // This path always sends shareAndDelete; showFollow is only written to the log.
            final boolean showFollow = points.length() > 0;
            Log.d("ChinaDriving", "points:" + points.length() + ", show Follow menu:" + showFollow);
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type", "shareAndDelete");
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedRoute.getRouteName());
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_shareTime", selectedRoute.getShareTime());
            longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", false);
            // The result returns to onActivityResult under request code 104, the same code a long
            // press uses.
            startActivityForResult(longPressIntent, 104);
        }
    };

    /**
     * Pull-to-refresh entry that shows the spinner and asks for new routes. Message 73 is a
     * timeout that only stops the spinner; when offline, downloadRoutes sends nothing, so only
     * this timeout ends the refresh.
     */
    private void refreshRoutes() {
        refreshLayout.setRefreshing(true);
        downloadRoutes(selectedGroupId);

        // Do not wait more than 4 seconds and stop refresh if nothing responded.
        handler.sendEmptyMessageDelayed(73, 4000);
    }

    /**
     * A plain tap passes the route, and whether its srid is in reviewedSrids, to the photo screen
     * through MyApplication statics. When request 117 returns, onActivityResult redraws the list
     * from the database.
     */
    private void onRouteClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        selectedPosition = position;
        // Invoke RoutePhotoActivity3 to show photo
        final List<SharedRouteBean> list = routeAdapter.getRoutes();
        selectedRoute = list.get(selectedPosition);
        MyApplication.currentSharedRoute = selectedRoute;
        MyApplication.currentRouteStarred = reviewedSrids.contains(selectedRoute.getSrid());
        startActivityForResult(routePhotoIntent, 117);
    }

    /**
     * A long press offers follow only when the database holds a non-empty points string for the
     * route, choosing shareAndFollowAndDelete over shareAndDelete. Returning true consumes the
     * event, so the item click does not also fire.
     */
    private boolean onRouteLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        //return false if you don't want the OnClick() to be called
        selectedPosition = position;

        final List<SharedRouteBean> list = routeAdapter.getRoutes();
        selectedRoute = list.get(selectedPosition);
        MyApplication.currentSharedRoute = selectedRoute;
        final String points = routeDb.getShareRoutePoints(selectedRoute.getSrid());
        selectedRoute.setPoints(points);

        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type", points.length() > 0 ? "shareAndFollowAndDelete" : "shareAndDelete");
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedRoute.getRouteName());
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_shareTime", selectedRoute.getShareTime());
        longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", false);
        startActivityForResult(longPressIntent, 104);
        return true;
    }

    /**
     * Runs on the worker thread started by handleReviewsResponse. It writes stars, reviews and
     * shares for each srid in one transaction, turning each value into a string quoted by
     * sqlEscapeString; a srid with no matching row simply changes nothing. Only after a non-empty
     * list is written does it post 68, so the redraw in showGroupRoutes runs on the handler's
     * thread, not on this worker.
     */
    private void saveReviews(final ResponseBean resp) {
        if (resp.getRecordsNumber() > 0) {
            List<StarsReviewsBean> reviewList;
            try {
                reviewList = JSON.parseArray(resp.getMessage(), StarsReviewsBean.class);
            } catch (JSONException e) {
                Log.e("ChinaDriving", "JSONException", e);
                mainActivity.showTextSnackbar("Error of parsing response of reviews.");
                return;
            }
            if (reviewList.size() > 0) {
                if (null != routeDb && routeDb.isOpen()) {
                    routeDb.beginTransaction();
                    for (StarsReviewsBean r : reviewList) {
                        routeDb.execSql("update tInAppShareRoute set stars=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.getStars()))
                                + ",reviews=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.getReviews()))
                                + ",shares=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.getShares()))
                                + " where srid=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.getSrid())));
                    }
                    routeDb.commitTransaction();
                    routeDb.endTransaction();
                    handler.sendEmptyMessage(68);
                }
            }
        }
    }
    /**
     * Factory that stores its two strings in the argument bundle under param1 and param2.
     */
    public static GroupRoutesFragment newInstance(String param1, String param2) {
        GroupRoutesFragment fragment = new GroupRoutesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Holds the fragment only weakly, so a queued message such as the four-second timeout does not
     * keep a destroyed fragment in memory. Once the fragment is collected, incoming messages are
     * logged and dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<GroupRoutesFragment> fragmentWeakReference;

        public WeakHandler(final GroupRoutesFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            final GroupRoutesFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            } else {
                Log.e("ChinaDriving", "GRLF: WeakReference is GCed====");
            }
        }

    }

    /**
     * downloadRoutes and downloadReviews install this handler on the shared routeUploader before
     * each request, so replies for this fragment reach dispatchMessage.
     */
    private final Handler handler = new WeakHandler(this);

    /**
     * Handles message 78, whose obj is a ResponseBean. With error code 0 and some records, the
     * JSON message is parsed into SharedRouteBean objects, each is saved to the database, and the
     * list is redrawn from the database. A reply with zero records leaves the list as it is, a
     * parse error shows a snackbar and stops, and any other error code shows the server message.
     */
    private void handleRouteList(final Message msg) {
        if (null != refreshLayout) {
            Log.d("ChinaDriving", "GRLY:  set refreshing false---6");
            refreshLayout.setRefreshing(false);
        }

        final ResponseBean resp = (ResponseBean) msg.obj;
        if (resp.getErrorCode() == 0) {
            if (resp.getRecordsNumber() > 0) {
                //New routes are downloaded to local database for future use.
                final List<SharedRouteBean> list;
                try {
                    list = JSON.parseArray(resp.getMessage(), SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                    mainActivity.showTextSnackbar("Error of parsing response of routes.");
                    return;
                }
                if (list.size() > 0) {
                    if ((routeDb != null) && routeDb.isOpen()) {
                        //Save shared routes from group to local db
                        for (final SharedRouteBean srb : list) {
                            // routeDb and mainActivity.trackDb are the same object, so the open
                            // check above covers this write.
                            mainActivity.trackDb.saveGroupRouteInfo(srb);
                        }
                    }
                }
                // The redraw runs even when the parsed list is empty or the database is closed,
                // and always reads back from the database.
                showGroupRoutes(selectedGroupId);
            }
        } else {
            Log.e("ChinaDriving", "Download Error:" + resp.getMessage());
            mainActivity.showTextSnackbar(resp.getMessage());
        }
    }

    /**
     * Handles message 79. On success the parsing and database writes move to a new thread so the
     * handler's thread is not blocked; the redraw follows later through message 68.
     */
    private void handleReviewsResponse(final Message msg) {
        if (null != refreshLayout) {
            Log.d("ChinaDriving", "GRLF: set refreshing false---5");
            refreshLayout.setRefreshing(false);
        }

        final ResponseBean resp = (ResponseBean) msg.obj;
        if (resp.getErrorCode() == 0) {
            new Thread(() -> {
                saveReviews(resp);
            }).start();
        } else {
            Log.e("ChinaDriving", "Download Error:" + resp.getMessage());
            mainActivity.showTextSnackbar(resp.getMessage());
        }
    }

    private void stopRefreshing() {
        if (null != refreshLayout) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reads at most getRouteDisplayNumber routes for group sgid, plus the starred srids. The first
     * call creates and attaches the adapter. Later calls swap the data in, reapply any open search
     * filter and scroll near the last tapped row.
     */
    private void showGroupRoutes(long sgid) {
        Log.d("ChinaDriving", "Display groupRouteList.---");
        if (sgid == 0) {
            Log.d("ChinaDriving", "---NO group selected.");
        } else {
            if ((routeDb != null) && routeDb.isOpen()) {
                //Get all shared group routes
                sharedRoutes = routeDb.getGroupRoutes(ChinaDrivingUtils.getRouteDisplayNumber(mainActivity), sgid);

                //Get star-reviewed routes
                reviewedSrids = routeDb.getStarredSrids();
                Log.d("ChinaDriving", "---StarReview number:" + reviewedSrids.size());

                if (null == routeAdapter) {
                    routeAdapter = new SharedRouteAdapter(mainActivity,
                            sharedRoutes,
                            reviewedSrids,
                            1,
                            routeItemClickListener,
                            this);
                    routeListView.setAdapter(routeAdapter);
                } else {
                    routeAdapter.setRoutes(sharedRoutes, reviewedSrids);
                    routeAdapter.notifyDataSetChanged();
                    // If search box is open, refresh it
                    if (mainActivity.isSearchOpen()) {
                        trackListFragment.applySearchFilter();
                    }

                    // Set the previous selected item as selection.
                    if (selectedPosition < 1 || selectedPosition >= sharedRoutes.size()) {
                        routeListView.setSelection(0);
                    } else {
                        routeListView.setSelection(selectedPosition - 1);
                    }
                }

                Log.d("ChinaDriving", "Finished to display shared group routes.---");
            } else {
                Log.d("ChinaDriving", "---null == myDB || !myDB.isOpen() = ");
            }
        }
    }

    /**
     * Asks only for routes newer than the last share time stored for the group, so each download
     * is incremental. With no network nothing is sent and no reply message follows.
     */
    private void downloadRoutes(final long sgid) {
        if (ChinaDrivingUtils.isNetworkConnected(mainActivity)) {
            mainActivity.routeUploader.setHandler(handler);
            //Get the timestamp of the last shared route;
            final long lastShareTime = mainActivity.trackDb.getLastShareTime(sgid);
            mainActivity.routeUploader.getSharedGroupRoutes(sgid, lastShareTime);
        }
    }

    /**
     * Requests star and review counts for the group; the reply arrives as 79, which then also
     * starts downloadRoutes.
     */
    private void downloadReviews(final long sgid) {
        if (ChinaDrivingUtils.isNetworkConnected(mainActivity)) {
            mainActivity.routeUploader.setHandler(handler);
            mainActivity.routeUploader.getStarsReviews(sgid);
        }
    }

    /**
     * Rebuilds the spinner from the database's groups for userId, which holds the app channel
     * value. With groups, the saved spinner position is restored, falling back to 0 when out of
     * range (for example 3 saved with two groups); the spinner's selection listener then shows and
     * downloads that group. With no groups, the chooser is hidden, the list gets an empty adapter
     * and the hint is shown.
     */
    private void loadGroups() {
        groups = routeDb.getGroups(userId, false);
        ArrayList<String> groupNames = new ArrayList<>();
        for (GroupBean g : groups) {
            groupNames.add(g.getGroupName());
        }
        ArrayAdapter<String> spAdapter =
                new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, groupNames);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        groupSpinner.setAdapter(spAdapter);
        if (groupNames.size() > 0) {
            groupChooserLayout.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            int lastSelectedGroupPosition = ChinaDrivingUtils.getIntPref(mainActivity, "pref_last_selected_group_position", 0);
            if (lastSelectedGroupPosition < 0 || lastSelectedGroupPosition >= groupNames.size()) {
                groupSpinner.setSelection(0);
            } else {
                groupSpinner.setSelection(lastSelectedGroupPosition);
            }
        } else {
            //If no groups saved locally then reset the share route list view
            groupChooserLayout.setVisibility(View.GONE);

            // Reset adapter
            routeAdapter = new SharedRouteAdapter(mainActivity, new ArrayList<>(), new ArrayList<>(),
                    1, routeItemClickListener, this);
            routeListView.setAdapter(routeAdapter);

            hintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 199 and 198 stop the refresh and show an error snackbar, 73 only stops it, 78 and 79 pass
     * their ResponseBean on, and 68 redraws from the database.
     */
    private void dispatchMessage(final Message msg) {
        switch (msg.what) {
            case 199:
                stopRefreshing();
                mainActivity.showSnackbar(R.string.network_error);
                break;
            case 198:
                stopRefreshing();
                mainActivity.showSnackbar(R.string.error_parsing_response);
                break;
            case 78:
                stopRefreshing();
                handleRouteList(msg);
                break;
            case 73:
                stopRefreshing();
                break;
            case 68:
                showGroupRoutes(selectedGroupId);
                break;
            //All REVIEWS have been downloaded, then start to download ROUTES.
            case 79:
                // downloadRoutes starts right away, while the reviews are still being written on
                // their worker thread.
                handleReviewsResponse(msg);
                // falls through
            case 76:
                downloadRoutes(selectedGroupId);
                break;
            default:
                Log.v("ChinaDriving", "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Called when a route's check state changes. If the deadline check passes and the current time
     * is past a fixed cutoff, the payment screen opens and nothing is saved. Otherwise the flag is
     * written, and a snackbar shows only when a row changed and the route was checked.
     */
    @Override
    public void onRouteChecked(final long srid, final boolean selected) {
        if ((ChinaDrivingUtils.isDeadlineReached(mainActivity))
                && (System.currentTimeMillis() > ChinaDrivingUtils.getDateMillis(2021, 5, 1))) {
            final Intent i = new Intent(mainActivity, MyPayjsActivity.class);
            startActivity(i);
        } else {
            if (routeDb.setShareRouteSelected(srid, selected) > 0) {
                if (selected) {
                    mainActivity.showSnackbar(R.string.message_track_selected);
                }
            }
        }
    }

    /**
     * Request 104 is the action menu opened by a tap or long press, and it acts on selectedRoute.
     * Request 117 is the photo screen, after which the list is redrawn because stars may have
     * changed. Any other code is ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d("ChinaDriving", "GRLF:onActivityResult---");
        switch (requestCode) {
            case 104:
                Log.d("ChinaDriving", "GRLF:onActivityResult---longpressRoutelist");
                final String rName = selectedRoute.getRouteName();
                final long sgid = selectedRoute.getSgid();
                final long srid = selectedRoute.getSrid();
                switch (resultCode) {
                    case 3://delete
                        // Only marks the route deleted; on failure the break skips the redraw.
                        if (routeDb.markGroupRouteDeleted(sgid, srid) > 0) {
                            mainActivity.showTextSnackbar(getString(R.string.routeDeleted) + rName);
                            Log.d("ChinaDriving", "route name:" + rName + "," + srid + " is deleted!");
                        } else {
                            mainActivity.showTextSnackbar(getString(R.string.routeNotDeleted) + rName);
                            Log.d("ChinaDriving", "route name:" + rName + "," + srid + " is NOT deleted!");
                            break;
                        }
                        showGroupRoutes(selectedGroupId);
                        break;
                    case 5://share
                        final Intent intentShare = new Intent(mainActivity, RouteShareActivity.class);
                        intentShare.putExtra("com.privilia.android.chinadriving.routeSrid", srid);
                        startActivity(intentShare);
                        break;
                    case 12://follow
                        // Follow uses the route already held in MyApplication.currentSharedRoute,
                        // whose points were loaded when the menu opened.
                        MyApplication.recordMode = RouteStorageMode.SHARED;
                        startActivity(new Intent(mainActivity, MainActivity4.class));
                        break;
                }
                break;
            case 117:
                showGroupRoutes(selectedGroupId);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "GRLF:onCreate()---");
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.d("ChinaDriving", "GRLF:onCreateView()---");
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_grouproutes,
                container, false);

        // The parent must be a FragmentTrackList; its activity field supplies mainActivity, which
        // every later step uses.
        trackListFragment = (FragmentTrackList) this.getParentFragment();
        this.mainActivity = trackListFragment.activity;
        inputMethodManager = (InputMethodManager) this.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The app channel serves as the user id when loading groups.
        userId = ChinaDrivingUtils.getAppChannel(mainActivity);

        routePhotoIntent = new Intent(mainActivity, RoutePhotoActivity3.class);
        longPressIntent = new Intent(mainActivity, LongPressRouteListActivity.class);

        selectedPosition = -1;
        //Get view and setup other default action listeners.
        groupChooserLayout = v.findViewById(R.id.llChooseGroup);
        groupSpinner = v.findViewById(R.id.spGroup);
        refreshLayout = v.findViewById(R.id.srGroupRoutes);
        routeListView = v.findViewById(R.id.lvGroupRoutes);
        hintText = v.findViewById(R.id.tvGroupHint);

        // Selecting a group saves its position and draws the cached routes. It then downloads
        // reviews first when any routes are cached, otherwise routes only. get(pos) relies on
        // groups having the same order as the spinner's adapter.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
                Log.d("ChinaDriving", "spGroup selected: " + pos);
                ChinaDrivingUtils.saveIntPref(mainActivity, "pref_last_selected_group_position", pos);
                selectedGroupId = groups.get(pos).getSgid();

                //focus on shared routes in this group
                showGroupRoutes(selectedGroupId);
                //download reviews and routes
                if (sharedRoutes != null && sharedRoutes.size() > 0) {
                    downloadReviews(selectedGroupId);
                } else {
                    downloadRoutes(selectedGroupId);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> arg0) {
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(() -> refreshRoutes());

        routeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Pull-to-refresh works only when the first row is at the top and search is
                // closed, so scrolling inside the list or a filtered view does not start a
                // download.
                refreshLayout.setEnabled(mainActivity.isSearchOpen() ? false
                        : (firstVisibleItem == 0));
                // After scrolling start for new position
                GroupRoutesFragment.this.selectedPosition = -1;
            }

            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                // Hides the soft keyboard, such as one open for the search box, once the list
                // starts scrolling.
                if (inputMethodManager.isActive()) {
                    View focusedView = mainActivity.getCurrentFocus();
                    if (null != focusedView) {
                        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
        routeListView.setOnItemClickListener((adapterView, view, position, id) -> onRouteClick(adapterView, view, position, id));
        routeListView.setOnItemLongClickListener((adapterView, view, position, id) -> onRouteLongClick(adapterView, view, position, id));

        Log.d("ChinaDriving", "GRLF:onCreateView finished--");

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d("ChinaDriving", "GRLF:onPause---");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaDriving", "GRLF:onResume---:" + (routeDb != null) + "," + MyApplication.groupsChanged);
        // Reloads groups only after onViewCreated has set routeDb and another screen has flagged a
        // group change. The flag is then cleared so later resumes skip the reload.
        if (null != this.routeDb && MyApplication.groupsChanged) {
            Log.d("ChinaDriving", "GRLF:getGroupListAndSetSpinner---:");
            loadGroups();
            MyApplication.groupsChanged = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving", "GRLF:onStop---");
        // No more messages
        handler.removeMessages(78);
        handler.removeMessages(79);
        handler.removeMessages(199);
        handler.removeMessages(73);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);
        Log.d("ChinaDriving", "GRLF:onViewCreated---");
        // routeDb is taken only here, after onCreateView has set mainActivity; a missing or closed
        // database skips loading groups.
        routeDb = mainActivity.trackDb;
        if (null != routeDb && routeDb.isOpen()) {
            loadGroups();
        }

    }
}

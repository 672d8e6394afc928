/*
 * Shows the shared routes stored in the host activity's route database as a list with four filter
 * tabs (all, photo, country, type), and keeps that list current from the network. Work flows
 * through one Handler. onViewCreated posts 67, which polls until the database is open, then
 * displays routes and asks the activity's route repository for more. Pull-to-refresh asks for
 * stars and reviews first; their reply triggers a route request, and replies 78 and 68 re-query
 * the database through displayRoutes. Taps, long presses and row menu icons map a list position to
 * an entry of MyApplication.sharedRoutesCache, skipping an optional placeholder row at
 * specialItemPosition, then start screens whose results return in onActivityResult.
 */
package com.privilia.android.chinadriving.entrance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.bean.StarsReviewsBean;
import com.privilia.android.chinadriving.record.MainActivity4;
import com.privilia.android.chinadriving.record.RouteStorageMode;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.List;

/**
 * Must be hosted by a RouteListActivity: onAttach casts the host, and the code reads its database,
 * routeRepository, connectivityManager, searchExpanded and globalAdType fields directly.
 */
public class RouteListFragment extends Fragment implements  View.OnClickListener {

    public interface RouteCallback {
    }

    private RouteCallback mCallback;

    private InputMethodManager inputMethodManager;

    protected RouteListAdapter adapter = null;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private RouteDatabase routeDb;
    private RouteListActivity activity;
    private Intent photoIntent;
    private Intent longPressIntent;
    protected TextView allRoutesTab;
    protected TextView typeRoutesTab;
    protected TextView countryRoutesTab;
    /**
     * Adapter position of the placeholder row, or a negative value when there is none; copied from
     * the activity's globalAdType. List positions at or after it are one past their index in the
     * route cache.
     */
    protected int specialItemPosition = -1;
    protected LinearLayout routesChooseLayout;

    /**
     * Routes given to the adapter: the database result, possibly with one empty SharedRouteBean
     * appended as the placeholder row. displayRoutes assigns this same list object to
     * MyApplication.sharedRoutesCache, so the cache holds the placeholder too.
     */
    private List<SharedRouteBean> sharedRoutes;
    /**
     * Srids of starred routes, handed to the adapter and checked on a tap to set
     * MyApplication.currentRouteStarred.
     */
    private List<Long> followedRouteIds;

    /**
     * Cache index of the route last opened, used by displayRoutes to keep the list there after a
     * redraw; -1 means scroll to the top, and every scroll callback resets it to -1.
     */
    private int scrollPosition;

    private String[] routeTypeNames;
    /**
     * Counts taps on the type and country tabs; only the second and later taps open a picker
     * dialog, the first one just shows routes.
     */
    private int typeClickCount = 0;
    private int countryClickCount = 0;
    /**
     * Choices for the country picker; it starts with the single default entry and is replaced by
     * the database's province list once the database is ready and after each route download.
     */
    private String[] countryNames;
    private String selectedCountry;
    /**
     * Every network reply and internal step arrives here as a message number, so list and view
     * updates run on the thread that created the fragment.
     */
    private final Handler handler = new MainHandler(this);

    /**
     * Holds the fragment only weakly, so a queued or delayed message does not keep a discarded
     * fragment alive; messages that arrive after it is collected are logged and dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference fragmentRef;
        public MainHandler(RouteListFragment routeListFragment) {
            fragmentRef = new WeakReference(routeListFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            RouteListFragment currentFragment = (RouteListFragment)fragmentRef.get();
            if(currentFragment != null){
                currentFragment.handleRouteMessage(msg);
            }
            else{
                Log.e("ChinaDriving", "ARLF :  WeakReference is GCed====");
            }
        }
    }
    /**
     * Handles the menu icon in each row, whose tag holds the row's list position. It opens the
     * same long-press menu as onItemLongClick, but without logging an event.
     */
    private View.OnClickListener itemMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean showFollowMenu;
            int iPos = (Integer)((ImageView)v).getTag();
            if(iPos == specialItemPosition) return;
            scrollPosition = iPos;
            // Example: with the placeholder at 3, a tap on position 5 selects cache index 4, while
            // positions 0 to 2 map unchanged.
            if(specialItemPosition >= 0 && iPos >= specialItemPosition){
                scrollPosition = iPos - 1;
            }
            MyApplication.currentSharedRoute = MyApplication.sharedRoutesCache.get(scrollPosition);
            // The stored track points decide the menu: a non-empty string offers share, follow and
            // delete, an empty one only share and delete. The points are also attached to the
            // current route for the screens that follow.
            String sPoints = routeDb.getShareRoutePoints(MyApplication.currentSharedRoute.getSrid());
            MyApplication.currentSharedRoute.setPoints(sPoints);
            if(sPoints.length()>0) showFollowMenu = true;
            else showFollowMenu = false;
            Log.d("ChinaDriving", "points:" + sPoints.length()+", show Follow menu:"+showFollowMenu);
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action","action_longpress_routelist");
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type",
                    showFollowMenu ? "shareAndFollowAndDelete" : "shareAndDelete");
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName",MyApplication.currentSharedRoute.getRouteName());
            longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute",false);
            startActivityForResult(longPressIntent,104);
        }
    };

    /**
     * Selected route type code: 1101 is the first entry of routeTypeNames and each following entry
     * is one more. onCreateView restores it from preferences.
     */
    private int iTypeOfSelectedRoute = 1101;
    /**
     * View id of the tab shown as selected, or -1 before any; selectTab uses it to unselect the
     * previous tab.
     */
    private int iSelectedTabId = -1;
    /**
     * Tab position passed to getGlobalRoutes (all 0, photo 1, country 2, type 3), or -1 until a
     * tab is chosen.
     */
    private int iSelectedTabPosition = -1;
    private View rootView;
    /**
     * Number of routes the last query returned, not counting the placeholder row.
     */
    private int iSharedRouteNumber = 0;
    /**
     * Share time of the first route in the last query, 0 when there are none; fetchNewerRoutes
     * sends it with its request.
     */
    private long iNewestShareTime = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (RouteListActivity) getActivity();
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The placeholder position is read once here; initRouteList reads it again from the
        // activity.
        specialItemPosition = activity.globalAdType;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "ARLF : onCreate()---");
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // This array is read at index type code minus 1101, so entry i names type 1101 + i.
        routeTypeNames = getResources().getStringArray(R.array.route_type_arrays2);
        // Both intents are built once and reused; the long-press intent has its extras overwritten
        // on each use.
        photoIntent =  new Intent(activity, RoutePhotoActivity3.class);
        longPressIntent = new Intent(activity, LongPressRouteListActivity.class);
        scrollPosition = -1;
        iSelectedTabPosition = -1;
        iSelectedTabId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ChinaDriving", "ARLF :  onCreateView---");

        rootView = inflater.inflate(R.layout.fragment_allroutes_list, container, false);

        routesChooseLayout = (LinearLayout) rootView.findViewById(R.id.llRoutesChoose);
        allRoutesTab = (TextView) rootView.findViewById(R.id.tvAllRoutes);
        typeRoutesTab = (TextView) rootView.findViewById(R.id.tvTypeRoutes);
        countryRoutesTab = (TextView) rootView.findViewById(R.id.tvCountryRoutes);


        // Restores the last picked type from preferences, defaulting to the first type.
        iTypeOfSelectedRoute = ChinaDrivingUtils.getIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE",
                1101);
        // Stored values below 1101 fall back to the first type, so the index type - 1101 is never
        // negative.
        if (iTypeOfSelectedRoute >= 1101) {
            typeRoutesTab.setText(routeTypeNames[iTypeOfSelectedRoute - 1101]);
        }
        else{
            iTypeOfSelectedRoute = 1101;
            typeRoutesTab.setText(routeTypeNames[0]);
        }
        // The country filter starts at the fixed default country, and the picker offers only that
        // entry until message 67 loads provinces from the database.
        selectedCountry = "中国";
        countryNames = new String[1];
        countryNames[0]= "中国";
        countryRoutesTab.setText("中国");

        rootView.findViewById(R.id.tvAllRoutes).setOnClickListener(this);
        rootView.findViewById(R.id.tvTypeRoutes).setOnClickListener(this);
        rootView.findViewById(R.id.tvCountryRoutes).setOnClickListener(this);
        rootView.findViewById(R.id.tvPhotoRoutes).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srAllRoutes);
        listView = (ListView) rootView.findViewById(R.id.lvAllRoutes);
        // Cleared so that displayRoutes builds a new adapter for the newly inflated ListView
        // instead of updating one bound to an earlier view.
        adapter = null;

        Log.d("ChinaDriving", "ARLF : iSelectedTabPosition="+iSelectedTabPosition);
        // On the first view creation the All tab is selected. When the view is rebuilt for the
        // same fragment instance, the earlier tab is marked selected again in the new view.
        if(iSelectedTabPosition < 0){
            selectTab(R.id.tvAllRoutes);
            iSelectedTabPosition = 0;
        }
        else{
            rootView.findViewById(iSelectedTabId).setSelected(true);
        }

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        //下拉刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner turns on here and is turned off by the first of the reviews reply,
                // the routes reply, an error reply, or the 73 timeout posted 4 seconds later. The
                // timeout is posted even when there is no network.
                refreshLayout.setRefreshing(true);
                // Stars and reviews first; their reply (79) asks for the newer routes.
                if(ChinaDrivingUtils.hasActiveNetwork(activity.connectivityManager)){
                    // Sets this fragment's handler on the shared repository before each request,
                    // as fetchRoutesFromStart and fetchNewerRoutes also do.
                    activity.routeRepository.setHandler(handler);
                    activity.routeRepository.getStarsReviews(0L);
                }
                // 73: cancel the refresh progress
                handler.sendEmptyMessageDelayed(73, 4000);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //如果输入法打开则关闭，如果没打开则什么都不操作
                if(inputMethodManager.isActive()){
                    View focus = activity.getCurrentFocus();
                    if(focus != null)inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while search is collapsed and the first row is
                // at the top, so pulling down inside the list scrolls it instead of refreshing.
                if(activity.searchExpanded){
                    refreshLayout.setEnabled(false);
                }
                else{
                    refreshLayout.setEnabled(firstVisibleItem == 0);
                }
                // Any scroll callback drops the remembered position, so displayRoutes returns to
                // the top unless a row was opened after the last scroll.
                scrollPosition = -1;
            }
        });
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row opens nothing.
                if (position == specialItemPosition) {
                    return;
                }
                scrollPosition = position;
                if (specialItemPosition>=0 && position >= specialItemPosition) {
                    scrollPosition = position-1;
                }
                // photoIntent carries no extras; the chosen route and its starred state are passed
                // through these MyApplication fields, and result 110 redraws the list.
                MyApplication.currentSharedRoute = MyApplication.sharedRoutesCache.get(scrollPosition);
                MyApplication.currentRouteStarred = followedRouteIds.contains(MyApplication.currentSharedRoute.getSrid());
                startActivityForResult(photoIntent, 110);
            }
        });
        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The event is logged even for the placeholder row. Returning true there consumes
                // the long press, so no item click follows.
                activity.logEvent("LongClickAllTracksList");
                if (position == specialItemPosition){
                    return true;
                }
                scrollPosition = position;
                if (specialItemPosition>=0 && position >= specialItemPosition) {
                    scrollPosition = position-1;
                }
                MyApplication.currentSharedRoute = MyApplication.sharedRoutesCache.get(scrollPosition);
                String sPoints = routeDb.getShareRoutePoints(MyApplication.currentSharedRoute.getSrid());
                MyApplication.currentSharedRoute.setPoints(sPoints);
                boolean showFollowMenu;
                if(sPoints.length()>0) showFollowMenu = true;
                else showFollowMenu = false;
                Log.d("ChinaDriving", "points:" + sPoints.length()+", show Follow menu:"+showFollowMenu);
                longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action","action_longpress_routelist");
                longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type",
                        showFollowMenu ? "shareAndFollowAndDelete" : "shareAndDelete");
                longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName",MyApplication.currentSharedRoute.getRouteName());
                longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute",false);
                startActivityForResult(longPressIntent,104);
                return true;
            }
        });

        Log.d("ChinaDriving", "ARLF : onCreateView finished--");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        // 67: check whether the database is ready
        handler.sendEmptyMessage(67);
    }

    @Override
    public void onClick(View view) {
        Dialog dlgFilterRoutes;

        switch (view.getId()) {
            // Tab positions passed to getGlobalRoutes: all 0, photo 1, country 2, type 3.
            case R.id.tvAllRoutes:
                Log.d("ChinaDriving", "all routes is clicked----");
                selectTab(R.id.tvAllRoutes);
                iSelectedTabPosition = 0;
                // The first argument of displayRoutes only appears in its log line and does not
                // change the query.
                displayRoutes(10, iSelectedTabPosition, 0);
                break;
            case R.id.tvTypeRoutes:
                selectTab(R.id.tvTypeRoutes);
                iSelectedTabPosition = 3;
                // The first tap on the Type tab shows routes of the stored type; only from the
                // second tap on does it open the type picker, sized to 70% of the screen width.
                if(++typeClickCount > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.type_routes);
                    builder.setItems(R.array.route_type_arrays2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Types are numbered from 1101 and index routeTypeNames as type -
                            // 1101. Example: picking item 2 stores 1103 and shows
                            // routeTypeNames[2].
                            iTypeOfSelectedRoute = which + 1101;
                            ChinaDrivingUtils.saveIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE", iTypeOfSelectedRoute);
                            typeRoutesTab.setText(routeTypeNames[iTypeOfSelectedRoute - 1101]);
                            displayRoutes(10, iSelectedTabPosition, iTypeOfSelectedRoute);
                        }
                    });
                    dlgFilterRoutes = builder.create();
                    dlgFilterRoutes.show();
                    sizeDialog(dlgFilterRoutes, 0.7f);
                }
                else{
                    // The picker also opens on the first tap when the stored type is below 1101.
                    if(iTypeOfSelectedRoute < 1101){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.type_routes);
                        builder.setItems(R.array.route_type_arrays2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                iTypeOfSelectedRoute = which + 1101;
                                ChinaDrivingUtils.saveIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE", iTypeOfSelectedRoute);
                                typeRoutesTab.setText(routeTypeNames[iTypeOfSelectedRoute - 1101]);
                                displayRoutes(10, iSelectedTabPosition, iTypeOfSelectedRoute);
                            }
                        });
                        dlgFilterRoutes = builder.create();
                        dlgFilterRoutes.show();
                        sizeDialog(dlgFilterRoutes, 0.7f);
                    }
                    else{
                        displayRoutes(10, iSelectedTabPosition, iTypeOfSelectedRoute);
                    }
                }
                break;
            case R.id.tvCountryRoutes:
                selectTab(R.id.tvCountryRoutes);
                iSelectedTabPosition = 2;
                // Countries follow the same pattern. The first tap shows routes with type 0. Later
                // taps open a picker over countryNames, and a pick filters by the chosen country
                // and the current type.
                if(++countryClickCount > 1) {
                    AlertDialog.Builder builderCountry = new AlertDialog.Builder(activity);
                    builderCountry.setTitle(R.string.country_routes);
                    builderCountry.setItems(countryNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A pick changes selectedCountry, which every later displayRoutes call
                            // passes to getGlobalRoutes.
                            selectedCountry = countryNames[which];
                            countryRoutesTab.setText(selectedCountry);
                            ChinaDrivingUtils.saveStringPref(activity, "PREFS_COUNTRY_OF_SELECTED_ROUTE", selectedCountry);
                            displayRoutes(10, iSelectedTabPosition, iTypeOfSelectedRoute);
                        }
                    });
                    dlgFilterRoutes = builderCountry.create();
                    dlgFilterRoutes.show();
                    sizeDialog(dlgFilterRoutes, 0.6f);
                }
                else{
                    displayRoutes(10, iSelectedTabPosition, 0);
                }
                break;
            case R.id.tvPhotoRoutes:
                selectTab(R.id.tvPhotoRoutes);
                iSelectedTabPosition = 1;
                displayRoutes(10, iSelectedTabPosition, 0);
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaDriving", "ARLF : onActivityResult---");
        MyApplication.activityReturnState=10;
        String strProcessedRouteName;
        long routeSrid;
        switch(requestCode) {
            case 110:{
                // Closing the detail screen redraws the list, selecting the All tab first if no
                // tab is selected.
                if(iSelectedTabPosition<0){
                    selectTab(R.id.tvAllRoutes);
                    iSelectedTabPosition = 0;
                }
                displayRoutes(2, iSelectedTabPosition, iTypeOfSelectedRoute);
                break;
            }
            case 104:{
                Log.d("ChinaDriving", "ARLF : onActivityResult---longpressRoutelist");
                // The menu acts on MyApplication.currentSharedRoute, which was set by the long
                // press or menu icon before the menu started.
                strProcessedRouteName = MyApplication.currentSharedRoute.getRouteName();
                routeSrid = MyApplication.currentSharedRoute.getSrid();
                Intent recordIntent;
                switch(resultCode) {
                    // Result codes from the menu: 5 opens the share screen for this srid, 3
                    // deletes the route and 12 starts recording. Any other code does nothing.
                    case 5:
                        recordIntent = new Intent(activity, RouteShareActivity.class);
                        recordIntent.putExtra("com.privilia.android.chinadriving.routeSrid",routeSrid);
                        startActivity(recordIntent);
                        break;
                    case 3:{
                        // Deletion marks the route in the database. A count above zero means a row
                        // was marked, and then the list is re-queried; otherwise only a message is
                        // shown.
                        long deleteNumber = routeDb.markGroupRouteDeleted(0L,routeSrid);
                        if(deleteNumber>0) {
                            activity.showSnackbarMessage(getString(R.string.routeDeleted) + strProcessedRouteName);
                            Log.d("ChinaDriving", "route name:"+strProcessedRouteName+","+ String.valueOf(routeSrid)+" is deleted!");
                            if(iSelectedTabPosition<0){
                                selectTab(R.id.tvAllRoutes);
                                iSelectedTabPosition = 0;
                            }
                            displayRoutes(3, iSelectedTabPosition, iTypeOfSelectedRoute);
                        }
                        else{
                            activity.showSnackbarMessage(getString(R.string.routeNotDeleted)+strProcessedRouteName);
                            Log.d("ChinaDriving", "route name:"+strProcessedRouteName+","+ String.valueOf(routeSrid)+" is NOT deleted!");
                        }
                        break;
                    }
                    case 12:
                        recordIntent = new Intent(activity, MainActivity4.class);
                        // The record mode is set on MyApplication before the record screen starts,
                        // since recordIntent carries no extras.
                        MyApplication.recordMode = RouteStorageMode.SHARED;
                        startActivity(recordIntent);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AllRouteList");
        Log.d("ChinaDriving", "ARLF :  onResume---");
    }
    @Override
    public void onPause() {
        Log.d("ChinaDriving", "ARLF :  onPause---");
        super.onPause();
        MobclickAgent.onPageEnd("AllRouteList");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving", "ARLF :  onStop---");

        // Drops pending replies, the refresh timeout and the database poll so none of them touch a
        // stopped fragment. onResume posts nothing back; 67 is posted again only by onViewCreated.
        handler.removeMessages(78);
        handler.removeMessages(79);
        handler.removeMessages(68);
        handler.removeMessages(73);
        handler.removeMessages(67);
        handler.removeMessages(199);
    }


    /**
     * Dispatches handler messages by number. This fragment posts 67, 68 and 73 itself; the other
     * numbers arrive after the repository requests.
     */
    private void handleRouteMessage(android.os.Message msg) {
        switch(msg.what){
            case 199: // download error
                activity.showSnackbarRes(R.string.network_error);
                stopRefreshing();
                break;
            case 198: // error parsing the response
                stopRefreshing();
                activity.showSnackbarRes(R.string.error_parsing_response);
                break;
            case 73: // cancel the refresh progress
                stopRefreshing();
                break;
            case 78: // newer global routes downloaded
                stopRefreshing();
                processRoutesResponse(msg);
                break;
            case 79: // stars and reviews downloaded
                processReviewsResponse(msg);
                // A reviews reply, whether it succeeds or fails, is followed by a request for
                // newer routes, so one pull to refresh updates both.
                fetchNewerRoutes();
                break;
            case 68: // update the shared route list
                if(iSelectedTabPosition<0){
                    selectTab(R.id.tvAllRoutes);
                    iSelectedTabPosition = 0;
                }
                displayRoutes(5, iSelectedTabPosition, iTypeOfSelectedRoute);
                break;
            case 67: // check whether the database is ready
                Log.d("ChinaDriving", "ARLF :  MSG_CHECK_IS_DB_READY");
                if(null == activity.database || !activity.database.isOpen()){
                    // Polls every 150 ms until the host activity has an open database; nothing is
                    // fetched in the meantime.
                    handler.sendEmptyMessageDelayed(67, 150);
                    break;
                }
                else{
                    routeDb = activity.database;
                    countryNames = routeDb.getProvinces();
                    displayRoutes(1, iSelectedTabPosition, iTypeOfSelectedRoute);
                    // With routes already listed, the full list is requested from the start. With
                    // none, fetchNewerRoutes runs with iNewestShareTime, which displayRoutes has
                    // just set to 0.
                    if(sharedRoutes != null && iSharedRouteNumber >0){
                        fetchRoutesFromStart();
                        break;
                    }
                }
                fetchNewerRoutes();
                break;
            default:
                Log.v("ChinaDriving", "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Requests shared routes with both arguments 0, ignoring the newest local share time; without
     * a network it only logs.
     */
    private void fetchRoutesFromStart(){
        if(ChinaDrivingUtils.hasActiveNetwork(activity.connectivityManager)){
            activity.routeRepository.setHandler(handler);
            activity.routeRepository.getSharedGroupRoutes(0L, 0L);
        } else{
            Log.e("ChinaDriving", "No Internet connection.");
        }
    }

    /**
     * Requests shared routes passing iNewestShareTime, the share time of the newest route shown;
     * the Timestamp only formats that time for the log.
     */
    private void fetchNewerRoutes(){
        if(ChinaDrivingUtils.hasActiveNetwork(activity.connectivityManager)){
            activity.routeRepository.setHandler(handler);
            Timestamp tp = new Timestamp(iNewestShareTime);
            Log.d("ChinaDriving", "The latest share time: "+tp.toString());
            activity.routeRepository.getSharedGroupRoutes(0L, iNewestShareTime);
        } else{
            Log.e("ChinaDriving", "No Internet connection.");
        }
    }

    /**
     * Handles a 78 reply. On error code 0 with records, the JSON array of routes is saved to the
     * database, the province list is reloaded and the list is redrawn. A nonzero code shows the
     * server message, and zero records does nothing.
     */
    private void processRoutesResponse(Message msg){
        Log.d("ChinaDriving", " processGlobalRoutesResponse ---");
        ResponseBean responseBean = (ResponseBean)(msg.obj);
        if(responseBean.getErrorCode()==0){
            if(responseBean.getRecordsNumber()>0){
                List<SharedRouteBean> routes;
                int iDownloadedRoutes=0;
                try {
                    routes = JSON.parseArray(responseBean.getMessage(),SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                    activity.showSnackbarMessage("Error of parsing response of routes.");
                    return;
                }
                iDownloadedRoutes = routes.size();
                Log.d("ChinaDriving", iDownloadedRoutes+ " routes downloaded---");
                if(null!=routeDb && routeDb.isOpen()){
                    int iStart = 0;
                    // With no known time (any value up to 1000) the first downloaded route's share
                    // time is kept, otherwise the last one's. Example: with 0 and three routes,
                    // routes[0] is used; with a stored time, routes[2]. displayRoutes then
                    // overwrites it from the query.
                    if(iNewestShareTime>1000){
                        // A share time is already known: take it from the last downloaded route.
                        iStart = routes.size() - 1;
                    }
                    iNewestShareTime = routes.get(iStart).getShareTime();
                    for (SharedRouteBean route: routes) {
                        routeDb.saveGroupRouteInfo(route);
                        // Each route adds its province to the country picker's list when its
                        // country is the default country, and adds its country otherwise.
                        routeDb.saveProvince(("中国".equals(route.getCountry()))? route.getProvince():route.getCountry());
                    }
                    countryNames = routeDb.getProvinces();
                    displayRoutes(4, iSelectedTabPosition, iTypeOfSelectedRoute);
                }
                else{
                    Log.e("ChinaDriving", "DB closed.");
                }
            }
        } else {
            Log.e("ChinaDriving", "Download Error:" + responseBean.getMessage());
            activity.showSnackbarMessage(responseBean.getMessage());
        }
    }

    /**
     * Handles a 79 reply. The spinner stops at once. On success, a background thread parses the
     * stars, reviews and shares per srid and writes them inside one transaction, then posts 68 so
     * that the redraw runs back on the handler's thread.
     */
    private void processReviewsResponse(Message msg) {
        if (null != refreshLayout) {
            Log.d("ChinaDriving", "ARLF-StarReview: set refreshing false---5");
            refreshLayout.setRefreshing(false);
        }
        final ResponseBean responseBean = (ResponseBean) (msg.obj);
        if (responseBean.getErrorCode() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
            if(responseBean.getRecordsNumber()>0){
                List<StarsReviewsBean> reviewsBeanList;
                    try {
                        reviewsBeanList = JSON.parseArray(responseBean.getMessage(), StarsReviewsBean.class);
                    } catch (JSONException e) {
                        Log.e("ChinaDriving", "JSONException", e);
                        activity.showSnackbarMessage("Error of parsing response of reviews.");
                        return;
                    }
                    // An empty list, or a database that is not open, skips the writes and the
                    // redraw.
                    if(reviewsBeanList.size()>0 && null!=routeDb && routeDb.isOpen()){
                        routeDb.beginTransaction();
                        for (StarsReviewsBean reviewsBean: reviewsBeanList) {
                            String sql = "update tInAppShareRoute set "
                                    + "stars="+reviewsBean.getStars() + ","
                                    + "reviews="+reviewsBean.getReviews() + ","
                                    + "shares="+reviewsBean.getShares() +
                            " where srid="+reviewsBean.getSrid();
                            // A srid with no row in tInAppShareRoute updates nothing.
                            routeDb.execSql(sql);
                        }
                        routeDb.commitTransaction();
                        routeDb.endTransaction();
                        // 68: update the shared route list
                        handler.sendEmptyMessage(68);
                    }
            }
                }
            }).start();
        } else {
            Log.e("ChinaDriving", "Download Error:" + responseBean.getMessage());
            activity.showSnackbarMessage(responseBean.getMessage());
        }
    }
    /**
     * Stores the two parameters in the arguments bundle, which onCreate reads back under the same
     * keys.
     */
    public static RouteListFragment newInstance(String param1, String param2) {
        RouteListFragment fragment = new RouteListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Width is fX of the display width and height is 80% of the display height. Example: a
     * 1080×1920 display with fX 0.7 gives 756×1536. Callers apply it right after show().
     */
    private void sizeDialog(Dialog dlg, float fX){
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Centre the dialog and scale it to the screen size
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int)(display.getWidth() * fX);
        lp.height = (int) (display.getHeight() * 0.8);
        dlg.getWindow().setAttributes(lp);
    }
    /**
     * Checks for null because messages can arrive before onCreateView has created the refresh
     * layout.
     */
    private void stopRefreshing(){
        if(null != refreshLayout){
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Re-queries the database with the display count from preferences, the tab position, the type
     * and the country, then binds the result. It returns without change while the database is not
     * open.
     */
    private void displayRoutes(int iSource, int iSelectedTabPosition, int iRouteType) {
        Log.d("ChinaDriving", "ARLF : display sharedRouteList." + iSource);
        if (null == routeDb || !routeDb.isOpen()) {
            Log.d("ChinaDriving", "ARLF : null == myDB || !myDB.isOpen() = ");
            return;
        }
        sharedRoutes = routeDb.getGlobalRoutes(ChinaDrivingUtils.getRouteDisplayNumber(activity), iSelectedTabPosition, iRouteType, selectedCountry);
        iSharedRouteNumber = sharedRoutes.size();
        if (iSharedRouteNumber > 0) {
            iNewestShareTime = sharedRoutes.get(0).getShareTime();
        } else {
            iNewestShareTime = 0;
        }
        Log.d("ChinaDriving", "ARLF : shared routes number:" + iSharedRouteNumber);
        MyApplication.sharedRoutesCache = sharedRoutes;
        // The placeholder row is appended only when its position lies within the list: with 3
        // routes it is added for positions 0 to 3, but not for 5.
        if(specialItemPosition>=0 && specialItemPosition <= iSharedRouteNumber){
            sharedRoutes.add(new SharedRouteBean());
        }

        followedRouteIds = routeDb.getStarredSrids();
        Log.d("ChinaDriving", "ARLF : StarReview number:" + followedRouteIds.size());

        // The first call builds the adapter. Later calls swap in the new lists, reapply the search
        // filter while search is open, and scroll to scrollPosition clamped to the last route; for
        // example, scrollPosition 12 with 10 routes selects row 9.
        if (adapter == null) {
            adapter = new RouteListAdapter(activity, sharedRoutes, followedRouteIds, specialItemPosition, 2, itemMenuListener);
            listView.setAdapter(adapter);
        } else {
            adapter.setRoutesAndSrids(sharedRoutes, followedRouteIds);
            adapter.notifyDataSetChanged();
            if(activity.searchExpanded){
                activity.applySearchFilter();

            }
            if (scrollPosition <= 0) {
                listView.setSelection(0);
            } else {
                if (scrollPosition < iSharedRouteNumber) {
                    listView.setSelection(scrollPosition);
                } else {
                    listView.setSelection(iSharedRouteNumber - 1);
                }
            }
        }
        Log.d("ChinaDriving", "ARLF : finished to display shared routes.");
    }

    /**
     * Resets the list to all routes with no type filter, rereading the placeholder position from
     * the activity. It uses routeDb without a check, so message 67 must have set it first. On an
     * existing adapter it replaces only the routes and the placeholder position, and does not
     * scroll.
     */
    protected void initRouteList()
    {
        specialItemPosition = activity.globalAdType;
        sharedRoutes = routeDb.getGlobalRoutes(ChinaDrivingUtils.getRouteDisplayNumber(activity), 0, 0, selectedCountry);
        iSharedRouteNumber = sharedRoutes.size();
        if (iSharedRouteNumber > 0) {
            iNewestShareTime = sharedRoutes.get(0).getShareTime();
        } else {
            iNewestShareTime = 0;
        }
        if(specialItemPosition>=0 && specialItemPosition <= iSharedRouteNumber){
            sharedRoutes.add(new SharedRouteBean());
        }
        MyApplication.sharedRoutesCache = sharedRoutes;
        followedRouteIds = routeDb.getStarredSrids();
        if (adapter == null) {
            adapter = new RouteListAdapter(activity, sharedRoutes, followedRouteIds, specialItemPosition, 2, itemMenuListener);
            listView.setAdapter(adapter);
        } else {
            adapter.setRoutes(sharedRoutes);
            adapter.setDividerPosition(specialItemPosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the given tab selected and unselects the previous one; a repeat tap on the same tab
     * changes nothing.
     */
    protected void selectTab(int iTabId){
        if(iSelectedTabId != iTabId){
            rootView.findViewById(iTabId).setSelected(true);
            if(iSelectedTabId >= 0){
                rootView.findViewById(iSelectedTabId).setSelected(false);
            }
            iSelectedTabId = iTabId;
        }
    }
}

/*
 * Shows the user's own routes from the RouteDatabase in a ListView, filtered by a tab (all, photo
 * or type) and a saved route type, and opens the detail, share, export or delete actions for a
 * chosen row. onViewCreated takes the database from the activity, and selectInitialTab performs a
 * click on the current tab. That click runs onClick, which sets tabPosition and calls
 * refreshRouteList; refreshRouteList reloads the routes, builds a new adapter and may insert an
 * empty extra row. Row, long-press and thumbnail clicks record selectedIndex, selectedRoute and
 * MyApplication.currentRoute before starting an activity for result, and onActivityResult then
 * acts on that same selectedRoute according to the returned code. onResume reloads the list only
 * when MyApplication.routeListChanged is set.
 */
package com.privilia.android.chinadriving.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.MyRouteDetailActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.io.csv.CsvExporter;
import com.privilia.android.chinadriving.io.gpx.GpxExporter;
import com.privilia.android.chinadriving.io.kml.RouteKmlWriter;
import com.privilia.android.chinadriving.io.kmz.KmzWriter;
import com.privilia.android.chinadriving.pay.MyPayjsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * myRouteList页面上的fragment
 */
public class MyRouteListFragment extends Fragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, View.OnClickListener, MainActivity5.OnRouteCheckedListener {

    /**
     * The inflated layout; the tab views, the select-all button and markTabSelected all look their
     * views up from it.
     */
    private View rootView = null;
    private ListView routeListView = null; //首页上的listView对应的object
    protected MyRouteListAdapter adapter = null; //ListView的Adapter
    private MyRouteBean selectedRoute = null; //当前选中的routeB对象
    private int selectedIndex = -1; //当前选择的Route在routes中的index
    private List<MyRouteBean> routes; //从数据库中取出的原始routes列表
    private List<MyRouteBean> adapterRoutes; //当前在adapter中的routes列表

    private TextView typeFilterText; //the TextView to display the route type selected by the user
    private String[] routeTypeNames; //the array of localized route type names
    private MainActivity5 activity = null;
    private RouteDatabase database;
    /**
     * The parent fragment; it supplies extraItemIndex through primaryTabType and applies the
     * search filter after each refresh.
     */
    private FragmentTrackList trackListFragment = null;
    /**
     * Flipped by the select-all button and recomputed by refreshRouteList from the fetched routes.
     */
    private boolean allSelected = false; //是否全部选择了？
    /**
     * Parallel to typeNamesAll: routeTypes.get(i) is named by typeNamesAll.get(i). Both are filled
     * by loadTypes, and getTypeName and the type dialog depend on the indices matching.
     */
    private ArrayList<Integer> routeTypes; //store all types for existing routes
    private ArrayList<String> typeNamesAll; //store route type names for existing routes

    private Intent routeDetailIntent; //Intent for MyRouteDetailActivity
    private Intent longPressIntent; //Intent for the long-press route actions

    /**
     * Taken from the parent's primaryTabType in onCreateView.
     */
    protected int extraItemIndex = -1; //the index for the extra item, when >= 0. Default is -1, not added.
    /**
     * Set by onClick to 0 (all), 1 (photo) or 3 (type) and passed to getMyRoutes as the filter.
     */
    private int tabPosition = -1; //当前tab位置
    /**
     * Passed to getMyRoutes together with tabPosition; it comes from preferences in
     * selectInitialTab or from the type dialog.
     */
    private int selectedType = 0; //selected Route Type in the list, saved to SharePreference
    /**
     * Counts clicks on the type tab over this fragment's life, so only the very first click can
     * skip the type dialog.
     */
    private int typeClickCount = 0;

    /**
     * The thumbnail's tag holds its row index. A thumbnail click opens the same actions screen as
     * a long press, with the same request code 104, so onActivityResult handles both in the same
     * way.
     */
    private final View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) ((ImageView) v).getTag();
            // Re-read on every click because refreshRouteList replaces the adapter.
            adapterRoutes = adapter.getRoutes();
            if (adapterRoutes == null || adapterRoutes.size() <=0
                || index >= adapterRoutes.size()) {
                return; //return when no routes listed
            }
            selectedIndex = index; //当前选择的行record
            selectedRoute = adapterRoutes.get(selectedIndex);

            // The route is published through MyApplication.currentRoute before the actions screen
            // starts.
            MyApplication.currentRoute = selectedRoute;
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action",
                "action_longpress_routelist");
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type",
                "shareAndExportAndDelete");
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName",
                selectedRoute.getRouteName());
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc",
                selectedRoute.getRouteDesc());
            longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1",
                selectedRoute.getRouteType());
            longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", true);
            startActivityForResult(longPressIntent, 104);
        }
    };

    /**
     * Resource id of the tab currently marked selected, or -1 before any tab is marked;
     * markTabSelected uses it to unmark the previous tab.
     */
    private int selectedTabId = -1;

    /**
     * Returns without change when the database is missing or closed. Otherwise it fetches up to
     * the configured number of routes for the current tab and type, and builds a new adapter each
     * time instead of updating the old one.
     */
    private void refreshRouteList() { //将routes数组显示在listView上
        Log.d("ChinaDriving", "MRLF:display myRouteList.");
        if (database == null || !database.isOpen()) return;

        int limit = ChinaDrivingUtils.getRouteDisplayNumber(activity);

        routes = database.getMyRoutes(limit, tabPosition, selectedType); //fetch routes here
        Log.d("ChinaDriving", "MRLF:Route number = " + routes.size());
        int count = 0;
        for (MyRouteBean rb: routes) {
            if (rb.getSelected()) {
                count += 1;
            }
        }
        // Counted before the extra bean is added, so it never affects the result; an empty list
        // counts as all selected (0 == 0).
        allSelected = (count == routes.size());

        //需要时在列表中多添加一条记录
        if (extraItemIndex >= 0 && extraItemIndex <= routes.size()) {
            // The empty bean goes in at extraItemIndex; onItemClick skips the row there.
            routes.add(extraItemIndex, new MyRouteBean()); //add an empty MyRouteBean as the extra item
        }

        adapter = new MyRouteListAdapter(activity, routes, thumbClickListener, this);
        routeListView.setAdapter(adapter);

        //检查搜索框是否打开，如果打开，则设定搜索
        Log.d("ChinaDriving", "ActionViewExpanded:" + activity.isSearchOpen());
        // Runs after setAdapter so that the filter acts on the new adapter.
        if (activity.isSearchOpen()) {
            trackListFragment.applySearchFilter();
        }

        // Keeps the last chosen row in view with one row above it: selectedIndex 4 scrolls to row
        // 3. An index of 0, or one now past the end (for example after a deletion), scrolls to the
        // top.
        if (selectedIndex >= 1 && selectedIndex < routes.size()) {
            routeListView.setSelection(selectedIndex - 1);
        } else {
            routeListView.setSelection(0);
        }
    }

    /**
     * Loads the route types, restores the saved route type and clicks the tab of the current tab position.
     */
    private void selectInitialTab() {
        Log.d("ChinaDriving", "MRLF:doActionOfFirstEnter---");
        //找出本地类型清单
        loadTypes();

        //若此时有路线，尝试使用类型过滤路线
        if (routeTypes.size() > 0) {
            // The saved type is read only when some routes have types, because getTypeName
            // searches routeTypes.
            selectedType = ChinaDrivingUtils.getIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE", 1105);
            selectedType = ChinaDrivingUtils.normalizeRouteType(selectedType); //规范化类别值
            // getTypeName returns "" when the saved type is not among the loaded types, which
            // leaves the tab text empty.
            typeFilterText.setText(getTypeName(selectedType));
        }

        Log.d("ChinaDriving", "MRLF:iSelectedTabPosition=" + tabPosition);
        // performClick runs onClick, which sets tabPosition and refreshes the list; on first
        // creation tabPosition is -1, so the All tab is clicked. Any value other than those listed
        // clicks nothing.
        if (tabPosition <= 0) {
            rootView.findViewById(R.id.tvAllRoutes).performClick();//start in "all" view
        } else if (tabPosition == 1) {
            rootView.findViewById(R.id.tvPhotoRoutes).performClick();
        } else if (tabPosition == 3) {
            rootView.findViewById(R.id.tvTypeRoutes).performClick();
        }
    }

    /**
     * Searches routeTypes linearly and returns the name at the same index, or "" when the type is
     * absent; loadTypes must have filled both lists first.
     */
    private  String getTypeName(int type) {
        for (int i = 0; i < routeTypes.size(); i++) {
            if (routeTypes.get(i) == type) {
                return typeNamesAll.get(i);
            }
        }
        return "";
    }

    /**
     * When the database is missing or closed, both lists are left as they were.
     */
    private void loadTypes() {
        if (database != null && database.isOpen()) {
            //找到用到的类别index值
            routeTypes = database.getRouteTypesByCount();
            //生成局部化的名字名单
            typeNamesAll = new ArrayList<>();
            for (int type : routeTypes) {
                //根据load的类别，生成类别名称。
                typeNamesAll.add(routeTypeNames[ChinaDrivingUtils.indexOfRouteType(type)]);
            }
        }
    }

    /**
     * position is the dialog row, which equals the index into routeTypes because the dialog items
     * are built from typeNamesAll in the same order. Saving the type lets selectInitialTab restore
     * it next time.
     */
    private void onTypeSelected(DialogInterface dialog, int position) {
        selectedType = routeTypes.get(position);
        typeFilterText.setText(typeNamesAll.get(position));
        ChinaDrivingUtils.saveIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE", selectedType);
        refreshRouteList();
    }

    public MyRouteListFragment() {
        // Required empty public constructor
    }

    public static MyRouteListFragment newInstance() {
        return new MyRouteListFragment();
    }

    /**
     * Callback for a route's check state; this fragment is handed to each adapter it builds. When
     * the deadline checks in the condition pass, it opens MyPayjsActivity and does not store the
     * change.
     */
    @Override
    public void onRouteChecked(long lid, boolean selected) {
        //过期后调出产品升级页。
        if (ChinaDrivingUtils.isDeadlineReached(activity)
            && System.currentTimeMillis() > ChinaDrivingUtils.getDateMillis(2021,5,1)) {
            Intent intent = new Intent(activity, MyPayjsActivity.class);
            startActivity(intent);
        } else {
            // The snackbar shows only when selected is set and at least one route changed.
            int count = database.setRouteSelected(lid, selected);
            if (count > 0 && selected) {
                activity.showSnackbar(R.string.message_track_selected);
            }
        }
    }

    /**
     * Request code 104 comes from a long press or thumbnail click; any other request, including
     * the row click's 111, is handled only for result 11. Every branch acts on selectedRoute as it
     * was when the activity was launched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaDriving", "MRLF:onActivityResult---");
        if (104 == requestCode) {
            Log.d("ChinaDriving", "MRLF:onActivityResult---longpressRoutelist");
            // Only the export branch reads these extras.
            Bundle extras = null;
            if (null != data) {
                extras = data.getExtras();
            }
            if (5 == resultCode) {//分享此路线
                if (null != selectedRoute) {
                    Intent intent = new Intent(activity, RouteShareActivity.class);
                    intent.putExtra("com.privilia.android.chinadriving.routeSrid", selectedRoute.getSrid());
                    startActivity(intent);
                }

            } else if (8 == resultCode) { //导出路线
                if (null != selectedRoute) {
                    String exportType = extras.getString("com.privilia.android.chinadriving.exportType");
                    String exportTo = extras.getString("com.privilia.android.chinadriving.exportTo");
                    Log.d("ChinaDriving", "export type:" + exportType + ", to:" + exportTo);
                    // Only export to "PHONE" is handled. No route is passed to the exporters, only
                    // the activity and the database.
                    if (exportTo.equals("PHONE")) {
                        if ("GPX".equals(exportType)) {
                            activity.logEvent("ExportGpxToLocal");
                            GpxExporter.exportRoute(activity, database);

                        } else if ("KML".equals(exportType)) {
                            activity.logEvent("ExportKmlToLocal");
                            // The KML and CSV writers are closed right after export; the KMZ
                            // writer is only started here.
                            RouteKmlWriter kmlWriter = new RouteKmlWriter(activity, database);
                            kmlWriter.export();
                            kmlWriter.close();

                        } else if ("KMZ".equals(exportType)) {
                            activity.logEvent("ExportKmzToLocal");
                            KmzWriter kmzWriter = new KmzWriter(activity, database);
                            kmzWriter.startWriting();

                        } else if ("CSV".equals(exportType)) {
                            activity.logEvent("ExportCsvToLocal");
                            CsvExporter csvExporter = new CsvExporter(activity, database, null);
                            csvExporter.export();
                            csvExporter.close();
                        }

                    }
                }

            } else if (resultCode == 3) { //删除此路线
                // Deletes the route row and the markers in the range from the route's begin time
                // to its end time. The list is redrawn and routeListDirty set only when a route
                // row was actually deleted.
                int count = database.deleteRoute(selectedRoute.getLid());
                int markerCount = database.deleteMarkersInRange(selectedRoute.getBeginTime(), selectedRoute.getEndTime());
                if (count > 0) {
                    String routeName = selectedRoute.getRouteName();
                    activity.showTextSnackbar(getString(R.string.routeDeleted) + routeName);
                    Log.d("ChinaDriving", "route(" + routeName + ") is deleted, "+ markerCount + " markers deleted.");
                    // The old selectedIndex is kept, so the list scrolls back near the deleted
                    // row's position.
                    refreshRouteList(); //更新位置后，重画并定位
                    MyApplication.routeListDirty = true;
                }

            }
        } else {
            Log.d("ChinaDriving", "return from RoutePhoto---");
            if (resultCode == 11) { //路线信息改变了，需要刷新清单
                Log.d("ChinaDriving", "route list should be refreshed");
                refreshRouteList();
                // refreshRouteList keeps using the current selectedType; the reloaded types are
                // used by the next type dialog and name lookup.
                loadTypes();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Dispatches on the view id: the three tabs and the select-all button. Each tab is marked
     * selected before tabPosition changes and the list is refreshed.
     */
    @Override
    public void onClick(View v) { // on clicking one item
        if (v.getId() == R.id.tvAllRoutes) {
            Log.d("ChinaDriving", "tvAllRoutes clicked---");
            markTabSelected(R.id.tvAllRoutes);
            tabPosition = 0; //set the tab to first view
            refreshRouteList();

        } else if (v.getId() == R.id.tvPhotoRoutes) {
            Log.d("ChinaDriving", "tvPhotoRoutes clicked---");
            markTabSelected(R.id.tvPhotoRoutes);
            tabPosition = 1; //set the tab to photo routes view
            refreshRouteList();

        } else if (v.getId() == R.id.tvTypeRoutes) {
            Log.d("ChinaDriving", "tvTypeRoutes clicked---");
            markTabSelected(R.id.tvTypeRoutes);
            tabPosition = 3; //set the tab to type view
            typeClickCount += 1;
            //第一次点击且已选定类别值>=10时，直接刷新列表，不弹出类别选择
            if (typeClickCount==1 && selectedType>=10) {
                refreshRouteList();
                return;
            }

            //确保至少有一项才能被调用
            if (routeTypes.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.type_routes);
                // The items keep typeNamesAll order, so the returned index maps straight into
                // routeTypes.
                String[] items = typeNamesAll.toArray(new String[routeTypes.size()]);
                builder.setItems(items,
                        (dialog, which) -> { // The 'which' argument contains the index position of the selected item
                            //get the selected typeId, save to SharePreference
                            onTypeSelected(dialog,which);
                        });
                builder.create().show();
            }

        } else if (v.getId() == R.id.ibSelectAll) {
            // XOR with true flips the flag. Each listed route is then set both in memory and in
            // the database, one database call per route.
            allSelected = allSelected ^ true;
            adapterRoutes = adapter.getRoutes();
            if (adapterRoutes != null && adapterRoutes.size() > 0) {
                for (MyRouteBean rb: adapterRoutes) {
                    rb.setSelected(allSelected);
                    database.setRouteSelected(rb.getLid(), allSelected);
                }
                adapter.notifyDataSetChanged();
                activity.showTextSnackbar(getString(allSelected ? R.string.button_select_all
                    : R.string.button_unselect_all));
            } else {
                Log.d("ChinaDriving", "listMyRoute Null---");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "MRLF:onCreate()---");
    }

    /**
     * The parent fragment and the activity are cast to FragmentTrackList and MainActivity5 here,
     * so this fragment works only under those. longPressIntent is the activity's own intent
     * object, so its extras are overwritten before each launch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("ChinaDriving", "MRLF:onCreateView---");
        rootView = inflater.inflate(R.layout.fragment_myroute_list2, container, false);
        trackListFragment = (FragmentTrackList) getParentFragment();
        activity = (MainActivity5) getActivity();
        this.extraItemIndex = trackListFragment.primaryTabType;

        routeTypeNames = getResources().getStringArray(R.array.route_type_arrays2);

        longPressIntent = activity.longPressRouteIntent;
        routeDetailIntent = new Intent(activity, MyRouteDetailActivity.class);

        //setup the click listeners of the tabs
        (rootView.findViewById(R.id.tvAllRoutes)).setOnClickListener(this);
        (rootView.findViewById(R.id.tvPhotoRoutes)).setOnClickListener(this);
        typeFilterText = rootView.findViewById(R.id.tvTypeRoutes);
        typeFilterText.setOnClickListener(this);
        (rootView.findViewById(R.id.ibSelectAll)).setOnClickListener(this);
        // Reset on every view creation; refreshRouteList recomputes it from the data.
        allSelected = false;

        //下面显示主体内容
        routeListView = rootView.findViewById(R.id.lvMyRoutes);
        routeListView.setOnItemClickListener(this);
        routeListView.setOnItemLongClickListener(this);
        routeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // nothing to do
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the soft keyboard.
                activity.hideKeyboard();
            }
        });

        return rootView;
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
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        adapterRoutes = adapter.getRoutes();
        if (adapterRoutes == null || adapterRoutes.size() <=0 || position >= adapterRoutes.size()) {
            Log.e("ChinaDriving", "Null---");
            return; //return when no routes listed
        }

        //如果是额外添加的记录，不做动作
        // Known by its empty lid: a cleared search shows it again after extraItemIndex was reset.
        if (adapterRoutes.get(position).getLid() <= 0) return;
        // The adapter's list holds the extra item too, so the row position is the index.
        selectedIndex = position; //当前选择的行record
        selectedRoute = adapterRoutes.get(selectedIndex);
        MyApplication.currentRoute = selectedRoute;

        //start activity of MyRouteDetail
        startActivityForResult(routeDetailIntent, 111);
    }

    //here when long_pressed, open the actions for this route.
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true in every case, which consumes the long press even when nothing is done, so
        // no item click follows it.
        activity.logEvent("LongClickMyTracksList");

        adapterRoutes = adapter.getRoutes();
        if (adapterRoutes == null || adapterRoutes.size() <=0 || position >= adapterRoutes.size()) {
            return true; //return when no routes listed
        }
        selectedIndex = position; //当前选择的行record
        selectedRoute = adapterRoutes.get(position);

        MyApplication.currentRoute = selectedRoute;
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type", "shareAndExportAndDelete");
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName",
            selectedRoute.getRouteName());
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc",
            selectedRoute.getRouteDesc());
        longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1",
            selectedRoute.getRouteType());
        longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", true);
        startActivityForResult(longPressIntent, 104);
        return true;
    }

    @Override
    public void onPause() {
        Log.d("ChinaDriving", "MRLF:onPause---");
        super.onPause();
    }

    /**
     * Reloads only when the shared flag is set, then clears it. loadTypes runs first so that the
     * new types are available.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaDriving", "MRLF:onResume---");
        if (MyApplication.routeListChanged) {
            loadTypes(); //load types first
            refreshRouteList();
            MyApplication.routeListChanged = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving", "MRLF:onStop---");
    }


    /**
     * The database is taken here, after onCreateView has set activity. When the database is
     * closed, no tab is clicked and the list stays empty, since refreshRouteList also returns
     * early.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ChinaDriving", "MRLF:onViewCreated---");
        view.setBackgroundColor(Color.WHITE);

        //在最初创建时，根据数据库中的routes选择初始tab
        database = activity.trackDb; //track sqlite database
        if (null != database && database.isOpen()) {
            selectInitialTab();
        }
    }

    /**
     * Marks the new tab and unmarks the previous one only when they differ; clicking the same tab
     * again leaves it selected.
     */
    protected void markTabSelected(int tabResId) {
        View checkedText = rootView.findViewById(tabResId);
        checkedText.setSelected(true);
        if (selectedTabId != tabResId) {
            if (selectedTabId >= 0) {
                View oldText = rootView.findViewById(selectedTabId);
                oldText.setSelected(false);
            }
            selectedTabId = tabResId;
        }
    }

}

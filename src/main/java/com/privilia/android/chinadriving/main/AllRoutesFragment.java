/*
 * Shows the shared routes stored in the local route database as a list, lets the user narrow them
 * by tab (all, with photos, by country, by type), and keeps them in step with the server. After
 * the view is created it posts message 77 to its own handler. dispatchMessage then loads the local
 * rows and asks routeUploader for routes, whose replies come back through the same handler to be
 * saved and reloaded. A swipe refresh first asks for stars and reviews; that reply updates the
 * counts on a worker thread, reloads the list and asks for newer routes. Taps and long presses
 * pass the chosen row through MyApplication.currentSharedRoute to the photo or detail screens.
 * onActivityResult then deletes, shares or opens the route in MainActivity4 in shared mode.
 */
package com.privilia.android.chinadriving.main;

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
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.bean.StarsReviewsBean;
import com.privilia.android.chinadriving.pay.MyPayjsActivity;
import com.privilia.android.chinadriving.record.MainActivity4;
import com.privilia.android.chinadriving.record.RouteStorageMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Passed to SharedRouteAdapter as its last argument; onRouteChecked stores a row's checked state
 * in the database.
 */
public class AllRoutesFragment extends Fragment implements View.OnClickListener, MainActivity5.OnRouteCheckedListener {
    private MainActivity5 activity;
    private FragmentTrackList parentFragment;
    /**
     * Srids of starred routes, reread from the database on every loadRoutes; onRouteClick checks
     * it to set MyApplication.currentRouteStarred.
     */
    private List<Long> sridList;

    protected TextView allRoutesTab;
    protected TextView typeTab;
    protected TextView countryTab;
    protected SharedRouteAdapter adapter = null;
    /**
     * Index at which loadRoutes inserts an empty padding row, taken from the parent's
     * secondaryTabType; a negative value means no padding row.
     */
    protected int headerPosition = -1;
    private SharedRouteBean selectedRoute;
    /**
     * Adapter index of the last tapped row. Any scroll callback sets it to -1, so the next reload
     * selects the top row.
     */
    private int selectedPosition;

    /**
     * photoIntent is built once per view. detailIntent is the activity's shared
     * longPressRouteIntent, so its extras are overwritten before each launch.
     */
    private Intent photoIntent;
    private Intent detailIntent;

    /**
     * Only ever incremented. The first click on the country or type tab loads rows, and later
     * clicks open a chooser dialog.
     */
    private int typeClicks = 0;
    private int countryClicks = 0;

    private View rootView;

    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private List<SharedRouteBean> routes;
    private RouteDatabase routeDb;
    /**
     * 0 all, 1 photo routes, 2 country, 3 type, -1 before any tab is chosen; passed to
     * getGlobalRoutes as the type argument.
     */
    private int selectedTab = -1;
    /**
     * Route type code kept in preferences; onTypeSelected sets it to 1101 plus the index chosen in
     * the dialog.
     */
    private int typeCode = 0;
    /**
     * View id of the highlighted tab, -1 for none; selectTab uses it to clear the old highlight.
     */
    private int selectedTabId = -1;
    /**
     * Number of rows read from the database, not counting the padding row.
     */
    private int routeCount = 0;
    /**
     * Share time sent to getSharedGroupRoutes by requestNewerRoutes. loadRoutes sets it from the
     * first loaded row, or to 0 when no rows load.
     */
    private long lastShareTime = 0;
    /**
     * Country filter passed to getGlobalRoutes and stored in preferences.
     */
    private String country;
    private String[] typeNames;
    /**
     * Choices of the country dialog. onViewCreated and handleRoutesResponse replace the initial
     * list with the countries read from the database.
     */
    private String[] countryCodes;

    /**
     * Routes messages to the fragment through a weak reference, so queued or delayed messages do
     * not keep the fragment reachable. Messages for a fragment that has been collected are only
     * logged.
     */
    private static class AllRoutesHandler extends Handler {
        private final WeakReference ownerRef;

        public AllRoutesHandler(AllRoutesFragment owner) {
            this.ownerRef = new WeakReference(owner);
        }

        public void handleMessage(Message msg) {
            AllRoutesFragment owner = (AllRoutesFragment) this.ownerRef.get();
            if (null != owner) {
                owner.dispatchMessage(msg);
            } else {
                Log.e("ChinaDriving", "ARLF :  WeakReference is GCed====");
            }
        }
    }

    /**
     * Created in a field initializer, so it runs on the looper of the thread that constructs the
     * fragment. The worker thread in handleReviewsResponse posts 68 here so the reload happens on
     * that thread.
     */
    private final Handler handler = new AllRoutesHandler(this);

    private final View.OnClickListener itemButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the row position from the ImageView's Integer tag. Unlike the long press, this
            // button always asks for the shareAndDelete actions.
            int position = (Integer) ((ImageView) view).getTag();
            // Known by its srid: a cleared search shows it again after headerPosition was reset.
            if (adapter.getRoutes().get(position).getSrid() <= 0)
                return;

            // The adapter's routes hold the padding row at headerPosition, so the position is
            // their index.
            selectedPosition = position;
            List<SharedRouteBean> routes = adapter.getRoutes();
            selectedRoute = routes.get(selectedPosition);
            MyApplication.currentSharedRoute = selectedRoute;
            //从数据库取出该条记录的轨迹点
            long srid = selectedRoute.getSrid();
            // Points are loaded from the database only at this moment and kept on the shared bean
            // for the detail screen.
            String points = routeDb.getShareRoutePoints(srid);
            selectedRoute.setPoints(points);
            detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
            detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type", "shareAndDelete");
            detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedRoute.getRouteName());
            detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_shareTime", selectedRoute.getShareTime());
            detailIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", false);
            // Request code 104 brings the result to onActivityResult, which acts on selectedRoute.
            startActivityForResult(detailIntent, 104);
        }
    };

    /***
     * 显示路线详情对话框（长按Item时）
     */
    private boolean onRouteLongPress(AdapterView<?> adapterView, View view, int position, long id) {
        activity.logEvent("LongClickAllTracksList");

        // Returning true consumes the long press even for rows with srid zero or less, so no
        // ordinary click follows.
        if (adapter.getRoutes().get(position).getSrid() <= 0) return true;
        selectedPosition = position;
        List<SharedRouteBean> routes = adapter.getRoutes();
        selectedRoute = routes.get(selectedPosition);
        MyApplication.currentSharedRoute = selectedRoute;
        //从数据库取出该条记录的轨迹点，用于有/无轨迹对话框
        String points = routeDb.getShareRoutePoints(selectedRoute.getSrid());
        selectedRoute.setPoints(points);
        detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
        // A route with stored points gets shareAndFollowAndDelete, and an empty string gets
        // shareAndDelete; points must not be null for length().
        detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action_type",
                points.length() > 0 ? "shareAndFollowAndDelete" : "shareAndDelete");
        detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedRoute.getRouteName());
        detailIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_shareTime", selectedRoute.getShareTime());
        detailIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", false);
        startActivityForResult(detailIntent, 104);
        return true;
    }

    // 带参数创建实例
    public static AllRoutesFragment newInstance(String param1, String param2) {
        AllRoutesFragment fragment = new AllRoutesFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A non-zero error code only shows the server message. A zero code with no records changes
     * nothing.
     */
    private void handleRoutesResponse(Message msg) {
        ResponseBean response = (ResponseBean) msg.obj;
        if (0 == response.getErrorCode()) {
            if (response.getRecordsNumber() > 0) {
                List<SharedRouteBean> rblist;
                try {
                    // A parse failure returns here, before anything is saved.
                    rblist = JSON.parseArray(response.getMessage(), SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                    activity.showTextSnackbar("Error of parsing response of routes.");
                    return;
                }
                // If the database has closed by the time the reply arrives, the parsed routes are
                // dropped.
                if (null == routeDb || !routeDb.isOpen())
                    return;
                // 设置lastShareTime
                lastShareTime = lastShareTime > 1000L ? rblist.get(rblist.size() - 1).getShareTime() : rblist.get(0).getShareTime();
                // 保存分享的路线
                for (SharedRouteBean route : rblist) {
                    routeDb.saveGroupRouteInfo(route);
                    if (route.getCountry() != null && !"".equals(route.getCountry()))
                        routeDb.saveCountry(route.getCountry());
                }
                // Reread after saving, so the country dialog includes countries that were just
                // saved.
                countryCodes = routeDb.getCountries();
                loadRoutes(4, selectedTab, typeCode);
            }
        } else {
            Log.e("ChinaDriving", "Download Error:" + response.getMessage());
            activity.showTextSnackbar(response.getMessage());
        }
    }

    // 同步路线的评分
    private void handleReviewsResponse(Message msg) {
        // The spinner stops as soon as the reply arrives, before any counts are written.
        if (null != refreshLayout)
            refreshLayout.setRefreshing(false);

        final ResponseBean response = (ResponseBean) msg.obj;
        if (0 == response.getErrorCode()) {
            // Parsing and updates run off the handler thread, and the only way back is message 68.
            // Nothing reloads when the reply holds no reviews or the database is closed.
            new Thread(new Runnable() {
                public void run() {
                    if (response.getRecordsNumber() > 0) {
                        List<StarsReviewsBean> srlist;
                        try {
                            srlist = JSON.parseArray(response.getMessage(),
                                    StarsReviewsBean.class);
                        } catch (JSONException e) {
                            Log.e("ChinaDriving", "JSONException", e);
                            activity.showTextSnackbar("Error of parsing response of reviews.");
                            return;
                        }
                        if (srlist.size() > 0 && routeDb != null && routeDb.isOpen()) {
                            routeDb.beginTransaction();
                            for (StarsReviewsBean bean : srlist) {
                                // One UPDATE per review, matched on srid, with all of them inside
                                // a single transaction.
                                String sql = "update tInAppShareRoute set stars=" + bean.getStars()
                                        + ",reviews=" + bean.getReviews() + ",shares=" + bean.getShares() + " where srid=" + bean.getSrid();
                                routeDb.execSql(sql);
                            }
                            routeDb.commitTransaction();
                            routeDb.endTransaction();
                            // Sent only after the transaction ends, so the reload reads the new
                            // counts.
                            handler.sendEmptyMessage(68);
                        }
                    }
                }
            }).start();
        } else {
            Log.e("ChinaDriving", "Download Error:" + response.getMessage());
            activity.showTextSnackbar(response.getMessage());
        }
    }

    /***
     * 调整大小
     * @param width 宽度占屏幕的比例
     */
    private void sizeDialog(Dialog dialog, float width) {
        // Width is the given fraction of the display width, and height is a fixed 80 percent of
        // the display height. For example, a 1080 by 2000 display with 0.6 gives 648 by 1600. Both
        // callers run this after show().
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) (width * display.getWidth());
        params.height = (int) ((double) display.getHeight() * 0.8d);
        dialog.getWindow().setAttributes(params);
    }

    private void stopRefreshing() {
        // refreshLayout stays null until onCreateView runs.
        if (null != refreshLayout) {
            refreshLayout.setRefreshing(false);
        }
    }

    // 从数据库中加载轨迹数据并加入到列表中
    private void loadRoutes(int what, int type, int typeCode) {
        // While the database is missing or closed nothing is read, and the list keeps its current
        // rows.
        if (null == routeDb || !routeDb.isOpen()) {
            Log.d("ChinaDriving", "ARLF : null == myDB || !myDB.isOpen() = ");
            return;
        }
        // Callers pass the tab index as type. Tab clicks pass typeCode 0, except on the type tab.
        routes = routeDb.getGlobalRoutes(ChinaDrivingUtils.getRouteDisplayNumber(activity), type, typeCode, country);
        routeCount = routes.size();
        // The share time of the first row becomes the starting point for requestNewerRoutes.
        lastShareTime = routeCount > 0 ? routes.get(0).getShareTime() : 0;
        // Add a padding row at the header position
        if (headerPosition >= 0 && headerPosition <= routeCount)
            routes.add(headerPosition, new SharedRouteBean());

        // Reread on every load; onRouteClick also reads this list.
        sridList = routeDb.getStarredSrids();
        // Requires getStarredSrids to return an ArrayList, or the cast throws.
        ArrayList<Long> starredIds = (ArrayList<Long>) sridList;
        // If the adapter is null, then create it, otherwise just set the routes and update the list
        if (adapter == null) {
            // First load after onCreateView, so the adapter is bound to the ListView of this view.
            adapter = new SharedRouteAdapter(activity, routes, sridList, 2, itemButtonListener, this);
            listView.setAdapter(adapter);
        } else {
            adapter.setRoutes(routes, starredIds);
            adapter.notifyDataSetChanged();
            Log.d("ChinaDriving", "ActionViewExpanded:" + activity.isSearchOpen());
            // Keeps the list matching an open search query after the new rows are set.
            if (activity.isSearchOpen()) {
                parentFragment.applySearchFilter();
            }
            // Restore the list selection, keeping it within the loaded routes
            if (selectedPosition <= 0)
                listView.setSelection(0);
            else if (selectedPosition < routeCount)
                listView.setSelection(selectedPosition);
            else
                listView.setSelection(routeCount - 1);
        }
    }

    // 获得自从lastShareTime之后的路线
    private void requestNewerRoutes() {
        // The handler is set first so the uploader's replies reach this fragment.
        if (ChinaDrivingUtils.isNetworkConnected(activity)) {
            activity.routeUploader.setHandler(handler);
            activity.routeUploader.getSharedGroupRoutes(0L, lastShareTime);
        } else
            Log.e("ChinaDriving", "No Internet connection.");
    }

    // The reply (79) updates the counts and then asks for newer routes.
    private void requestStarsReviews() {
        if (ChinaDrivingUtils.isNetworkConnected(activity)) {
            activity.routeUploader.setHandler(handler);
            activity.routeUploader.getStarsReviews(0L);
        } else
            Log.e("ChinaDriving", "No Internet connection.");
    }

    /**
     * Same request as requestNewerRoutes but with share time 0; message 77 uses it when local rows
     * already exist.
     */
    private void requestAllRoutes() {
        if (ChinaDrivingUtils.isNetworkConnected(activity)) {
            activity.routeUploader.setHandler(handler);
            activity.routeUploader.getSharedGroupRoutes(
                    0L, 0L);
        } else
            Log.e("ChinaDriving", "No Internet connection.");
    }

    /**
     * Cases that end with break (77 without local rows, and 79) go on to requestNewerRoutes; every
     * other case returns.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            // 68 is sent when the worker thread in handleReviewsResponse has finished writing
            // counts. It reloads with the current tab, choosing All if no tab is selected.
            case 68:
                if (selectedTab < 0) {
                    selectTab(R.id.tvAllRoutes);
                    selectedTab = 0;
                }
                loadRoutes(5, selectedTab, typeCode);
                return;
            // 73 is posted 4 seconds after a swipe refresh, so the spinner stops even if no reply
            // comes.
            case 73:
                stopRefreshing();
                return;
            // 77 is the first load from the database, posted by onViewCreated.
            case 77:
                Log.d("ChinaDriving", "ARLF: firstly show ---");
                loadRoutes(1, selectedTab, typeCode);
                // With no local rows, break to requestNewerRoutes. If loadRoutes ran, it has just
                // set lastShareTime to 0.
                if (null == routes || 0 >= routeCount)
                    break;
                requestAllRoutes();
                return;
            // 78 carries a routes reply; handleRoutesResponse saves it and reloads the list.
            case 78:
                stopRefreshing();
                handleRoutesResponse(msg);
                return;
            // 79 carries a stars and reviews reply. The break then requests newer routes without
            // waiting for the worker thread.
            case 79:
                handleReviewsResponse(msg);
                break;
            // 198 and 199 report a parsing error and a network error.
            case 198:
                stopRefreshing();
                activity.showSnackbar(R.string.error_parsing_response);
                return;
            case 199:
                activity.showSnackbar(R.string.network_error);
                stopRefreshing();
                return;
            default:
                Log.v("ChinaDriving", "Unhandled message: " + msg.what);
                return;
        }
        requestNewerRoutes();
    }

    private void onCountrySelected(DialogInterface dialog, int which) {
        // which indexes countryCodes in the order the dialog showed them. selectedTab is 2 here
        // because the country tab opened the dialog.
        country = countryCodes[which];
        countryTab.setText(country);
        ChinaDrivingUtils.saveStringPref(activity, "PREFS_COUNTRY_OF_SELECTED_ROUTE", country);
        loadRoutes(10, selectedTab, typeCode);
    }

    private void onTypeSelected(DialogInterface dialog, int which) {
        // For example, which 2 gives typeCode 1103 and the label typeNames[2], so typeNames must
        // follow the code order from 1101.
        typeCode = 1101 + which;
        typeTab.setText(typeNames[which]);
        ChinaDrivingUtils.saveIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE", typeCode);
        loadRoutes(10, selectedTab, typeCode);
    }

    // 刷新路线
    private void refreshRoutes() {
        // Stars and reviews are requested first, and their reply (79) then asks for newer routes.
        // Message 73 stops the spinner after 4000 ms in case no reply comes.
        refreshLayout.setRefreshing(true);
        requestStarsReviews();
        handler.sendEmptyMessageDelayed(73, 4000);
    }

    // 显示路线细节
    private void onRouteClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows with srid zero or less open nothing.
        if (adapter.getRoutes().get(position).getSrid() <= 0)
            return;

        selectedPosition = position;
        List<SharedRouteBean> routes = adapter.getRoutes();
        selectedRoute = routes.get(selectedPosition);
        MyApplication.currentSharedRoute = selectedRoute;
        long srid = selectedRoute.getSrid();
        // srid is boxed to Long, so contains compares it by value with the starred srids.
        MyApplication.currentRouteStarred = sridList.contains(srid);

        // Result code 110 makes onActivityResult reload the list.
        startActivityForResult(photoIntent, 110);
    }

    protected void selectTab(int tabId) {
        // Selecting the current tab again does nothing. A selectedTabId of -1 means there is no
        // old highlight to clear.
        if (selectedTabId != tabId) {
            rootView.findViewById(tabId).setSelected(true);
            if (selectedTabId >= 0) {
                rootView.findViewById(selectedTabId).setSelected(false);
            }
            selectedTabId = tabId;
        }
    }

    // 使用期限已过则打开支付页面，否则设置路线的选中状态
    @Override
    public void onRouteChecked(long srid, boolean selected) {
        // Past the deadline the payment screen opens instead. The snackbar shows only when rows
        // changed and selected is set.
        if (ChinaDrivingUtils.isDeadlineReached(activity) && System.currentTimeMillis() > ChinaDrivingUtils.startDateMillis) {
            startActivity(new Intent(activity, MyPayjsActivity.class));
        } else if (routeDb.setShareRouteSelected(srid, selected) > 0 && selected)
            activity.showSnackbar(R.string.message_track_selected);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (110 == requestCode) {
            // Back from the photo screen, the list reloads with the current tab, or with All if no
            // tab is selected.
            if (selectedTab < 0) {
                selectTab(R.id.tvAllRoutes);
                selectedTab = 0;
            }
            loadRoutes(2, selectedTab, typeCode);
        } else if (104 == requestCode) {
            // Back from the detail screen, selectedRoute is still the row that opened it. Result
            // codes other than 3, 5 and 12 do nothing.
            String routeName = selectedRoute.getRouteName();
            long srid = selectedRoute.getSrid();
            switch (resultCode) {
                case 3:
                    // Success means at least one row was marked deleted, and only then is the list
                    // reloaded.
                    boolean ok = routeDb.markGroupRouteDeleted(0L, srid) > 0;
                    if (ok) {
                        activity.showTextSnackbar(getString(R.string.routeDeleted) + routeName);
                        Log.d("ChinaDriving", "route name:" + routeName + "," + srid + " is deleted!");

                        if (selectedTab < 0) {
                            selectTab(R.id.tvAllRoutes);
                            selectedTab = 0;
                        }
                        loadRoutes(3, selectedTab, typeCode);
                    } else {
                        activity.showTextSnackbar(getString(R.string.routeNotDeleted) + routeName);
                        Log.d("ChinaDriving", "route name:" + routeName + "," + srid + " is NOT deleted!");
                    }
                    break;

                case 5:
                    Intent shareIntent = new Intent(activity, RouteShareActivity.class);
                    shareIntent.putExtra("com.privilia.android.chinadriving.routeSrid", srid);
                    startActivity(shareIntent);
                    break;

                case 12:
                    // Set before MainActivity4 starts, while currentSharedRoute still holds this
                    // route.
                    MyApplication.recordMode = RouteStorageMode.SHARED;
                    startActivity(new Intent(activity, MainActivity4.class));
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // The All and photo tabs reload with typeCode 0 but leave the stored typeCode field
        // unchanged.
        if (v.getId() == R.id.tvAllRoutes) {
            selectTab(R.id.tvAllRoutes);
            selectedTab = 0;
            loadRoutes(10, 0, 0);
        } else if (v.getId() == R.id.tvPhotoRoutes) {
            selectTab(R.id.tvPhotoRoutes);
            selectedTab = 1;
            loadRoutes(10, 1, 0);
        }

        if (v.getId() == R.id.tvCountryRoutes) {
            selectTab(R.id.tvCountryRoutes);
            selectedTab = 2;
            countryClicks++;
            // The first click loads with the stored country; every later click opens the chooser.
            if (countryClicks == 1)
                loadRoutes(10, 2, 0);
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.country_routes);
                builder.setItems(countryCodes, (dialog, which)->{onCountrySelected(dialog, which);});
                Dialog dialog = builder.create();
                dialog.show();
                // Sized after show(), to 60 percent of the display width.
                sizeDialog(dialog, 0.6f);
            }
        } else if (v.getId() == R.id.tvTypeRoutes) {
            selectTab(R.id.tvTypeRoutes);
            selectedTab = 3;
            typeClicks++;
            // The first click loads only when the stored type code is 1101 or above. Otherwise,
            // and on every later click, the chooser opens.
            if (typeClicks == 1 && typeCode >= 1101)
                loadRoutes(10, 3, typeCode);
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.type_routes);
                builder.setItems(typeNames, (dialog, which)->{onTypeSelected(dialog, which);});
                Dialog dialog = builder.create();
                dialog.show();
                sizeDialog(dialog, 0.7f);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "ARLF : onCreate()---");
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        // Loaded here because onCreateView indexes typeNames to label the type tab, and onCreate
        // runs before onCreateView.
        typeNames = getResources().getStringArray(R.array.route_type_arrays2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ChinaDriving", "ARLF :  onCreateView---");
        rootView = inflater.inflate(R.layout.fragment_allroutes_list, container, false);
        // The parent must be a FragmentTrackList and the activity a MainActivity5, or these casts
        // throw.
        this.parentFragment = (FragmentTrackList) getParentFragment();
        this.activity = (MainActivity5) getActivity();
        headerPosition = parentFragment.secondaryTabType;
        this.photoIntent = new Intent(activity, RoutePhotoActivity3.class);
        // Shared with the activity, so extras from an earlier launch stay until they are
        // overwritten.
        this.detailIntent = activity.longPressRouteIntent;
        // Reset for the new view, so a restored selection never points into an earlier list.
        this.selectedPosition = -1;
        this.selectedTab = -1;
        this.selectedTabId = -1;
        LinearLayout chooseRoutesBar = (LinearLayout) rootView.findViewById(R.id.llRoutesChoose);
        this.allRoutesTab = (TextView) rootView.findViewById(R.id.tvAllRoutes);
        this.typeTab = (TextView) rootView.findViewById(R.id.tvTypeRoutes);
        this.countryTab = (TextView) rootView.findViewById(R.id.tvCountryRoutes);
        // -1 when no type is stored; the value is normalized before it indexes typeNames.
        typeCode = ChinaDrivingUtils.getIntPref(activity, "PREFS_TYPE_OF_SELECTED_ROUTE", -1);
        typeCode = ChinaDrivingUtils.normalizeRouteType(typeCode);
        this.typeTab.setText(typeNames[ChinaDrivingUtils.indexOfRouteType(typeCode)]);
        // Defaults to the country code of the device locale.
        country = ChinaDrivingUtils.getStringPref(activity, "PREFS_COUNTRY_OF_SELECTED_ROUTE", Locale.getDefault().getCountry());
        // Used by the country chooser until onViewCreated replaces it with getCountries while the
        // database is open.
        countryCodes = new String[]{"US", "ES", "FR", "BR", "AT", "NL"};
        countryTab.setText(country);
        this.allRoutesTab.setOnClickListener(this);
        this.typeTab.setOnClickListener(this);
        countryTab.setOnClickListener(this);
        rootView.findViewById(R.id.tvPhotoRoutes).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srAllRoutes);
        listView = (ListView) rootView.findViewById(R.id.lvAllRoutes);
        // A new ListView needs a new adapter, so the next loadRoutes creates one.
        adapter = null;
        // selectedTab was just set to -1, so the All tab is selected here.
        if (this.selectedTab < 0) {
            this.selectTab(R.id.tvAllRoutes);
            this.selectedTab = 0;
        } else {
            rootView.findViewById(selectedTabId).setSelected(true);
        }
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        refreshLayout.setOnRefreshListener(
                ()->{refreshRoutes();}
        );
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull to refresh works only while the list is at its top and no search is open.
                refreshLayout.setEnabled(activity.isSearchOpen() ? false : firstVisibleItem == 0);
                // Any scroll forgets the tapped position, so a later reload selects the top row
                // instead of jumping back.
                selectedPosition = -1;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard whenever the scroll state changes, for example after typing a
                // search.
                activity.hideKeyboard();
            }
        });
        listView.setOnItemClickListener(
                (adapterView, view, position, id)->{onRouteClick(adapterView, view, position, id);}
        );
        listView.setOnItemLongClickListener(
                (adapterView, view, position, id)->{return onRouteLongPress(adapterView, view, position, id);}
        );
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
    public void onPause() {
        super.onPause();
        Log.d("ChinaDriving", "ARLF :  onPause---");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaDriving", "ARLF :  onResume---");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops queued replies and the pending 4 second timeout, so none of them act on a stopped
        // fragment.
        handler.removeMessages(78);
        handler.removeMessages(79);
        handler.removeMessages(68);
        handler.removeMessages(73);
        handler.removeMessages(199);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        Log.d("ChinaDriving", "ARLF : onViewCreated()---");
        rootView.setBackgroundColor(Color.WHITE);
        // The database belongs to the activity. Every use here checks isOpen first, and this class
        // never opens or closes it.
        this.routeDb = activity.trackDb;
        if (null != routeDb && routeDb.isOpen()) {
            countryCodes = routeDb.getCountries();
            // Starts the first load through message 77; nothing loads if the database is closed.
            handler.sendEmptyMessage(77);
        }
    }
}

/*
 * Keeps two list views, recorded routes and saved markers, in step with what is drawn on the map.
 * A click on a marker row toggles the bean's selected flag and row background, then adds or
 * removes its map marker, which markerIdMap tracks by marker id. A click on a route row posts a
 * message to RecordHandler, whose handleRouteMessage draws or erases the route's overlay, kept in
 * routeOverlays by route id, and selects or unselects every listed marker recorded in that route's
 * time span. loadLists creates markerIdMap and routeOverlays and fills both lists when the
 * database is open, so it must run before the tab, selection and marker methods that dereference
 * them. The ids of selected markers are stored as one ';'-joined preference string, which
 * restoreSelectedMarkers later replays as row clicks.
 */
package com.privilia.android.chinadriving.record;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.TrackOverlay;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.io.kml.MarkerKmlWriter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the lists of recorded routes and markers
 *  and their overlays on the map.
 */
public class RouteMarkerPanel {
    private static final String TAG = "ChinaDriving";


    /**
     * The latest route record selected,
     * will be displayed on map.
     */
    private MyRouteBean selectedRoute = null;
    /**
     * Routes shown in the route list, in the order given by getRecentRoutes; a list index is also
     * the row position that every performItemClick call here passes.
     */
    private ArrayList<MyRouteBean> routes = null;

    /**
     * Markers shown in the marker list; list index equals adapter row position, and each bean's
     * selected flag is changed together with adding or removing its map marker.
     */
    private List<MarkerBean> markers;
    /**
     * The marker last clicked, saved or opened through its row button; rename, delete, reselect
     * and the getCurrent* methods act on it, and it stays null until one of those happens.
     */
    private MarkerBean selectedMarker;
    private long selectedMarkerId;
    /**
     * -1 until a marker row is clicked or a new marker is saved at row 0.
     */
    private int selectedMarkerPosition = -1;
    /**
     * Route id (getLid) to the overlay drawn for that route; loadRouteList replaces the map, so
     * overlays drawn before a reload are only reachable if cleared first.
     */
    private Map<Long, TrackOverlay> routeOverlays;

    private MainActivity4 activity;
    private LinearLayout routeListLayout,
            markerListLayout;

    private MarkerListAdapter markerAdapter;
    private RouteListAdapter routeAdapter;

    /**
     * Route clicks post messages here instead of drawing at once, so the overlay work runs after
     * the click callback returns, on the looper of the thread that built the panel.
     */
    private final Handler handler = new RecordHandler(this);
    private TextView hintText;
    /**
     * One Intent reused for every marker button click; each click overwrites the same four extras.
     */
    private Intent intent;


    /** Maps the markers shown on the map to their ids. */
    private MarkerIdMap markerIdMap;

    private ListView routeListView, markerListView;

    private RouteDatabase dataManager;

    private CheckBox alwaysCenterBox;
    /**
     * Starts at -1 so the first selectTab call finds no earlier tab button to unselect.
     */
    private int currentTabId = -1;
    /**
     * Lower bound of the time window for both marker loads; the upper bound is the current time at
     * the moment of loading.
     */
    private long startTimestamp;

    /**
     * Only caches views and wires the two row click listeners; routes and markers stay null until
     * loadLists runs.
     */
    RouteMarkerPanel(MainActivity4 activity, RouteDatabase routeDb){
        this.activity = activity;
        this.dataManager = routeDb;

        this.intent = new Intent(this.activity, LongPressRouteListActivity.class);

        this.routeListLayout = (LinearLayout) activity.findViewById(R.id.llRouteList);
        this.markerListLayout= (LinearLayout) activity.findViewById(R.id.llMarkerList);
        this.routeListView = (ListView) activity.findViewById(R.id.lvRouteList);
        this.markerListView = (ListView) activity.findViewById(R.id.lvMarkerList);
        this.hintText = (TextView) activity.findViewById(R.id.tvHintOfNothing);
        CheckBox cbxShowMap = (CheckBox) activity.findViewById(R.id.cbxGotoMap);
        this.alwaysCenterBox = (CheckBox) activity.findViewById(R.id.cbxAlwaysCenter);
        this.startTimestamp = ChinaDrivingUtils.getDateMillis(2018, 1, 1);

        bindRouteListClicks();
        bindMarkerListClicks();
    }

    /**
     * msg.obj is the route bean whose row was clicked. Showing selects the markers in the route's
     * time span before drawing the route, and removing erases the route before unselecting those
     * markers; both use the route's begin and end times as the span.
     */
    private void handleRouteMessage(Message msg) {
        MyRouteBean clickedRoute = (MyRouteBean) msg.obj;
        switch (msg.what) {
            case EVENT_SHOW_ON_MAP:
                setMarkersSelectedInRange(true, clickedRoute.getBeginTime(), clickedRoute.getEndTime());
                addRouteOverlay(clickedRoute);
                break;
            case EVENT_REMOVE_ON_MAP:
                removeRouteOverlay(clickedRoute);

                setMarkersSelectedInRange(false, clickedRoute.getBeginTime(), clickedRoute.getEndTime());
                break;
            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Toggles one marker per row click: flag, row background and map marker change together, then
     * the whole selection is written to the preferences. Positions at or past the end of markers
     * are ignored.
     */
    private void bindMarkerListClicks() {
        this.markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (markers != null && markers.size() > 0 && position < markers.size()) {
                    // Once ChinaDrivingUtils reports the deadline, the click is handed to the
                    // activity and no selection changes.
                    if (ChinaDrivingUtils.isDeadlineReached(activity)) {
                        activity.onDeadlineReached();
                        return;
                    }

                    // The selected* fields are set before toggling, so later rename or delete
                    // calls act on this marker even when this click unselected it.
                    selectedMarkerPosition = position;
                    selectedMarker = markers.get(position);
                    selectedMarkerId = selectedMarker.getMid();

                    if (selectedMarker.getSelected()) {
                        selectedMarker.setSelected(false);
                        // Resource 0 clears the row's background.
                        view.setBackgroundResource(0);

                        removeMarkerOverlay(selectedMarkerId);
                    } else {
                        selectedMarker.setSelected(true);
                        view.setBackgroundResource(R.color.route_marker_row_clicked_background);

                        addMarkerOverlay(selectedMarker, selectedMarkerId, selectedMarkerPosition);
                    }
                    // Rewrites the full preference on each click; e.g. markers 5 and 9 selected
                    // give "5;9".
                    saveSelectedMarkers();
                }
            }
        });
    }

    /**
     * Toggles a route on each row click; the drawing and erasing are deferred to the handler
     * through EVENT_SHOW_ON_MAP and EVENT_REMOVE_ON_MAP messages that carry the clicked bean.
     */
    private void bindRouteListClicks() {
        this.routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (routes != null && routes.size() > 0 && position < routes.size()) {
                    if (ChinaDrivingUtils.isDeadlineReached(activity)) {
                        activity.onDeadlineReached();
                        return;
                    }


                    selectedRoute = routes.get(position);
                    // Every route row click, whether selecting or unselecting, clears the
                    // application-wide current route.
                    MyApplication.currentRoute = null;


                    if (selectedRoute.getSelected()) {
                        selectedRoute.setSelected(false);

                        view.setBackgroundResource(0);

                        Message msg = handler.obtainMessage(EVENT_REMOVE_ON_MAP, selectedRoute);
                        handler.sendMessage(msg);


                    } else {
                        selectedRoute.setSelected(true);

                        view.setBackgroundResource(R.color.route_marker_row_clicked_background);

                        Message msg = handler.obtainMessage(EVENT_SHOW_ON_MAP, selectedRoute);
                        handler.sendMessage(msg);

                        // performClick is used rather than setChecked so the box's own click
                        // listener also runs when showing a route turns always-center off.
                        if (alwaysCenterBox.isChecked()) {
                            // uncheck the "always center" box
                            alwaysCenterBox.performClick();
                        }
                    }
                }
            }
        });
    }

    /**
     * Clear route overlays on the map and unselect the routes in the list.
     */
    private void clearRouteSelection() {
        // Returns early when loadRouteList has never run.
        if (routeOverlays == null)
            return;
        for (Long id : routeOverlays.keySet()) {
            TrackOverlay overlay = routeOverlays.get(id);
            if (overlay != null) {
                // Each overlay is reset in place; the map entries are dropped all at once at the
                // end.
                overlay.reset();
            }
        }

        if (routes != null) {
            for (int i = 0; i < routes.size(); i++) {
                if (routes.get(i).getSelected()) {
                    routes.get(i).setSelected(false);
                    View routeRow = routeAdapter.getView(i, null, null);
                    routeRow.setBackgroundResource(0);
                }
            }
        }
        // notifyDataSetChanged makes the ListView ask the adapter for its visible rows again.
        routeAdapter.notifyDataSetChanged();
        routeOverlays.clear();
    }

    /**
     * Remove the overlay of a route from the map.
     * @param route
     */
    private void removeRouteOverlay(MyRouteBean route) {
        // A route whose drawRoute call returned null has no entry, so only the map lookup and an
        // empty remove happen.
        long rid = route.getLid();
        TrackOverlay overlay = routeOverlays.get(rid);

        if (overlay != null) {
            overlay.reset();
        }
        routeOverlays.remove(rid);
    }

    public void loadLists() {
        this.loadRouteList();
        this.loadMarkerList();
    }

    /**
     * Same as loadMarkerList except the database returns markers ordered according to range.
     * markerIdMap is replaced before the open check, so it starts empty even when the database is
     * closed and the old list stays.
     */
    public void loadMarkerListByRange(int range) {
        markerIdMap = new MarkerIdMap();

        if (dataManager == null || !dataManager.isOpen())
            return;

        long endTimestamp = System.currentTimeMillis();

        markers = dataManager.getSortedMarkers(startTimestamp, endTimestamp, range);
        markerAdapter = new MarkerListAdapter(this.activity, markers, true, markerClickListener);
        markerListView.setAdapter(markerAdapter);
    }

    private void loadMarkerList() {
        markerIdMap = new MarkerIdMap();

        if (dataManager == null || !dataManager.isOpen())
            return;

        // to today
        long endTimestamp = System.currentTimeMillis();

        // All markers recorded between startTimestamp and the current time.
        markers = dataManager.getMarkers(startTimestamp, endTimestamp);

        // The adapter receives markerClickListener, which reads a row position from the tag of the
        // clicked view.
        markerAdapter = new MarkerListAdapter(this.activity, markers, true, markerClickListener);
        markerListView.setAdapter(markerAdapter);
    }

    /**
     * Attached by the adapter to a view within each marker row. It opens
     * LongPressRouteListActivity for the marker at the view's tagged position, passing its title,
     * color and id as extras; the answer returns to the activity's onActivityResult under request
     * code 118.
     */
    private View.OnClickListener markerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be an Integer row index; a missing tag makes the unboxing throw.
            int position = ((Integer) v.getTag()).intValue();

            if (markers == null || markers.size() < 1)
                return;

            if (ChinaDrivingUtils.isDeadlineReached(activity)) {
                activity.onDeadlineReached();
                return;
            }
            selectedMarkerPosition = position;
            selectedMarker = markers.get(position);
            selectedMarkerId = selectedMarker.getMid();

            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_click_infowindow");
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedMarker.getTitle());
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerColorId", selectedMarker.getColor());
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerBeanId", selectedMarkerId);
            activity.startActivityForResult(intent, 118);
        }
    };

    /**
     * Set the selected status of all markers within [startTimeMillis, endTimeMillis].
     * @param selected
     * @param startTimeMillis
     * @param endTimeMillis
     */
    private void setMarkersSelectedInRange(boolean selected, long startTimeMillis, long endTimeMillis) {
        // timestamp only measures the duration of the pass for the debug log line.
        long timestamp = System.currentTimeMillis();
        // Queries the database for markers in the span, then finds each one in the in-memory list
        // by id; ids not present in the list are skipped.
        ArrayList<MarkerBean> mbs = dataManager.getMarkers(startTimeMillis, endTimeMillis);
        int scanStartIndex = 0;

        for (int i = 0; i < mbs.size(); i++) {
            long markerId = mbs.get(i).getMid();

            for (int j = scanStartIndex; j < markers.size(); j++) {
                MarkerBean mb = markers.get(j);
                // match one marker
                if (markerId == mb.getMid()) {
                    // The search for the next id starts from this row, so it only looks at rows
                    // from here on; e.g. matches at rows 2 and 5 make the second search begin at
                    // row 2.
                    scanStartIndex = j;
                    // Only markers whose flag differs are touched, so a marker already selected by
                    // a click or by another route is not added to the map a second time.
                    if (selected != mb.getSelected()) {
                        mb.setSelected(selected);
                        View markerRow = markerAdapter.getView(j, null, null);
                        markerRow.setBackgroundResource(selected ? R.color.route_marker_row_clicked_background : 0);

                        if (selected) {
                            addMarkerOverlay(mb, markerId, j);
                        } else {
                            removeMarkerOverlay(markerId);
                        }
                    }
                    break;
                }
            }
        }
        // A single notifyDataSetChanged after the loop refreshes every changed row.
        markerAdapter.notifyDataSetChanged();

        Log.d(TAG, "setMarkersSelected:" + selected + ", time:" +
                (System.currentTimeMillis() - timestamp) + "ms");
    }

    /**
     * Load recent routes info.
     */
    private void loadRouteList() {
        // routeOverlays is replaced even when the database is closed; routes then keeps its
        // earlier value.
        routeOverlays = new HashMap<>();
        if (dataManager == null || !dataManager.isOpen())
            return;
        // Loads as many of the most recent routes as getRouteDisplayNumber allows.
        routes = dataManager.getRecentRoutes(
                ChinaDrivingUtils.getRouteDisplayNumber(activity));

        routeAdapter = new RouteListAdapter(this.activity, routes, true);
        routeListView.setAdapter(routeAdapter);
    }

    /**
     * Switch the tab button.
     * @param buttonId
     */
    public void selectTab(int buttonId) {
        // Marks this button selected and the previous tab button unselected, then shows the
        // matching list, or the hint when that list is empty. markers or routes must be loaded for
        // the chosen tab, since their size is read directly. Calling it with the current id, as
        // prependLatestRoute does, only refreshes visibility.
        View tabButton = this.activity.findViewById(buttonId);
        tabButton.setSelected(true);
        if (currentTabId != buttonId &&
                this.activity.findViewById(currentTabId) != null )
            this.activity.findViewById(currentTabId).setSelected(false);

        // An id that is neither tab only changes button states and currentTabId.
        if (buttonId == R.id.tvMarkerList) {

            boolean noMarker = this.markers.size() < 1;
            hintText.setText(R.string.hint_tap_mark);
            hintText.setVisibility(noMarker ? View.VISIBLE : View.GONE);
            routeListLayout.setVisibility(View.GONE);
            markerListLayout.setVisibility(noMarker ? View.GONE : View.VISIBLE);
        } else if (buttonId == R.id.tvRouteList){
            boolean noRoute = this.routes.size() < 1;
            hintText.setText(R.string.hint_record);
            hintText.setVisibility(noRoute ? View.VISIBLE : View.GONE);
            routeListLayout.setVisibility(noRoute ? View.GONE : View.VISIBLE);
            markerListLayout.setVisibility(View.GONE);
        }
        currentTabId = buttonId;
    }


    /**
     * Every marker ends up selected, so the stored string lists all ids in list order, e.g.
     * "3;7;8". Markers that were already selected keep their existing map marker and are not drawn
     * again.
     */
    public void selectAllMarkers(){
        if (this.markers != null) {
            StringBuilder sb = new StringBuilder(2000);
            Log.d("ChinaDriving", "Begin to select all markers---");

            ProgressDialog progressDialog = new ProgressDialog(this.activity);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Progress");
            progressDialog.setMessage("Progress---");
            progressDialog.show();

            int i = 0;
            for (MarkerBean mb : this.markers) {
                if (!mb.getSelected()) {
                    mb.setSelected(true);
                    View markerRow = this.markerAdapter.getView(i, null, null);
                    markerRow.setBackgroundResource(R.color.route_marker_row_clicked_background);
                    this.addMarkerOverlay(mb, mb.getMid(), i);
                }
                // ';' goes before every id except the first.
                if (i > 0)
                    sb.append(";");
                sb.append(mb.getMid());
                i++;
            }

            markerAdapter.notifyDataSetChanged();
            ChinaDrivingUtils.saveStringPref(this.activity,
                    "pref_multi_selection_marker_id_string", sb.toString());

            progressDialog.dismiss();

            Log.d("ChinaDriving", "End to select all markers---");
        }
    }

    /**
     * Select every route in the list that is not selected yet.
     */
    public void selectAllRoutes(){
        // performItemClick sends each unselected route through the same listener as a tap,
        // including the deadline check and the queued show message.
        if (this.routes != null) {
           int i = 0;
            for (MyRouteBean route : this.routes) {
                if (!route.getSelected()){
                    // The item id passed is the route's lid.
                    routeListView.performItemClick(this.routeAdapter.getView(i, null, null), i, route.getLid());
                    routeAdapter.notifyDataSetChanged();
                }
                i++;
            }
        }
    }

    /**
     * Stores an empty string, which restoreSelectedMarkers treats as nothing to restore.
     */
    public void unselectAllMarkers(){
        if (this.markers != null) {
            Log.d("ChinaDriving", "Begin to unselect all markers---");
            int i = 0;
            for (MarkerBean mb : this.markers) {
                if (mb.getSelected()){
                    mb.setSelected(false);
                    View markerRow = this.markerAdapter.getView(i, null, null);
                    markerRow.setBackgroundResource(0);
                    this.removeMarkerOverlay(mb.getMid());
                }
                i++;
            }

            markerAdapter.notifyDataSetChanged();
            ChinaDrivingUtils.saveStringPref(this.activity,
                    "pref_multi_selection_marker_id_string", "");
            Log.d("ChinaDriving", "End to unselect all markers---");
        }
    }

    /**
     * Clicking a selected row toggles it off and queues EVENT_REMOVE_ON_MAP, which also unselects
     * the markers in that route's span.
     */
    public void unselectAllRoutes(){
        if (this.routes != null) {
            int i=0;
            for (MyRouteBean route : this.routes) {
                if (route.getSelected()){
                    routeListView.performItemClick(this.routeAdapter.getView(i, null, null), i, route.getLid());
                    routeAdapter.notifyDataSetChanged();
                }
                i++;
            }

        }
    }

    /**
     * Add the latest saved route to the top of the list and select it.
     */
    public void prependLatestRoute(){
        // Fetches only the newest route and inserts it at row 0 without checking whether routes
        // already holds it.
        ArrayList<MyRouteBean> latestRoutes = this.dataManager.getRecentRoutes(1);
        if (latestRoutes.size() > 0){
            this.routes.add(0, latestRoutes.get(0));
            this.routeAdapter.notifyDataSetChanged();
            // the tab shown takes the list in place of its hint
            selectTab(currentTabId);
            // Clicking row 0 selects and draws the new route through the usual row listener.
            this.routeListView.performItemClick(this.routeAdapter.getView(0, null, null), 0, latestRoutes.get(0).getLid());
        }
    }


    /**
     * Clear all selections displayed on the map.
     */
    public void clearAllSelections() {
        // Clearing must run before reloading. loadLists replaces markerIdMap and routeOverlays,
        // and the old map markers and overlays could no longer be reached to remove them.
        this.clearSelection();
        this.loadLists();
    }


    /**
     * Save the ids of the selected markers to the preferences,
     * so that the selection can be restored later.
     *
     * @return the number of selected markers
     */
    public int saveSelectedMarkers() {
        // Walks markers in list order. With nothing selected it stores an empty string and returns
        // 0.
        int count = 0;
        StringBuilder sb = new StringBuilder(100);
        for (MarkerBean mb : this.markers) {
            if (mb.getSelected()) {
                // count++ > 0 is true from the second selected marker on, so ';' appears only
                // between ids.
                if (count++ > 0)
                    sb.append(";");
                sb.append(String.valueOf(mb.getMid()));
            }
        }
        ChinaDrivingUtils.saveStringPref(this.activity,
                "pref_multi_selection_marker_id_string", sb.toString());
        return count;
    }

    /**
     * Clear all overlays from the map.
     */
    public void clearSelection() {
        // Routes are cleared before markers; each part uses its own map and list.
        clearRouteSelection();
        clearMarkerSelection();
    }

    /**
     * Remove markers from the map
     */
    public void clearMarkerSelection() {
        // markerIdMap is cleared last because this loop walks its markers.
        for (Marker marker: this.markerIdMap.getMarkers()) {
            if (marker != null) {
                marker.remove();
            }
        }
        // set the list to unselected
        for (int i = 0; i < this.markers.size(); i++) {
            if (this.markers.get(i).getSelected()) {
                this.markers.get(i).setSelected(false);
                View view = this.markerAdapter.getView(i, null, null);
                view.setBackgroundResource(0);
            }
        }
        this.markerAdapter.notifyDataSetChanged();

        this.markerIdMap.clear();
    }

    // copy the selected markers to MyApplication.markers
    public void collectSelectedMarkers() {
        // The new list holds the same bean objects as markers, not copies, so later changes to
        // their flags or titles also show through MyApplication.markers.
        MyApplication.markers = new ArrayList<>();
        for (MarkerBean mb : this.markers) {
            if (mb.getSelected())
                MyApplication.markers.add(mb);
        }
    }

    /**
     * Show route on mapping view.
     * @param route
     */
    private void addRouteOverlay(MyRouteBean route) {

        if (route != null) {
            // A null result from drawRoute leaves the route without an entry, so removing it later
            // changes nothing on the map.
            TrackOverlay overlay = this.activity.drawRoute(route);
            if (overlay != null) {
                routeOverlays.put(route.getLid(), overlay);
            }
        }
    }

    /**
     * Show one marker on the map.
     * @param clickedMarker
     * @param markerId
     * @param markerPosition
     */
    private void addMarkerOverlay(MarkerBean clickedMarker, long markerId, int markerPosition) {
        // The marker's id is the key that removeMarkerOverlay and getCurrentMarker look up later.
        Marker marker = this.activity.addMarkerToMap(clickedMarker);
        if (marker != null) {
            this.markerIdMap.put(marker, markerId);
        }
    }

    /**
     * This is for removing one marker.
     * @param markerId
     */
    private void removeMarkerOverlay(long markerId) {
        // An id with no tracked map marker, never drawn or already removed, is ignored.
        Marker marker = this.markerIdMap.getMarker(markerId);
        if (marker != null) {
            marker.remove();

            this.markerIdMap.remove(marker, markerId);
        }
    }

   /**
    * Message codes shared by the route row listener and handleRouteMessage; they only need to
    * differ from each other.
    */
   private static final int EVENT_SHOW_ON_MAP = 301;
   private static final int EVENT_REMOVE_ON_MAP = 302;

    /**
     * Counts over the loaded list, so markers must be loaded first.
     */
    public int countSelectedMarkers(){
        int count = 0;
        for (MarkerBean mb : this.markers){
            if (mb.getSelected())
                count ++;
        }
        return count;
    }

    public boolean isCurrentMarkerSelected(){
        // selectedMarker is null until a marker row or button is clicked or a marker is saved.
        return this.selectedMarker.getSelected();
    }
    /**
     * Click the current marker row again to toggle its selection.
     */
    public void reselectCurrentMarker(){

        // Goes through the row click listener, so the toggle also updates the map and rewrites the
        // saved selection.
        View view = this.markerAdapter.getView(this.selectedMarkerPosition, null, null);
        this.markerListView.performItemClick(view, this.selectedMarkerPosition, this.selectedMarkerId);
        this.markerAdapter.notifyDataSetChanged();
    }

    /**
     * Restore the marker selection saved in the preferences.
     */
    public void restoreSelectedMarkers(){
        // Replays a row click for each saved id found in the list. A click toggles, so markers
        // already selected before this call end up unselected; each click also rewrites the
        // preference as the loop goes on.
        if (this.markers != null && this.markers.size() >= 1) {
            long mid = 0;
            String savedIds = ChinaDrivingUtils.getStringPref(this.activity,
                    "pref_multi_selection_marker_id_string", "");
            if (savedIds.equals(""))
                return;
            String[] ids = savedIds.split(";");
            if (ids == null || ids.length < 1) return;

            ArrayList<Long> selectedIds = new ArrayList<>(ids.length);
            for (String id : ids) {
                // Entries that are not numbers are logged and dropped; e.g. "4;x;9" restores 4 and
                // 9.
                try{
                    selectedIds.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "parse Long error:" + id, e);
                }
            }
            for (int i = 0; i < selectedIds.size(); i++) {
                mid = selectedIds.get(i);
                for (int j = 0; j < this.markers.size(); j++) {
                    if (mid == this.markers.get(j).getMid()) {
                        View view = this.markerAdapter.getView(j, null, null);
                        this.markerListView.performItemClick(view, j, mid);
                        break;
                    }
                }
            }
            if (selectedIds.size() > 0) {
                markerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear search by lid; an id not in the list changes nothing. A found route is toggled, so
     * one that is already selected gets unselected.
     */
    public void selectRouteById(long clickedRouteId){
        int position = 0;
        for (position = 0; position < this.routes.size(); position++){
            if (clickedRouteId == this.routes.get(position).getLid())
                break;
        }
        // The loop ends with position equal to the size only when no route matched.
        if (position == this.routes.size()){
            position = -1;
        }
        if (position > -1) {
            this.routeListView.performItemClick(routeAdapter.getView(position, null, null), position, clickedRouteId);
            this.routeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the current marker is not tracked on the map.
     */
    public Marker getCurrentMarker(){
        return this.markerIdMap.getMarker(this.selectedMarkerId);
    }

    public LatLng getCurrentMarkerPosition(){
        // Built from the bean's stored coordinates, not from a map marker.
        return new LatLng(selectedMarker.getLatitude(), selectedMarker.getLongitude());
    }

    /**
     * The Marker is already on the map. This stores it in the database, puts a selected bean for
     * it at row 0 and tracks it in markerIdMap; a -1 id from saveMarker leaves list and map
     * tracking untouched.
     */
    public void saveNewMarker(Marker marker, String name, int colorId, long userSpotId) {
        LatLng position = marker.getPosition();

        long markerId = this.dataManager.saveMarker(userSpotId,
                position.latitude, position.longitude, name, colorId);
        if (markerId == -1) {
            Log.e(TAG, "ERROR in saving marker.");
            return;
        }
        selectedMarkerId = markerId;
        selectedMarker = new MarkerBean(markerId, position.latitude, position.longitude, name, "", colorId, userSpotId, true);
        // The new bean is prepended below, so its row is 0.
        selectedMarkerPosition = 0;

        this.markers.add(0, selectedMarker);
        selectedMarker.setSelected(true);
        View view = this.markerAdapter.getView(0, null, null);
        view.setBackgroundResource(R.color.route_marker_row_clicked_background);
        this.markerAdapter.notifyDataSetChanged();
        hintText.setVisibility(View.GONE);

        this.markerIdMap.put(marker, markerId);
        Log.d(TAG, "one marker saved:" + name);
    }

    public void deleteMarker(Marker marker) {
        // getId gives -1 for a Marker not tracked here; then nothing is deleted.
        long markerId = this.markerIdMap.getId(marker);
        if (markerId == -1)
            return;

        MarkerBean mb = null;
        for (MarkerBean bean : this.markers) {
            if (bean.getMid() == markerId) {
                mb = bean;
                break;
            }
        }
        if (mb != null) {
            this.markers.remove(mb);
            this.markerAdapter.notifyDataSetChanged();
        }
        // With the last marker gone, the tap hint replaces the empty list.
        if (this.markers.size() < 1) {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(R.string.hint_tap_mark);
            markerListLayout.setVisibility(View.GONE);
        }

        this.markerIdMap.remove(marker, markerId);
        // The database delete runs while the log text is built, so removing this log line would
        // also remove the delete. marker.remove() is not called here.
        Log.d(TAG, "===marker deleted:" + this.dataManager.deleteMarker(markerId));
    }

    public void deleteCurrentMarker() {
        // The row is looked up again, as rows inserted or removed since the selection shift it.
        selectedMarkerPosition = this.markers.indexOf(selectedMarker);
        if (selectedMarkerPosition >= 0) {
            this.dataManager.deleteMarker(selectedMarkerId);
            this.markers.remove(selectedMarkerPosition);
            this.markerAdapter.notifyDataSetChanged();

            if (this.markers.size() < 1) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(R.string.hint_tap_mark);
                markerListLayout.setVisibility(View.GONE);
            }
            // Takes the map marker off only if it is tracked in markerIdMap.
            this.removeMarkerOverlay(selectedMarkerId);
        } else {
            this.activity.showMessage("Error of marker list, exit the app and restart. ");
        }
    }

    /**
     * Updates the bean in place and its database row; the database update runs inside the log
     * call, as in deleteMarker.
     */
    public void renameCurrentMarker(String name, int colorId) {
        selectedMarker.setColor(colorId);
        selectedMarker.setTitle(name);
        this.markerAdapter.notifyDataSetChanged();
        Log.d(TAG, "The marker is renamed:" + name + ", result:" +
                this.dataManager.updateMarkerDesc(selectedMarkerId, name, colorId));
    }

    /**
     * Rename the given marker in the list and in the DB.
     * @param marker
     * @param name
     * @param colorId
     */
    public void renameMarker(Marker marker, String name, int colorId) {
        // Every bean with a matching id is renamed, as the loop does not stop at the first match.
        long markerId = this.markerIdMap.getId(marker);
        if (markerId == -1)
            return;

        for (MarkerBean bean : this.markers) {
            if (bean.getMid() == markerId) {
                bean.setColor(colorId);
                bean.setTitle(name);
                this.markerAdapter.notifyDataSetChanged();
            }
        }
        Log.d(TAG, "The marker is renamed:" + name + ", result:" +
                this.dataManager.updateMarkerDesc(markerId, name, colorId));
    }

    public void exportMarkers() {
        // The writer gets the whole loaded list, selected or not; the message shows the count and
        // file path the writer reports.
        MarkerKmlWriter writer = new MarkerKmlWriter(this.activity, this.markers);
        writer.export();
        this.activity.showMessage(this.activity.getString(R.string.hint_export_markers,
                writer.getMarkerCount(), writer.getFilePath()));
    }

    /**
     * Passes route messages to the panel while it is still referenced.
     */
    private static class RecordHandler extends Handler {
        /**
         * Holds the panel weakly so queued messages do not keep it alive; a message that arrives
         * after the panel is collected is only logged.
         */
        private final WeakReference<RouteMarkerPanel> panelRef;

        RecordHandler(RouteMarkerPanel panel) {
            panelRef = new WeakReference<>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            RouteMarkerPanel panel = panelRef.get();
            if (panel != null) {
                panel.handleRouteMessage(msg);
            } else {
                Log.e(TAG, "RLML: WeakReference is GCed====");
            }
        }
    }

}

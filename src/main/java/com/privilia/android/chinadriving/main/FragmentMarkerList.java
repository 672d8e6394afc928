/*
 * Lists the saved map markers from the activity's route database and lets the user filter, sort,
 * select, delete, rename, recolour and export them. markers holds the full list loaded from the
 * database, while visibleMarkers is re-read from the adapter before each action, so bulk actions
 * touch only the markers the current search leaves in view. Each row's overflow button starts an
 * activity through the activity's shared intent with request code 118, and onActivityResult
 * applies the delete (result 3) or the edit (result 4). The fragment registers itself on
 * MainActivity5 and attaches to its search view once that view exists, retrying on the handler.
 */
package com.privilia.android.chinadriving.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.io.kml.MarkerKmlWriter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the click listener for the bottom buttons and as the query listener for the activity's
 * search view.
 */
public class FragmentMarkerList extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {
    private ListView listView;
    private MarkerListAdapter adapter;
    /**
     * selectedMarker, selectedMarkerId and selectedIndex are set by a row's overflow click and
     * read back in onActivityResult.
     */
    private MarkerBean selectedMarker;
    private long selectedMarkerId;
    protected MainActivity5 mainActivity;
    private RouteDatabase markerDatabase;
    /**
     * Full list from the database, kept in step with deletions so an empty list can switch to the
     * hint text.
     */
    private List<MarkerBean> markers;
    private List<MarkerBean> visibleMarkers;
    private Intent actionIntent;
    private int selectedIndex = -1;
    private String queryText;
    /**
     * Each press of the select-all button flips between select and unselect based on this count's
     * parity.
     */
    private int selectAllTimes = 0;
    private View listContainer;
    private TextView hintOfNothing;

    /**
     * Called by the adapter when a row's selection changes, with the marker id and its new state.
     */
    public interface MarkerSelectionListener {
        public void onMarkerSelectionChanged(long markerId, boolean selected);
    }

    /**
     * Holds the fragment weakly so delayed search-view retries do not keep it reachable; a message
     * that arrives after collection is only logged.
     */
    private static class MarkerListHandler extends Handler {
        private final WeakReference<FragmentMarkerList> markerListRef;

        public MarkerListHandler(FragmentMarkerList fragmentMarkerList) {
            markerListRef = new WeakReference<FragmentMarkerList>(fragmentMarkerList);
        }

        @Override
        public void handleMessage(Message message) {
            FragmentMarkerList f = markerListRef.get();
            if (null != f) {
                f.dispatchMessage(message);
            } else {
                Log.e("ChinaDriving", "FML: WeakReference is GCed====" + message.what);
            }
        }
    }

    protected final Handler handler = new FragmentMarkerList.MarkerListHandler(this);

    /**
     * Message 12 is the only one handled: it retries attaching to the search view.
     */
    private void dispatchMessage(Message message) {
        if (message.what == 12) {
            setupSearchView();
        } else {
            Log.v("ChinaDriving", "Unhandled message: " + message.what);
        }
    }

    /**
     * Reloads from the database in the given order and reapplies the current query, so a search
     * stays in effect after sorting.
     */
    private void sortMarkers(int type) {
        markers = markerDatabase.getSortedMarkers(0, System.currentTimeMillis(), type);
        adapter = new MarkerListAdapter(mainActivity, markers, onClickMarkerMenu, adapterSelectionListener);
        listView.setAdapter(adapter);
        applyQueryFilter();
    }

    private final View.OnClickListener onClickMarkerMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position in the adapter's current, possibly filtered, list, so it
            // indexes visibleMarkers and not markers.
            int index = (Integer) v.getTag();
            visibleMarkers = adapter.getMarkers();
            if (visibleMarkers != null && visibleMarkers.size() > 0) {
                selectedIndex = index;
                selectedMarker = visibleMarkers.get(index);
                selectedMarkerId = selectedMarker.getMid();
                actionIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_click_marker_overflow");
                actionIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedMarker.getTitle());
                actionIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerColorId", selectedMarker.getColor());
                // Request code 118 ties the result to onActivityResult; the extras carry the
                // action, title and colour of the chosen marker.
                startActivityForResult(actionIntent, 118);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
        }
        if (118 == requestCode) {
            // Result 3 deletes the marker: it is removed from the visible list by its stored
            // position and from the full list by the first id match.
            if (resultCode == 3) {
                markerDatabase.deleteMarker(selectedMarkerId);
                visibleMarkers.remove(selectedIndex);
                for (int i = 0; i < markers.size(); i++) {
                    if (markers.get(i).getMid() == selectedMarkerId) {
                        markers.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                // Once the full list is empty, the list is hidden and the tap-to-mark hint is
                // shown.
                if (markers.size() < 1) {
                    hintOfNothing.setVisibility(View.VISIBLE);
                    hintOfNothing.setText(R.string.hint_tap_mark);
                    listContainer.setVisibility(View.GONE);
                }
            } else if (resultCode == 4) {
                // Result 4 carries the edited name and colour and needs the extras; without them
                // nothing changes.
                if (bundle == null) {
                    return;
                }
                String markerName = bundle.getString("com.privilia.android.chinadriving.intentExtraName_markerName");
                int markerColorId = bundle.getInt("com.privilia.android.chinadriving.intentExtraName_markerColorId");
                // An empty name is stored as a single space.
                if ("".equals(markerName)) {
                    markerName = " ";
                }
                selectedMarker.setColor(markerColorId);
                selectedMarker.setTitle(markerName);
                adapter.notifyDataSetChanged();
                // The row count from the update decides whether the log reports the save as
                // successful.
                boolean isSaved = markerDatabase.updateMarkerDesc(selectedMarkerId, markerName, markerColorId) > 0;
                Log.d("ChinaDriving", "marker saved:" + isSaved);
            }
        }
    }

    /**
     * Writes each selection change to the database right away; selecting also shows the
     * selected-marker dialog.
     */
    private final MarkerSelectionListener adapterSelectionListener = new MarkerSelectionListener() {
        @Override
        public void onMarkerSelectionChanged(long markerId, boolean newValue) {
            markerDatabase.setMarkerSelected(markerId, newValue);
            if (newValue) {
                showSelectedDialog();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The adapter's current list is re-read on each press, so the buttons act only on the
        // markers in view.
        visibleMarkers = adapter.getMarkers();
        if (visibleMarkers == null || visibleMarkers.size() < 1) {
            mainActivity.showTextSnackbar("Nothing to do.");
            return;
        }
        if (v.getId() == R.id.ibRemoveMarkers) {
            mainActivity.logEvent("action_remove_markers");
            int selectedMarkers = countSelectedMarkers();
            // Removal needs at least one selected marker and goes through a confirmation dialog
            // that shows the count.
            if (selectedMarkers >= 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.deleteMarkerHint);
                builder.setMessage(getString(R.string.hint_remove_markers, selectedMarkers));
                builder.setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> {
                    onRemoveConfirmed(dialog, which);
                });
                builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                });
                builder.create().show();
            } else {
                mainActivity.showTextSnackbar(getString(R.string.select_markers_first_2));
            }
        } else if (v.getId() == R.id.ibExportMarkers) {
            mainActivity.logEvent("action_export_markers");
            int selectedMarkers = countSelectedMarkers();
            if (selectedMarkers >= 1) {
                // Export is refused with a snackbar once the deadline check reports it has been
                // reached.
                if (ChinaDrivingUtils.isDeadlineReached(mainActivity)) {
                    mainActivity.showConfirmSnackbar(R.string.hint_expired);
                    return;
                }
                exportMarkers();
            } else {
                mainActivity.showTextSnackbar(getString(R.string.select_markers_first_2));
            }
        } else if (v.getId() == R.id.ibSelectAllMarkers) {
            selectAllTimes++;
            // The first press (count 1) selects all and the second (count 2) unselects all,
            // whatever the markers' current states are.
            if (selectAllTimes % 2 == 1) {
                mainActivity.showTextSnackbar(getString(R.string.button_select_all));
                selectAllMarkers();
            } else {
                mainActivity.showTextSnackbar(getString(R.string.button_unselect_all));
                unselectAllMarkers();
            }
        } else if (v.getId() == R.id.ibSortingMarkers) {
            showPopupMenu(v);
        }
    }

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        removeSelectedMarkers();
    }

    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(mainActivity, v);
        popup.inflate(R.menu.sorting);
        popup.show();
        popup.setOnMenuItemClickListener(this::onSortMenuItemSelected);
    }

    /**
     * Menu items map to the database sort codes: 1 is time descending, 2 time ascending, 3 name
     * descending, 4 name ascending. Any other item returns false so the event is not consumed.
     */
    private boolean onSortMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        int type = 0;
        if (itemId == R.id.miTimeDesc) {
            type = 1;
        } else if (itemId == R.id.miTimeAsc) {
            type = 2;
        } else if (itemId == R.id.miNameDesc) {
            type = 3;
        } else if (itemId == R.id.miNameAsc) {
            type = 4;
        } else {
            return false;
        }
        sortMarkers(type);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Both submit and each text change trim the query and refilter.
        queryText = s.trim();
        applyQueryFilter();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        queryText = newText.trim();
        applyQueryFilter();
        return true;
    }

    /**
     * With no query yet the adapter is left unfiltered; an empty string still passes through to
     * the filter.
     */
    private void applyQueryFilter() {
        if (queryText == null)
            return;
        Log.d("ChinaDriving", "Search string:" + queryText);
        adapter.getFilter().filter(queryText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "FMarker onCreate---");
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ChinaDriving", "FMarker onCreateView---");
        return inflater.inflate(R.layout.fragment_marker_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending search-view retry.
        handler.removeMessages(12);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChinaDriving", "FMarker onPause---");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaDriving", "FMarker onResume---");
    }

    /**
     * Counts search-view attempts; after 20 retries it stops and logs attempt 21.
     */
    private int searchTimes = 0;

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaDriving", "FMarker onStart---");
        setupSearchView();
    }

    /**
     * Attaches this fragment as the query listener once the activity's search view exists,
     * retrying every 250 ms while it is null.
     */
    private void setupSearchView() {
        if (mainActivity.searchView != null) {
            mainActivity.searchView.setOnQueryTextListener(this);
            mainActivity.showMapMenuItems();
            mainActivity.logEvent("MiMarkerList_" + searchTimes);
            Log.d("ChinaDriving", "FML:setSearchViewListenerAndMenuItemVisibility: " + searchTimes);
        } else {
            if (searchTimes++ < 20) {
                handler.sendEmptyMessageDelayed(12, 250L);
            } else {
                mainActivity.logEvent("MiMarkerList_21");
                Log.e("ChinaDriving", "FML:setSearchViewListenerAndMenuItemVisibility: 21");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ChinaDriving", "FMarker viewCreated---");
        mainActivity = (MainActivity5) getActivity();
        mainActivity.hideTabs();

        // Registered on the activity, which gets a handle to this fragment.
        mainActivity.markerListFragment = this;
        markerDatabase = mainActivity.trackDb;
        actionIntent = mainActivity.longPressRouteIntent;

        listContainer = view.findViewById(R.id.llMarkerList);
        listView = (ListView) view.findViewById(R.id.lvMarkerList);
        hintOfNothing = (TextView) view.findViewById(R.id.tvHintOfNothing);
        view.findViewById(R.id.ibSelectAllMarkers).setOnClickListener(this);
        view.findViewById(R.id.ibRemoveMarkers).setOnClickListener(this);
        view.findViewById(R.id.ibExportMarkers).setOnClickListener(this);
        view.findViewById(R.id.ibNavigateMarkers).setOnClickListener(this);
        view.findViewById(R.id.ibSortingMarkers).setOnClickListener(this);
        // Initial load is newest first (sort code 1).
        reloadMarkers(1);
    }

    /**
     * Does nothing when the database is missing or closed, and unlike sortMarkers it does not
     * reapply the current query.
     */
    public void reloadMarkers(int type) {
        if (markerDatabase == null || !markerDatabase.isOpen()) {
            return;
        }
        markers = markerDatabase.getSortedMarkers(0, System.currentTimeMillis(), type);
        adapter = new MarkerListAdapter(mainActivity, markers, onClickMarkerMenu, adapterSelectionListener);
        listView.setAdapter(adapter);
    }

    private void showSelectedDialog() {
        // The dialog appears unless the preference, which defaults to true, has been turned off.
        boolean show = ChinaDrivingUtils.getBooleanPref(mainActivity, "pref_show_marker_selected_dialog", true);
        if (show) {
            MarkerSelectedDialog msd = new MarkerSelectedDialog();
            msd.show(getChildFragmentManager(), "ShowMarkerSelected");
        }
    }

    public void exportMarkers() {
        // Hands the whole visible list to the writer; the dialog reports the writer's marker count
        // and file path.
        MarkerKmlWriter writer = new MarkerKmlWriter(mainActivity, visibleMarkers);
        writer.export();

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.export);
        builder.setMessage(getString(R.string.hint_export_markers, writer.getMarkerCount(), writer.getFilePath()));
        builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Only markers whose state changes are written to the database; markers hidden by the search
     * keep their state.
     */
    private void selectAllMarkers() {
        for (MarkerBean marker : visibleMarkers) {
            boolean selected = marker.getSelected();
            if (!selected) {
                marker.setSelected(true);
                markerDatabase.setMarkerSelected(marker.getMid(), true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void unselectAllMarkers() {
        for (MarkerBean marker : visibleMarkers) {
            boolean selected = marker.getSelected();
            if (selected) {
                marker.setSelected(false);
                markerDatabase.setMarkerSelected(marker.getMid(), false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts only within the visible list.
     */
    public int countSelectedMarkers() {
        int selectedMarkers = 0;
        for (MarkerBean marker : visibleMarkers) {
            boolean selected = marker.getSelected();
            if (selected) {
                selectedMarkers++;
            }
        }
        return selectedMarkers;
    }

    public void removeSelectedMarkers() {
        // Removing through the iterator allows deletion from the same list while it is being
        // traversed; each selected marker is also deleted from the database and from the full
        // list.
        Iterator<MarkerBean> iterator = visibleMarkers.iterator();
        while (iterator.hasNext()) {
            MarkerBean marker = iterator.next();
            boolean selected = marker.getSelected();
            if (selected) {
                long markerId = marker.getMid();
                markerDatabase.deleteMarker(markerId);
                iterator.remove();
                markers.remove(marker);
            }
        }
        adapter.notifyDataSetChanged();
        if (markers.size() < 1) {
            hintOfNothing.setVisibility(View.VISIBLE);
            hintOfNothing.setText(R.string.hint_tap_mark);
            listContainer.setVisibility(View.GONE);
        }
    }
}

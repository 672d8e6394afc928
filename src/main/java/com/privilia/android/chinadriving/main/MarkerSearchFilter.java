/*
 * Narrows a marker list to the entries matching a search text and hands the matches to a
 * MarkerListAdapter. The filter keeps the full list it was built with and always searches that
 * list, so narrowing and widening the query both start from the same source. Android runs the
 * filtering step on a worker thread, and the publishing step then sets the result on the adapter
 * and notifies it on the UI thread.
 */
package com.privilia.android.chinadriving.main;

import android.util.Log;
import android.widget.Filter;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.bean.MarkerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * This implementation of {@link Filter} is to filter the marker list.
 */
public class MarkerSearchFilter extends Filter {
    private MarkerListAdapter adapter;
    /**
     * The full unfiltered list; each publish replaces the adapter's list but leaves this one as it
     * is.
     */
    private List<MarkerBean> markers;

    public MarkerSearchFilter(final MarkerListAdapter adapter, final List<MarkerBean> markers) {
        this.adapter = adapter;
        this.markers = markers;
    }

    @Override
    protected Filter.FilterResults performFiltering(final CharSequence constraint) {
        if (markers == null) {
            return null;
        }
        final Filter.FilterResults results = new FilterResults();
        if (constraint == null || constraint.length() == 0) {
            results.values = markers;
            results.count = markers.size();
        } else {
            final String lowerCaseConstraint = constraint.toString().toLowerCase();
            final List<MarkerBean> listNew = new ArrayList<>();
            for (MarkerBean m : markers) {
                // Matching ignores case on title and snippet. The formatted timestamp is compared
                // with the lower-cased query. A null title or snippet matches nothing.
                if (m.getTitle() != null && m.getTitle().toLowerCase().contains(lowerCaseConstraint)
                        || m.getSnippet() != null && m.getSnippet().toLowerCase().contains(lowerCaseConstraint)
                        || ChinaDrivingUtils.formatTimestamp(m.getMakeTime(), 19).contains(lowerCaseConstraint)) {
                    listNew.add(m);
                }
            }
            results.values = listNew;
            results.count = listNew.size();
            Log.d("ChinaDriving", "Marker search results:" + results.count);
        }
        return results;
    }

    @Override
    protected void publishResults(final CharSequence constraint, final Filter.FilterResults results) {
        if (results == null) {
            Log.e("ChinaDriving", "Query result null");
            return;
        }
        try {
            //Marker list is replaced by new list under current classification
            adapter.setMarkers((List<MarkerBean>) results.values);
            adapter.notifyDataSetChanged();
        } catch (ClassCastException ex) {
            Log.e("ChinaDriving", "ClassCastException", ex);
        }
    }
}

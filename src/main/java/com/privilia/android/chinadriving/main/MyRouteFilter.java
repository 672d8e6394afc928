/*
 * Filters saved routes by a case-insensitive substring match on the route name or description.
 * Android runs performFiltering off the UI thread. publishResults then runs on the UI thread,
 * gives the matched list to MyRouteListAdapter through setRoutes and tells it to redraw. An empty
 * or null constraint yields the full list given at construction.
 */
package com.privilia.android.chinadriving.main;

import android.util.Log;
import android.widget.Filter;

import com.privilia.android.chinadriving.bean.MyRouteBean;

import java.util.ArrayList;
import java.util.List;

public class MyRouteFilter extends Filter {
    private MyRouteListAdapter adapter;
    private List<MyRouteBean> routes;

    public MyRouteFilter(MyRouteListAdapter adapter, List<MyRouteBean> routes) {
        super();
        this.adapter = adapter;
        this.routes = routes;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        // Returning null makes publishResults log an error and leave the adapter's current list
        // untouched.
        if (this.routes == null) {
            // no content to filter
            return null;
        }
        FilterResults results = new FilterResults();

        if (constraint == null || constraint.length() == 0) {
            // No filter implemented we return all the list
            results.values = this.routes;
            results.count = this.routes.size();
        } else {
            // We perform filtering operation
            String constraintString = constraint.toString().toLowerCase();
            List<MyRouteBean> filteredRoutes = new ArrayList<>();

            // Rows with lid <= 0 never match. For every other row, a null name or description
            // matches nothing.
            for (MyRouteBean myRoute : routes) {
                // invalid row
                if (myRoute.getLid() <= 0) {
                    continue;
                }

                // search filter matched route name or description
                if ((myRoute.getRouteName() != null && myRoute.getRouteName().toLowerCase().contains(constraintString))
                        || (myRoute.getRouteDesc() != null && myRoute.getRouteDesc().toLowerCase().contains(constraintString))) {
                    filteredRoutes.add(myRoute);
                }
            }

            // A new list is built on every query, so the adapter never shares it with the original
            // list.
            results.values = filteredRoutes;
            results.count = filteredRoutes.size();

            Log.d("ChinaDriving", "MyRoute search results:" + results.count);
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results == null) {
            Log.e("ChinaDriving", "Query result null");
            return;
        }
        try {
            // results.values is untyped, so the cast is unchecked here. A value that is not a list
            // ends in the catch, and the adapter keeps its old list.
            adapter.setRoutes((List<MyRouteBean>) results.values);
            adapter.notifyDataSetChanged();
        } catch (ClassCastException e) {
            Log.e("ChinaDriving", "ClassCastException", e);
        }
    }
}

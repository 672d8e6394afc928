/*
 * Filters the routes of a SharedRouteAdapter by search text and hands the matches back to that
 * adapter. Filter runs performFiltering on a worker thread and publishResults on the UI thread.
 * setRoutes swaps the list that later calls search. A route matches when the query appears,
 * ignoring case, in its route name, myName or description.
 */
package com.privilia.android.chinadriving.main;

import android.util.Log;
import android.widget.Filter;

import com.privilia.android.chinadriving.bean.SharedRouteBean;

import java.util.ArrayList;
import java.util.List;

// 说明：根据输入到搜索框的内容，按照关键词过滤出列表的各项
public class RouteSearchFilter extends Filter {

    private SharedRouteAdapter adapter;
    private List<SharedRouteBean> routes;
    /**
     * 1 logs the count as group results and 2 as all results; other values log nothing, and mode
     * never changes which rows match.
     */
    private int mode;

    public RouteSearchFilter(SharedRouteAdapter adapter, List<SharedRouteBean> routes, int mode) {
        this.adapter = adapter;
        this.routes = routes;
        this.mode = mode;
    }

    public void setRoutes(List<SharedRouteBean> newRoutes) {
        this.routes = newRoutes;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Without a list the result is null, which publishResults logs and ignores.
        if (null == this.routes) {
            return null;
        } else {
            FilterResults filterResults = new FilterResults();
            // An empty query returns the whole list itself, including rows with srid zero or less,
            // because srid is not checked on this path.
            if (null == constraint || 0 == constraint.length()) {
                filterResults.values = this.routes;
                filterResults.count = this.routes.size();
                return filterResults;
            } else {
                String prefixString = constraint.toString().toLowerCase();
                List<SharedRouteBean> tmpRoutes = new ArrayList<>();
                int count = this.routes.size();
                for (int i = 0; i < count; i++) {
                    SharedRouteBean route = this.routes.get(i);
                    long srid = route.getSrid();
                    // Rows with srid zero or less never match a query. For example, the query
                    // "Lake" becomes "lake" and matches a route named "Great Lake Loop".
                    if (0 < srid) {
                        if (route.getRouteName().toLowerCase().contains(prefixString)
                                || route.getMyName().toLowerCase().contains(prefixString)
                                || route.getRouteDesc().toLowerCase().contains(prefixString)) {
                            tmpRoutes.add(route);
                        }
                    }
                }
                filterResults.values = tmpRoutes;
                filterResults.count = tmpRoutes.size();
                switch (this.mode) {
                    case 1:
                        Log.d("ChinaDriving", "Group search results:" + filterResults.count);
                        break;
                    case 2:
                        Log.d("ChinaDriving", "All search results:" + filterResults.count);
                        break;
                }
                return filterResults;
            }
        }
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results == null) {
            Log.e("ChinaDriving", "Query result null");
            return;
        }
        try {
            // The matches replace the shown rows. If values is not a List, the cast fails and the
            // error is only logged.
            this.adapter.setRoutesWithoutFilter((List<SharedRouteBean>) results.values);
            this.adapter.notifyDataSetChanged();
        } catch (ClassCastException cce) {
            Log.e("ChinaDriving", "ClassCastException", cce);
        }
    }
}

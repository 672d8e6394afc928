/*
 * Filters a list of shared routes by a text query and pushes the matches into a RouteListAdapter
 * and into one of two app-wide route lists, picked by mode. Filter calls performFiltering on a
 * worker thread and then publishResults on the UI thread. setRoutes swaps the source list used by
 * later queries.
 */
package com.privilia.android.chinadriving.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.bean.SharedRouteBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 对行程的查询过滤，分"分组行程"(1)，"所有行程"(2)两个模式，使用其一
 */
public class RouteSearchFilter extends Filter {
    /**
     * Picks where results go: 1 writes MyApplication.sharedRoutes and 2 writes sharedRoutesCache;
     * any other value makes publishResults return without touching the adapter.
     */
    private int mode;
    private BaseAdapter adapter;
    private List<SharedRouteBean> routes;
    
    public RouteSearchFilter(BaseAdapter adapter, List<SharedRouteBean> routes, int mode ) {
        this.adapter = adapter;
        this.routes = routes;
        this.mode = mode;
    }

    public void setRoutes(List<SharedRouteBean> routes) {
        this.routes = routes;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        if (routes == null) {
            return null;
        }
        FilterResults results = new FilterResults();
        // An empty or null query returns the source list object itself, and this includes routes
        // whose srid is not positive.
        if (constraint == null || constraint.length() == 0) {
            results.values = routes;
            results.count = routes.size();
        } else {
            // Matching is a case-insensitive substring test, so the query "bei" keeps a route
            // named "Beijing Loop". Only routes with a positive srid are checked. For those routes
            // the route name, my-name and description must be non-null, or toLowerCase throws.
            String cst = constraint.toString().toLowerCase();
            List<SharedRouteBean> filteredResult = new ArrayList<SharedRouteBean>();
            int count = routes.size();
            for(int i=0; i<count; i++) {
                SharedRouteBean item = routes.get(i);
                if(item.getSrid() > 0L) {
                    if(item.getRouteName().toLowerCase().contains(cst)
                        || item.getMyName().toLowerCase().contains(cst)
                        || item.getRouteDesc().toLowerCase().contains(cst)
                    ) {
                        filteredResult.add(item);
                    }
                }
            }
            results.values = filteredResult;
            results.count = filteredResult.size();
            if(mode == 1) {
                Log.d("ChinaDriving", "Group search results:" + results.count);
            } else if(mode == 2) {
        		Log.d("ChinaDriving", "All search results:" + results.count);
        	}
        }
        return results;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
    	List<SharedRouteBean> searchResults;
        if(mode == 1) {
        	searchResults = (List<SharedRouteBean>)results.values;
        	MyApplication.sharedRoutes = searchResults;
        } else if(mode == 2) {
        	searchResults = (List<SharedRouteBean>)results.values;
        	MyApplication.sharedRoutesCache = searchResults;
        } else {
            return;
        }
        ((RouteListAdapter)adapter).setRoutes(searchResults);
        ((RouteListAdapter)adapter).setDividerPosition(-1);
        // The adapter must be a RouteListAdapter for the casts above to work. It is redrawn only
        // after its list has been replaced.
        adapter.notifyDataSetChanged();
    }

}

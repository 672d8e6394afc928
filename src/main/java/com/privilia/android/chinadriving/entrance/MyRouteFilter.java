/*
 * Filters the user's own routes by a case-insensitive substring match on name or description and
 * sends the matches to a RouteListAdapter2. An empty query gives back the full list; otherwise
 * only routes with a positive lid are checked. The published list also replaces
 * MyApplication.myRoutes, so code that reads that list sees the filtered routes.
 */
package com.privilia.android.chinadriving.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.bean.MyRouteBean;

import java.util.ArrayList;
import java.util.List;

public class MyRouteFilter extends Filter {

	private List<MyRouteBean> routes;
	/**
	 * Size taken at construction; the filter loop covers this many entries even if the list
	 * changes later.
	 */
	private int routeCount;

	private BaseAdapter adapter;

	public MyRouteFilter(BaseAdapter adapter, List<MyRouteBean> list) {
		this.adapter = adapter;
		this.routes = list;
		this.routeCount = list.size();
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		if (this.routes == null) {
			return null;
		}

		FilterResults result = new FilterResults();

		if (constraint == null || constraint.length() == 0) {
			result.values = this.routes;
			result.count = this.routes.size();
		} else {
			// Both sides are lowercased, so "Lake" matches a route named "West Lake Loop".
			String prefixString = constraint.toString().toLowerCase();

			final List<MyRouteBean> values = new ArrayList<>(
					this.routeCount);
			MyRouteBean route;
			for (int i = 0; i < routeCount; i++) {
				route = this.routes.get(i);
				if (route.getLid() > 0) {
					// A route without a name or description matches nothing in that field.
					final String routeName = route.getRouteName() == null ? "" : route.getRouteName().toLowerCase();
					final String routeDesc = route.getRouteDesc() == null ? "" : route.getRouteDesc().toLowerCase();

					if (routeName.contains(prefixString)
							|| routeDesc.contains(prefixString)) {
						values.add(route);
					}
				}
			}
			result.values = values;
			result.count = values.size();
			Log.d("ChinaDriving", "MyRoute search results:" + result.count);
		}
		return result;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Results go to the adapter and the shared list only when the adapter is a
		// RouteListAdapter2; other adapters are left unchanged.
		if (adapter instanceof RouteListAdapter2) {
			MyApplication.myRoutes = (List<MyRouteBean>) results.values;
			((RouteListAdapter2) adapter).setRoutes(MyApplication.myRoutes);
			// Set Hidden line.
			((RouteListAdapter2) adapter).setHiddenPosition(-1);
			adapter.notifyDataSetChanged();
		}
	}
}

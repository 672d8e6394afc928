/*
 * Supplies the rows of a list of route type icons taken from a typed array resource, one row per
 * entry. getView and getDropDownView both delegate to getRowView, so the closed and the opened
 * list show the same row. Each row is inflated anew with its icon set.
 */
package com.privilia.android.chinadriving;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class RouteTypeAdapter extends	BaseAdapter  {
	
	private Context context;	
	private ImageView icon;
	private TypedArray icons;
	
	public RouteTypeAdapter(Context context) {
		this.context = context;
		// The typed array is kept for the adapter's whole life, and its length sets the row count.
		this.icons = this.context.getResources().obtainTypedArray(R.array.route_type_icon_arrays2);
	}

	@Override
	public int getCount() {

		return icons.length();
	}

	@Override
	public Object getItem(int index) {
		View view = LayoutInflater.from(context).inflate(R.layout.route_type_row, null);
		icon = (ImageView) view.findViewById(R.id.ivRouteTypeIcon);
		// getResourceId returns -1 when the entry at that index holds no resource.
		icon.setImageResource(icons.getResourceId(index, -1));
		return view;
	}
	
	public View getRowView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	// Inflating against the parent without attaching gives the row the parent's layout params.
    	// convertView is not reused, so every call builds a new row.
    	View view = inflater.inflate(R.layout.route_type_row,parent, false);
    	icon = (ImageView) view.findViewById(R.id.ivRouteTypeIcon);
		icon.setImageResource(icons.getResourceId(position, -1));
    	return view;
    	
    }

	@Override
	public long getItemId(int position) {
		// The row ids are the positions.
		return position;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView,parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, convertView,parent);
	}

	
}

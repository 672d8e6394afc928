/*
 * Binds a list of MyRouteBean objects to route rows, with one row position, hiddenPosition, drawn
 * collapsed as a placeholder. Every other row reads the list one index earlier once it is past
 * that position, so the list must hold one extra element for the placeholder. Each row's overflow
 * icon gets the listener and its own adapter position as tag, for the fragment to map back to a
 * route. Route types are turned into icons from a typed-array resource by subtracting 1101.
 */
package com.privilia.android.chinadriving.entrance;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MyRouteBean;

import java.util.List;

public class RouteListAdapter2 extends BaseAdapter implements Filterable {
	private int iconCount;
	private LayoutInflater inflater;
	private List<MyRouteBean> routes;
	private MyRouteFilter filter;
	private TypedArray routeIcons;
	private RouteListActivity activity;
	private int hiddenPosition = -1;
	
	private String routeDescText;
	private String routeNameText;
	private String beginTimeText;
	
	/**
	 * Per-row working values are kept in shared fields and overwritten by every getView call; they
	 * carry nothing between rows.
	 */
	private MyRouteBean currentRoute;
	private int routeTypeIndex = 0;
	private int photoCount;
	private View.OnClickListener overflowClickListener;

	class ViewHolder {  
		public TextView beginDate;
		public TextView beginTime;
		public TextView routeName;
		public ImageView routeTypeIcon;
		public ImageView overflowIcon;
		public TextView  durationInfo;
		public TextView  distanceInfo;
		public TextView  photoHint;
		public TextView  photoInfo;
		public TextView  routeDescView;
    }  

	/**
	 * constructor for Route List Adapter
	 */
	public RouteListAdapter2(RouteListActivity activity, List<MyRouteBean> routes, int hiddenPosition, 
			View.OnClickListener overflowClickListener) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.routes = routes;
		this.routeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays2);
		this.iconCount  = this.routeIcons.length();
		// The filter is built once with the constructor's list; setRoutes later replaces only this
		// adapter's reference.
		this.filter		= new MyRouteFilter(this, this.routes);
		this.hiddenPosition = hiddenPosition;
		this.overflowClickListener = overflowClickListener;
	}

	// route types start at 1101; out-of-range types fall back to the first icon
	private int clampIconIndex(int index) {
		// With 8 icons, type 1101 gives icon 0 and 1108 gives icon 7, while 1100 or 1109 fall back
		// to icon 0.
		if (0 > index - 1101 || index - 1101 >= iconCount) {
			return 0;
		}
		return index - 1101;
	}
	
	public void setHiddenPosition(int hiddenPosition) {
		this.hiddenPosition = hiddenPosition;
	}

	public void setRoutes(List<MyRouteBean> routes) {
		this.routes = routes;
	}
	
	@Override
	public int getCount() {
		// Counts every element, including the blank bean the fragment appends for the placeholder
		// row.
		return this.routes.size();
	}

	@Override
	public Filter getFilter() {
		return this.filter;
	}
	
	@Override
	public Object getItem(int position) {
		// Rows after the hidden one read the list one index earlier, as in getView.
		return routes.get(this.hiddenPosition >= 0 && position > this.hiddenPosition ? position - 1 : position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {  
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.myroute_list_row, null);

			TextView routeId = (TextView) convertView.findViewById(R.id.tvRouteId);
			holder.beginDate  = (TextView) convertView.findViewById(R.id.tvBeginDate);
			holder.beginTime  = (TextView) convertView.findViewById(R.id.tvBeginTime);
			holder.routeName = (TextView) convertView.findViewById(R.id.tvRouteName);
			holder.routeDescView = (TextView) convertView.findViewById(R.id.tvRouteDesc);
			holder.routeTypeIcon = (ImageView) convertView.findViewById(R.id.ivRouteType);
			holder.overflowIcon = (ImageView) convertView.findViewById(R.id.ivOverflow);
			holder.durationInfo  = (TextView) convertView.findViewById(R.id.tvDurationInfo);
			holder.distanceInfo  = (TextView) convertView.findViewById(R.id.tvDistanceInfo);
			holder.photoHint  = (TextView) convertView.findViewById(R.id.tvPhotoHint);
			holder.photoInfo  = (TextView) convertView.findViewById(R.id.tvPhotoInfo);

            convertView.setTag(holder); 
        } else {  
        	holder = (ViewHolder) convertView.getTag();  
        }
		// Rows are recycled, so each branch sets llRoute visibility explicitly; otherwise a reused
		// placeholder view would stay hidden, or a route view would show on the placeholder row.
		if (position == this.hiddenPosition) { 
			convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
			
		} else {
			convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
			int theIndex = position;
			// With hiddenPosition 2, position 3 draws route 2 and position 1 draws route 1; a
			// negative hiddenPosition keeps every index unchanged.
			if (this.hiddenPosition >= 0 && position >= this.hiddenPosition) {
				theIndex--;
			}
			currentRoute = routes.get(theIndex);
			
			// A begin time under 1000 leaves both time fields empty.
			if (currentRoute.getBeginTime() < 1000) {
				holder.beginDate.setText("");
				holder.beginTime.setText("");
			} else {
				// The first ten characters are shown as the date and characters 11 to 15 as the
				// time, so the formatted text must be at least 16 characters long.
				beginTimeText = ChinaDrivingUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
				holder.beginDate.setText(beginTimeText.substring(0, 10));
				holder.beginTime.setText(beginTimeText.substring(11, 16));
			}
			
			routeNameText = currentRoute.getRouteName();
			if (routeNameText != null && !"".equals(routeNameText)) {
				holder.routeName.setVisibility(View.VISIBLE);
				holder.routeName.setText(routeNameText);
			} else {
				holder.routeName.setVisibility(View.GONE);
			}
			routeDescText = currentRoute.getRouteDesc();
			if (routeDescText == null || "".equals(routeDescText.trim())) {
				holder.routeDescView.setVisibility(View.GONE);
			} else {
				holder.routeDescView.setVisibility(View.VISIBLE);
				holder.routeDescView.setText(routeDescText);
			}

			routeTypeIndex = currentRoute.getRouteType();
			routeTypeIndex = clampIconIndex(routeTypeIndex);
			// clampIconIndex only returns values from 0 to iconCount minus 1, or 0, so this check
			// hides the icon only when the icon array is empty.
			if (routeTypeIndex >= 0 && routeTypeIndex < iconCount) {
				holder.routeTypeIcon.setVisibility(View.VISIBLE);
				holder.routeTypeIcon.setImageResource(routeIcons.getResourceId(routeTypeIndex, -1));
			} else {
				holder.routeTypeIcon.setVisibility(View.GONE);
			}
			holder.overflowIcon.setOnClickListener(overflowClickListener);
			// The tag is the adapter position, not the list index; the fragment's click listener
			// removes the placeholder offset itself.
			holder.overflowIcon.setTag(Integer.valueOf(position));
			holder.durationInfo.setText(ChinaDrivingUtils.formatHoursMinutes(currentRoute.getDuration()));
			holder.distanceInfo.setText(activity.formatDistance(currentRoute.getDistance()));
			photoCount = currentRoute.getPhotos();			
			if (photoCount == 0) {
				// INVISIBLE rather than GONE keeps the photo views' space, so rows with and
				// without photos keep the same layout.
				holder.photoHint.setVisibility(View.INVISIBLE);
				holder.photoInfo.setVisibility(View.INVISIBLE);
			} else {
				holder.photoHint.setVisibility(View.VISIBLE);
				holder.photoInfo.setVisibility(View.VISIBLE);
				holder.photoInfo.setText(String.valueOf(photoCount));
			}
			
		}
		return convertView;
	}
  
}

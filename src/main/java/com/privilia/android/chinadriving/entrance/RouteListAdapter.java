package com.privilia.android.chinadriving.entrance;

import android.content.res.TypedArray;
import android.graphics.Color;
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
import com.privilia.android.chinadriving.bean.SharedRouteBean;

import java.util.List;

/**
 * An adapter class for list view of routes.
 */
public class RouteListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Reference of the Activity which uses this adapter.
	 */
	private RouteListActivity activity;
	
	private List<SharedRouteBean> routes;
	
	/**
	 * An object of SharedRouteBean for one element set from getView().
	 */
	private SharedRouteBean currentRoute;
	
	/**
	 * An object to help inflating views.
	 */
	private LayoutInflater inflater;
	
	private View.OnClickListener overflowClickListener;
	/**
	 * These are scratch values that each getView() call overwrites. They carry nothing from one
	 * row to the next.
	 */
	private String country;
	private String currentRouteName;
	private String formattedBeginTime;
	private TypedArray routeTypeIcons;

	/**
	 * The count of route type icons.
	 */
	private int routeTypeCount;
	private RouteSearchFilter filter;
	private List<Long> selectedSrids;
	private String myAid;
	
	/**
	 * The list position of the divider row. Rows after the divider show the route of the
	 * previous index.
	 */
	private int dividerPosition;

	private String routeDescription;

	/**
	 * This is reused in turn for the photo, star and review counts.
	 */
	private int count;

	private int routeType;

	public RouteListAdapter(RouteListActivity activity, List<SharedRouteBean> theRoutes,
			List<Long> selectedSridList, int position, int mode, View.OnClickListener listener) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		routes = theRoutes;		
		selectedSrids = selectedSridList;
		
		routeTypeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays2);
		routeTypeCount = routeTypeIcons.length();
		
		/** 
		 * Create an own search filter for this adapter.
		 */
		filter = new RouteSearchFilter(this, routes, mode);
		
		dividerPosition = position;
		
		myAid = ChinaDrivingUtils.getAppChannel(activity);
		
		highlightColor = Color.rgb(221, 221, 221);
		
		overflowClickListener = listener;
	}
	
	/**
	 * This is the smallest route type code, and it maps to the first icon.
	 */
	private static final int MIN_ROUTE_TYPE = 1101;
	private int highlightColor;
	
	/**
	 * An internal method to get icon position for the route type.
	 * 
	 * @param routeType Route type from server. The icon type is not numeric continuous, we need
	 *   translate the code and find the actual position in icon collection.
	 * @return The position of the passed route type. It will always be 0 if something wrong with routeType.
	 */
	private int toIconIndex(int routeType) {
		/**
		 * The smallest route type is 1101 and its icon is on the first position of the icon
		 * array, so 1101 is subtracted from it.
		 */
		routeType -= MIN_ROUTE_TYPE;
		// Unknown or out-of-range codes fall back to the first icon. For example, 1103 gives 2 and
		// 999 gives 0.
		if (routeType < 0 || routeType >= routeTypeCount) {
			routeType = 0;
		}
		
		return routeType;
	}
	
	/**
	 * Changes the position of the divider row.
	 */
	public void setDividerPosition(int position) {
		dividerPosition = position;
	}
	
	/**
	 * The adapter keeps the passed lists themselves, and the filter searches the new routes.
	 */
	public void setRoutesAndSrids(List<SharedRouteBean> routeList, List<Long> sridList) {
		routes = routeList;
		filter.setRoutes(routeList);
		selectedSrids = sridList;
	}
	
	public void setRoutes(List<SharedRouteBean> routeList) {
		routes = routeList;
	}
	
	@Override
	public int getCount() {
		// A null route list gives an empty list view.
		return (routes == null)? 0 : routes.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
	
	@Override
	public Object getItem(int position) {
		// Rows after the divider read the list one index earlier, as in getView.
		return routes.get((dividerPosition >= 0 && position > dividerPosition) ? position - 1 : position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		public TextView nickname;
		public TextView country;
		public TextView routeName;
		public TextView routeDescText;
		public ImageView routeTypeIcon;
		public ImageView overflowIcon;
		public TextView beginDate;
		public TextView beginTime;
		public TextView durationInfo;
		public TextView distanceInfo;
		public TextView photoInfo;
		public TextView photoHint;
		public ImageView starIcon;
		public TextView starsText;
		public TextView reviewsText;
	}
	
	@Override
	public View getView(int position, View viewToRecycle, ViewGroup parent) {
		View view = viewToRecycle;
		/* The view holder for current row view. */
		ViewHolder viewHolder;
		
		if (view == null) {
			/* Initialize a row view. */
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.group_route_list_row, null);
			
			viewHolder.nickname = (TextView) view.findViewById(R.id.tvNickname);
			viewHolder.country = (TextView) view.findViewById(R.id.tvRouteCountry);
			viewHolder.routeName = (TextView) view.findViewById(R.id.tvRouteName);
			viewHolder.routeDescText = (TextView) view.findViewById(R.id.tvRouteDesc);
			viewHolder.routeTypeIcon = (ImageView) view.findViewById(R.id.ivRouteType);
			viewHolder.overflowIcon = (ImageView) view.findViewById(R.id.ivOverflow);
			viewHolder.beginDate = (TextView) view.findViewById(R.id.tvBeginDate);
			viewHolder.beginTime = (TextView) view.findViewById(R.id.tvBeginTime);
			viewHolder.durationInfo = (TextView) view.findViewById(R.id.tvDurationInfo);
			viewHolder.distanceInfo = (TextView) view.findViewById(R.id.tvDistanceInfo);
			viewHolder.photoInfo = (TextView) view.findViewById(R.id.tvPhotoInfo);
			viewHolder.photoHint = (TextView) view.findViewById(R.id.tvPhotoHint);
			viewHolder.starIcon = (ImageView) view.findViewById(R.id.ivStar);
			ImageView reviewIcon = (ImageView) view.findViewById(R.id.ivReview);
			viewHolder.starsText = (TextView) view.findViewById(R.id.tvStars);
			viewHolder.reviewsText = (TextView) view.findViewById(R.id.tvReviews);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// The divider row reuses the normal row layout with its route part hidden. It returns
		// before any route is read, so it never indexes routes.
		if (position == dividerPosition) {
			view.findViewById(R.id.llRoute).setVisibility(View.GONE);
			return view;
		}
		
		// A recycled view may have been the divider row, so the route part must be made visible
		// again here.
		view.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
		// Rows before the divider, or every row when dividerPosition is negative, show
		// routes[position]. Rows after it show the previous index, so with the divider at 3, row 5
		// shows routes[4].
		currentRoute = routes.get((dividerPosition < 0 || position < dividerPosition) ?
				position : position - 1);
		
		// Values under 1000 count as no begin time. Both texts are cleared because the row view
		// may be recycled.
		if (currentRoute.getBeginTime() < 1000) {
			viewHolder.beginDate.setText("");
			viewHolder.beginTime.setText("");
		} else {
			// The substrings below expect at least 16 characters, with the date in the first 10
			// and the time in characters 11 to 15.
			formattedBeginTime = ChinaDrivingUtils.formatTimestamp(
					currentRoute.getBeginTime(), 16);

			/* Show the formatted begin date. */
			viewHolder.beginDate.setText(formattedBeginTime.substring(0, 10));

			/* Show the formatted begin time. */
			viewHolder.beginTime.setText(formattedBeginTime.substring(11, 16));
		}
		
		if (currentRoute.getMyName() == null) {
			viewHolder.nickname.setText("");
		} else {
			viewHolder.nickname.setText(currentRoute.getMyName());
			// Rows of the user's own routes get the highlight color, and all other named rows get
			// white.
			if (currentRoute.getAid() != null && myAid.equals(currentRoute.getAid())) {
				viewHolder.nickname.setBackgroundColor(highlightColor);
			} else {
				viewHolder.nickname.setBackgroundColor(Color.WHITE);
			}
		}

		viewHolder.overflowIcon.setOnClickListener(overflowClickListener);
		// The tag is the list position, not the route index, so rows after the divider are one
		// higher than their route's index.
		viewHolder.overflowIcon.setTag(position);
		
		country = currentRoute.getCountry();
		/* For routes in China the province is shown instead of the country. */
		if ("\u4e2d\u56fd".equals(country)) {
			country = currentRoute.getProvince();
		}
		country = ChinaDrivingUtils.shortProvinceName(country);
		// Every shown text view is set visible or gone on each call, because recycled rows keep
		// the previous row's state.
		if (country == null || "".equals(country)) {
			viewHolder.country.setVisibility(View.GONE);
		} else {
			viewHolder.country.setVisibility(View.VISIBLE);
			viewHolder.country.setText(country);
		}
		
		currentRouteName = currentRoute.getRouteName();
		if (currentRouteName == null || "".equals(currentRouteName)) {
			viewHolder.routeName.setVisibility(View.GONE);
		} else {
			viewHolder.routeName.setVisibility(View.VISIBLE);
			viewHolder.routeName.setText(currentRouteName);
		}
		
		routeDescription = currentRoute.getRouteDesc();
		// A description of only whitespace counts as empty.
		if (routeDescription == null || "".equals(routeDescription.trim())) {
			viewHolder.routeDescText.setVisibility(View.GONE);
		} else {
			viewHolder.routeDescText.setVisibility(View.VISIBLE);
			viewHolder.routeDescText.setText(routeDescription);
		}
		
		/**
		 * Translate the route type code from server to the position in icon collection.
		 */
		routeType = currentRoute.getRouteType();
		routeType = toIconIndex(routeType);
		// toIconIndex keeps the value in range whenever the icon array has entries, so the
		// icon is hidden only when that array is empty.
		if (routeType < 0 || routeType >= routeTypeCount) {
			viewHolder.routeTypeIcon.setVisibility(View.GONE);
		} else {
			viewHolder.routeTypeIcon.setVisibility(View.VISIBLE);
			viewHolder.routeTypeIcon.setImageResource(routeTypeIcons.getResourceId(routeType, -1));
		}
		
		/* Show the formatted total duration. */
		viewHolder.durationInfo.setText(ChinaDrivingUtils.formatHoursMinutes(currentRoute.getDuration()));
		
		/* Show the distance. */
		viewHolder.distanceInfo.setText(
				activity.formatDistance(currentRoute.getDistance()));

		count = currentRoute.getPhotos();
		if (count == 0) {
			// INVISIBLE keeps the photo views' space in the layout, unlike GONE.
			viewHolder.photoHint.setVisibility(View.INVISIBLE);
			viewHolder.photoInfo.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.photoHint.setVisibility(View.VISIBLE);
			viewHolder.photoInfo.setVisibility(View.VISIBLE);
			viewHolder.photoInfo.setText(String.valueOf(count));
		}
		
		// The star is red for routes whose srid is in the selected list, and gray otherwise.
		if (selectedSrids.contains(currentRoute.getSrid())) {
			viewHolder.starIcon.setBackgroundResource(R.drawable.redstar_128);
		} else {
			viewHolder.starIcon.setBackgroundResource(R.drawable.graystar_128);
		}
		
		count = currentRoute.getStars();
		// Zero stars or reviews are shown as empty text, not as 0.
		viewHolder.starsText.setText(
				(count == 0) ? "" : String.valueOf(count));
		
		count = currentRoute.getReviews();
		viewHolder.reviewsText.setText(
				(count == 0) ? "" : String.valueOf(count));
		
		return view;
	}
}

/*
 * Binds a list of SharedRouteBean objects to rows of group_route_list_row2 and reuses each
 * inflated row through a RouteRowHolder kept in its tag. Each bind sets every view from the bean
 * and sets visibility in both branches, because a recycled row still shows the previous route's
 * state. The checkbox writes the selection into the bean and reports the route id to
 * MainActivity5.OnRouteCheckedListener, while the star colour comes from the separate selectedIds
 * list. Search goes to a RouteSearchFilter built over the same list. setRoutes replaces the list
 * for both adapter and filter, and setRoutesWithoutFilter replaces it for the adapter only.
 */
package com.privilia.android.chinadriving.main;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.bean.SharedRouteBean;

import java.util.List;

/**
 * Adapter to display the shared route list
 */
public class SharedRouteAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    /**
     * The list currently displayed; getCount treats null as empty, but getItem and getView index
     * it directly.
     */
    private List<SharedRouteBean> routes;
    private final RouteSearchFilter filter;
    /**
     * Route ids whose star is drawn red, checked with contains on every bind.
     */
    private List<Long> selectedIds;
    private final MainActivity5 activity;
    /**
     * Row icons indexed by the result of ChinaDrivingUtils.indexOfRouteType; routeTypeCount bounds
     * that index.
     */
    private final TypedArray routeTypeIcons;
    /**
     * Compared with each route's aid so that the user's own routes get a highlighted nickname.
     */
    private final String myAid;
    private final int highlightColor;
    /**
     * One listener shared by every overflow icon; the position stored in the icon's tag tells it
     * which route was tapped.
     */
    private final View.OnClickListener mOnClickListener;
    private final int routeTypeCount;
    private final MainActivity5.OnRouteCheckedListener mListener;

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    class RouteRowHolder {

        public TextView nickname;
        public TextView routeName;
        public TextView country;
        public TextView beginDate;
        public TextView beginTime;
        public ImageView routeTypeIcon;
        public TextView durationInfo;
        public TextView distanceInfo;
        public TextView routeDesc;
        public CheckBox selectBox;
        public ImageView starIcon;
        public TextView photoInfo;
        public ImageView overflowIcon;
        public TextView photoHint;
        public TextView starsText;
        public TextView reviewsText;
    }

    /**
     * mode goes only to the RouteSearchFilter; selected becomes selectedIds, which drives the star
     * icons.
     */
    public SharedRouteAdapter(MainActivity5 activity, List<SharedRouteBean> routes, List<Long> selected, int mode, View.OnClickListener listener, MainActivity5.OnRouteCheckedListener checkedListener) {

        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.routes = routes;
        this.selectedIds = selected;
        filter = new RouteSearchFilter(this, this.routes, mode);
        routeTypeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays2);
        routeTypeCount = routeTypeIcons.length();
        this.myAid = ChinaDrivingUtils.getAppChannel(activity);
        highlightColor = Color.rgb(221, 221, 221);
        this.mOnClickListener = listener;
        this.mListener = checkedListener;

    }

    private void onCheckChanged(SharedRouteBean route, View v){
        // The tag is the Long srid set in getView. The bean's flag is updated before the listener
        // runs, so a row rebound later shows the same checkbox state.
        long srid=(long)v.getTag();
        //判断是否选中复选
        boolean isChecked = ((CheckBox) v).isChecked();
        route.setSelected(isChecked);
        //调用MainActivity5的实现方法
        mListener.onRouteChecked(srid, isChecked);
    }

    /**
     * @return the routes held by the adapter
     */
    public List<SharedRouteBean> getRoutes() {
        return routes;
    }

    /**
     * Both the adapter and its filter switch to the new lists; notifyDataSetChanged is not called
     * here.
     */
    public void setRoutes(List<SharedRouteBean> newRoutes, List<Long> newSelected) {
        this.routes = newRoutes;
        this.selectedIds = newSelected;
        filter.setRoutes(newRoutes);
    }

    /**
     * Unlike setRoutes, this does not pass the new list to the filter.
     */
    public void setRoutesWithoutFilter(List<SharedRouteBean> newRoutes) {
        this.routes = newRoutes;
    }
    @Override
    public int getCount() {
        if (routes == null) return 0;
        return routes.size();
    }

    @Override
    public Filter getFilter() { //implements Filterable接口唯一的方法是getFilter()，所以要写此方法
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not follow a route when the list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        RouteRowHolder routeRowHolder;
        // Views are inflated and looked up only when no recycled row is offered; later binds get
        // them from the holder in the tag.
        if (convertView == null) {
            routeRowHolder = new RouteRowHolder();
            row = inflater.inflate(R.layout.group_route_list_row2, parent, false);

            routeRowHolder.nickname = (TextView) row.findViewById(R.id.tvNickname);
            routeRowHolder.country = (TextView) row.findViewById(R.id.tvRouteCountry);
            routeRowHolder.routeName = (TextView) row.findViewById(R.id.tvRouteName);
            routeRowHolder.routeDesc = (TextView) row.findViewById(R.id.tvRouteDesc);
            routeRowHolder.routeTypeIcon = (ImageView) row.findViewById(R.id.ivRouteType);
            routeRowHolder.overflowIcon = (ImageView) row.findViewById(R.id.ivOverflow);

            routeRowHolder.beginDate = (TextView) row.findViewById(R.id.tvBeginDate);
            routeRowHolder.beginTime = (TextView) row.findViewById(R.id.tvBeginTime);
            routeRowHolder.durationInfo = (TextView) row.findViewById(R.id.tvDurationInfo);
            routeRowHolder.distanceInfo = (TextView) row.findViewById(R.id.tvDistanceInfo);

            routeRowHolder.photoInfo = (TextView) row.findViewById(R.id.tvPhotoInfo);
            routeRowHolder.photoHint = (TextView) row.findViewById(R.id.tvPhotoHint);

            routeRowHolder.starIcon = row.findViewById(R.id.ivStar);
            ImageView reviewIcon = row.findViewById(R.id.ivReview);

            routeRowHolder.starsText = row.findViewById(R.id.tvStars);
            routeRowHolder.reviewsText = row.findViewById(R.id.tvReviews);

            routeRowHolder.selectBox = row.findViewById(R.id.cbxRoute);
            row.setTag(routeRowHolder);
        } else {
            row = convertView;
            routeRowHolder = (RouteRowHolder) row.getTag();
        }
        final SharedRouteBean route = routes.get(position);

        // Begin times below 1000 are treated as missing and blank both fields.
        if (route.getBeginTime() < 1000) {
            routeRowHolder.beginDate.setText("");
            routeRowHolder.beginTime.setText("");
        } else {
            String beginTime = ChinaDrivingUtils.formatTimestamp(route.getBeginTime(), 19);
            // The formatted string is cut at fixed positions: characters 0 to 9 are the date and
            // 11 to 18 the time, skipping index 10. The string must therefore be at least 19
            // characters long.
            routeRowHolder.beginDate.setText(beginTime.substring(0, 10));
            routeRowHolder.beginTime.setText(beginTime.substring(11, 19));
        }

        //nickname and aid
        if (route .getMyName() == null) {
            routeRowHolder.nickname.setText("");
        } else {
            routeRowHolder.nickname.setText(route.getMyName());//nickname
            // The highlight applies only when the route's aid equals this app's channel id;
            // otherwise the background is set back to white, because the row may be recycled.
            if ((route.getAid()) != null && myAid.equals(route.getAid())) {
                routeRowHolder.nickname.setBackgroundColor(highlightColor);//bg
            } else {
                routeRowHolder.nickname.setBackgroundColor(Color.WHITE);//bg
            }
        }

        //imgView of overflow
        routeRowHolder.overflowIcon.setOnClickListener(mOnClickListener);
        // The position tag lets the shared overflow listener find this route.
        routeRowHolder.overflowIcon.setTag(Integer.valueOf(position));

        //country
        String country = route.getCountry();
        // An empty country or name hides its view. Whitespace-only values still count as content,
        // unlike the description below, which is trimmed first.
        if (country == null || "".equals(country)) {
            routeRowHolder.country.setVisibility(View.GONE);
        } else {
            routeRowHolder.country.setVisibility(View.VISIBLE);
            routeRowHolder.country.setText(country);
        }

        //routeName
        String routeName = route.getRouteName();
        if (routeName == null || "".equals(routeName)) {
            routeRowHolder.routeName.setVisibility(View.GONE);
        } else {
            routeRowHolder.routeName.setVisibility(View.VISIBLE);
            routeRowHolder.routeName.setText(routeName);//warning !!!空格会当成有内容
        }

        //routeDesc, maybe spaces so trim it
        String desc = route.getRouteDesc();
        if (desc == null || "".equals(desc.trim())) {
            routeRowHolder.routeDesc.setVisibility(View.GONE);
        } else {
            routeRowHolder.routeDesc.setVisibility(View.VISIBLE);
            routeRowHolder.routeDesc.setText(desc);
        }

        // ImageView  for route type, CAN BE EMPTY

        int routeType = ChinaDrivingUtils.indexOfRouteType(route.getRouteType());

        // A negative index or one past the end of the icon array hides the icon rather than
        // reading outside the array.
        if (routeType < 0 || routeType >= routeTypeCount) {
            routeRowHolder.routeTypeIcon.setVisibility(View.GONE);
        } else {
            int rtid = routeTypeIcons.getResourceId(routeType, -1);
            routeRowHolder.routeTypeIcon.setVisibility(View.VISIBLE);
            routeRowHolder.routeTypeIcon.setImageResource(rtid);
        }

        //duration
        routeRowHolder.durationInfo.setText(ChinaDrivingUtils.formatHoursMinutes(route.getDuration()));

        String distance = activity.formatDistance(route.getDistance());
        routeRowHolder.distanceInfo.setText(distance);

        //photo
        int photos = route.getPhotos();
        if (photos == 0) {
            // INVISIBLE rather than GONE keeps the space of the photo views in the row layout.
            routeRowHolder.photoHint.setVisibility(View.INVISIBLE);
            routeRowHolder.photoInfo.setVisibility(View.INVISIBLE);
        } else {
            routeRowHolder.photoHint.setVisibility(View.VISIBLE);
            routeRowHolder.photoInfo.setVisibility(View.VISIBLE);
            routeRowHolder.photoInfo.setText(String.valueOf(photos));
        }

        //checkbox
        routeRowHolder.selectBox.setChecked(route.getSelected());
        // onCheckChanged reads this srid tag to report which route changed.
        routeRowHolder.selectBox.setTag(Long.valueOf(route.getSrid()));

        //checkbox click
        routeRowHolder.selectBox.setOnClickListener(v -> onCheckChanged(route, v));

        // ImageView for stars
        if (selectedIds.contains(route.getSrid())) {
            routeRowHolder.starIcon.setBackgroundResource(R.drawable.redstar_128);
        } else {
            routeRowHolder.starIcon.setBackgroundResource(R.drawable.graystar_128);
        }

        int stars = route.getStars();
        // Zero stars or reviews show as blank text rather than 0.
        routeRowHolder.starsText.setText(stars == 0 ? "" : String.valueOf(stars));

        int reviews = route.getReviews();
        routeRowHolder.reviewsText.setText(reviews == 0 ? "" : String.valueOf(reviews));

        return row;
    }
}

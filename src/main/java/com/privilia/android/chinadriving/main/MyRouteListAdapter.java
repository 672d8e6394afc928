/*
 * Builds each route row by filling begin date and time, name, description, type icon, duration,
 * distance and photo count into a recycled view held by RouteViewHolder. Each field is either set
 * or explicitly hidden or cleared, so nothing from a reused row leaks through. The type icons come
 * from a typed array resource read once in the constructor, and ChinaDrivingUtils.indexOfRouteType
 * selects an entry by index. Distance text is formatted by the owning MainActivity5. getFilter
 * returns a MyRouteFilter over the constructor's list, and that filter pushes matches back through
 * setRoutes.
 */
package com.privilia.android.chinadriving.main;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MyRouteBean;

import java.util.List;

/**
 * Row adapter for saved routes with a type icon, stats and a selection checkbox. Checking a row
 * reports its lid to the OnRouteCheckedListener.
 */
public class MyRouteListAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    private List<MyRouteBean> routes;
    /**
     * The typed array is obtained once and kept for the adapter's life. Its length bounds the
     * valid icon indices in getView.
     */
    private final TypedArray routeTypeIcons;
    private final int routeTypeCount;
    private final MainActivity5 activity;
    private final MainActivity5.OnRouteCheckedListener listener;
    private final MyRouteFilter filter;
    private final View.OnClickListener overflowClickListener;

    public MyRouteListAdapter(MainActivity5 activity, List<MyRouteBean> routes,
        View.OnClickListener overflowClickListener, MainActivity5.OnRouteCheckedListener listener) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.routes = routes;
        routeTypeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays2);
        // The length is cached so each bind can reject an out-of-range type index without querying
        // the array.
        routeTypeCount = routeTypeIcons.length();
        this.overflowClickListener = overflowClickListener;
        this.listener = listener;
        this.filter = new MyRouteFilter(this, this.routes);
    }

    private void onCheckChanged(MyRouteBean route, View v) {
        // The tag is the Long lid set in getView and is unboxed here. The lid, not the position,
        // is what the listener receives.
        long lid = (Long) v.getTag();
        CheckBox cbx = (CheckBox) v;
        boolean selected = cbx.isChecked();
        // Keeping the state on the bean lets getView restore the checkbox after scrolling or
        // filtering.
        route.setSelected(selected);
        listener.onRouteChecked(lid, selected);
    }

    public List<MyRouteBean> getRoutes() {
        return routes;
    }

    /**
     * Only replaces the reference. MyRouteFilter calls notifyDataSetChanged right after, and any
     * other caller must do the same for the rows to refresh.
     */
    public void setRoutes(List<MyRouteBean> routes) {
        this.routes = routes;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it shifts whenever the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteViewHolder holder;
        View rowView = convertView;
        // A row is inflated and its children looked up only when no recycled view is offered.
        // Otherwise the holder is read back from the tag.
        if (rowView == null) {
            holder = new RouteViewHolder();
            rowView = inflater.inflate(R.layout.myroute_list_row2, parent, false);
            holder.routeNameText = (TextView) rowView.findViewById(R.id.tvRouteName);
            holder.routeDescText = (TextView) rowView.findViewById(R.id.tvRouteDesc);
            holder.routeTypeIcon = (ImageView) rowView.findViewById(R.id.ivRouteType);
            holder.overflowIcon = (ImageView) rowView.findViewById(R.id.ivOverflow);
            holder.beginDateText = (TextView) rowView.findViewById(R.id.tvBeginDate);
            holder.beginTimeText = (TextView) rowView.findViewById(R.id.tvBeginTime);
            holder.durationText = (TextView) rowView.findViewById(R.id.tvDurationInfo);
            holder.distanceText = (TextView) rowView.findViewById(R.id.tvDistanceInfo);
            holder.photoHintText = (TextView) rowView.findViewById(R.id.tvPhotoHint);
            holder.photoInfoText = (TextView) rowView.findViewById(R.id.tvPhotoInfo);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.cbxRoute);
            rowView.setTag(holder);
        } else {
            holder = (RouteViewHolder) rowView.getTag();
        }

        MyRouteBean route = routes.get(position);

        // begin date and time
        if (route.getBeginTime() < 1000L) {
            holder.beginDateText.setText("");
            holder.beginTimeText.setText("");
        } else {
            String beginTime = ChinaDrivingUtils.formatTimestamp(route.getBeginTime(), 19);
            // This split relies on the formatted text having at least 19 characters: characters 0
            // to 9 are the date, index 10 is skipped, and 11 to 18 are the time. A shorter string
            // throws StringIndexOutOfBoundsException.
            holder.beginDateText.setText(beginTime.substring(0, 10)/*date*/);
            holder.beginTimeText.setText(beginTime.substring(11, 19)/*time*/);
        }

        // route name
        String routeName = route.getRouteName();
        if (routeName == null || "".equals(routeName)) {
            holder.routeNameText.setVisibility(View.GONE);
        } else {
            holder.routeNameText.setVisibility(View.VISIBLE);
            holder.routeNameText.setText(routeName);
        }

        // route description
        String routeDesc = route.getRouteDesc();
        // The description is trimmed before the empty check, so one of only spaces is hidden. The
        // name above is hidden only when null or exactly empty.
        if (routeDesc == null || "".equals(routeDesc.trim())) {
            holder.routeDescText.setVisibility(View.GONE);
        } else {
            holder.routeDescText.setVisibility(View.VISIBLE);
            holder.routeDescText.setText(routeDesc);
        }

        // route type
        int routeType = ChinaDrivingUtils.indexOfRouteType(route.getRouteType());
        // A missing type index, such as -1, or one at or past the icon count hides the icon
        // instead of reading outside the typed array.
        if (routeType >= 0 && routeType < routeTypeCount) {
            holder.routeTypeIcon.setVisibility(View.VISIBLE);
            // If the entry is not a resource reference, getResourceId returns the fallback -1.
            holder.routeTypeIcon.setImageResource(routeTypeIcons.getResourceId(routeType, -1));
        } else {
            holder.routeTypeIcon.setVisibility(View.GONE);
        }

        // overflow icon and listener
        holder.overflowIcon.setOnClickListener(overflowClickListener);
        // The position tag lets the single shared overflow listener find the tapped row.
        holder.overflowIcon.setTag(Integer.valueOf(position));

        // checkbox and listener
        holder.checkBox.setChecked(route.getSelected());
        holder.checkBox.setTag(Long.valueOf(route.getLid())/*use route.lid as tag*/);
        // A new lambda is set on each bind so it captures this route rather than the one a
        // recycled row showed before.
        holder.checkBox.setOnClickListener((view) -> {
            onCheckChanged(route, view);
        });

        // route duration
        holder.durationText.setText(ChinaDrivingUtils.formatHoursMinutes(route.getDuration()));

        // route distance
        holder.distanceText.setText(activity.formatDistance(route.getDistance()));

        // photos
        int photoCount = route.getPhotos();
        // With no photos, both views become INVISIBLE, which unlike GONE keeps their space in the
        // row's layout.
        if (photoCount == 0) {
            // no photo
            holder.photoHintText.setVisibility(View.INVISIBLE);
            holder.photoInfoText.setVisibility(View.INVISIBLE);
        } else {
            // # of photos 
            holder.photoHintText.setVisibility(View.VISIBLE);
            holder.photoInfoText.setVisibility(View.VISIBLE);
            holder.photoInfoText.setText(String.valueOf(photoCount));
        }

        return rowView;
    }

    static class RouteViewHolder {
        public TextView routeNameText;
        public TextView routeDescText;
        public TextView beginDateText;
        public TextView beginTimeText;
        public TextView durationText;
        public TextView distanceText;
        public TextView photoHintText;
        public TextView photoInfoText;
        public ImageView overflowIcon;
        public ImageView routeTypeIcon;
        public CheckBox checkBox;
    }
}

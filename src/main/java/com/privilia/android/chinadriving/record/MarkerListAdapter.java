package com.privilia.android.chinadriving.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

import java.util.List;

/**
 * Builds list rows for route markers. showOverflow chooses the row layout and enables the colour
 * swatch and overflow button.
 */
public class MarkerListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MarkerBean> markers;
    /**
     * These fields are scratch values that getView() overwrites for each row.
     */
    private int lastColor;
    private int colorResId;
    private boolean showOverflow;
    private View.OnClickListener overflowClickListener;
    private String lastTitle;
    private String lastDate;

    private class ViewHolder {
        public View rowView;
        public TextView descText;
        public TextView dateText;
        public ImageView colorImage;
        public ImageView overflowImage;
    }

    /**
     * Constructor for the MarkerListAdapter used to display user made markers on a Route.
     *
     * @param context           Context
     * @param markers           Route markers
     */
    public MarkerListAdapter(Context context, List<MarkerBean> markers, boolean showOverflow,
                             View.OnClickListener overflowClickListener) {
        inflater = LayoutInflater.from(context);
        this.markers = markers;
        this.showOverflow = showOverflow;
        this.overflowClickListener = overflowClickListener;
    }

    @Override
    public int getCount() {
        return markers.size();
    }

    @Override
    public Object getItem(int position) {
        return markers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;
//        1.If the 'convertView' has already been set, use it.
        // Cache row views to support fast scrolling
        if (convertView == null) {
            holder = new ViewHolder();
            if (showOverflow) {
                //2.If this is a new 'convertView', then inflate a new one from the row XML.
                row = inflater.inflate(R.layout.row_marker_list_2, null);
                // overflowImage exists only in the overflow layout, so it is null otherwise and is
                // used only when showOverflow is true.
                holder.overflowImage = (ImageView) row
                        .findViewById(R.id.ivOverflow);
            } else {
                row = inflater.inflate(R.layout.row_marker_list, null);
            }

            holder.descText = (TextView) row.findViewById(R.id.tvMarkerDesc);

            holder.dateText = (TextView) row.findViewById(R.id.tvMarkerDate);

            holder.colorImage = (ImageView) row.findViewById(R.id.ivMarkerColor);

//            2.1 Store references to the subviews in our ViewHolder
            holder.rowView = row;
            row.setTag(holder);

        } else {
            // Restore the ViewHolder
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        //3.Set dynamic view content here.
        //Put the marker detail information into the row.
        MarkerBean marker = markers.get(position);
        if (showOverflow) { //First, determine whether I should put a color swatch up.
            lastColor = marker.getColor();
            // Colours 0 to 4 map to a swatch drawable, and any other value hides the swatch.
            // Without overflow, swatch visibility is left as the layout sets it.
            if (lastColor >= 0 && lastColor < 5) {
                holder.colorImage.setVisibility(View.VISIBLE); //show the image.
                switch (lastColor) {
                    case 0:
                        colorResId = R.drawable.red_circle3;
                        break;
                    case 1:
                        colorResId = R.drawable.green_circle3;
                        break;
                    case 2:
                        colorResId = R.drawable.blue_circle3;
                        break;
                    case 3:
                        colorResId = R.drawable.redblue_circle3;
                        break;
                    case 4:
                        colorResId = R.drawable.greenblue_circle3;
                        break;
                }
                holder.colorImage.setImageResource(colorResId);
            } else {
                holder.colorImage.setVisibility(View.GONE);
            }
            //Add onCLickListener for the overflowImage.
            holder.overflowImage.setOnClickListener(overflowClickListener);
            // The position is stored in the tag so the one shared listener can tell which row was
            // clicked.
            holder.overflowImage.setTag(Integer.valueOf(position));
        }

        //set Name of the marker into Text1 (title) of the row.
        lastTitle = marker.getTitle();
        // A null or empty title hides the title line instead of leaving a blank one.
        if (lastTitle != null && !"".equals(lastTitle)) {
            holder.descText.setVisibility(View.VISIBLE);
            holder.descText.setText(lastTitle);
        } else { //if the user didn't input a title, then set it GONE.
            holder.descText.setVisibility(View.GONE);
        }
        //set time into Text2 of of the row.
        lastDate = ChinaDrivingUtils.formatTimestamp(marker.getMakeTime(), 19);
        holder.dateText.setText(lastDate);

        // Highlight the row if the marker is selected.
        if (marker.getSelected()) {
            // Selected rows use a different highlight colour in each mode.
            int backgroundColor = R.color.myroute_row_clicked_background;
            if (showOverflow) {
                backgroundColor = R.color.route_marker_row_clicked_background;
            }
            holder.rowView.setBackgroundResource(backgroundColor);
        } else {
            // The background is reset because a recycled row may still carry the highlight from an
            // earlier selected marker.
            holder.rowView.setBackgroundResource(0);
        }
        return row;
    }
}

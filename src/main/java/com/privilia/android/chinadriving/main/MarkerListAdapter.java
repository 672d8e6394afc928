/*
 * Binds a list of markers into list rows that show a colour icon, a title, a formatted make-time,
 * a selection checkbox and an overflow icon. getView reuses recycled rows through a view holder
 * stored as the row's tag, then rebinds every child for the current position so state left by a
 * previous marker never shows. A checkbox click writes the new state into the bean and reports the
 * marker's mid to the selection listener. An overflow click goes to one shared listener that reads
 * the row position from the icon's tag. getFilter returns a MarkerSearchFilter built once in the
 * constructor over the list given then, and setMarkers swaps the list that counts, items and rows
 * read from.
 */
package com.privilia.android.chinadriving.main;

import android.content.Context;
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
import com.privilia.android.chinadriving.bean.MarkerBean;

import java.util.List;

public class MarkerListAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    private List<MarkerBean> markers;
    private final MarkerSearchFilter filter;
    private final View.OnClickListener overflowClickListener;
    private final FragmentMarkerList.MarkerSelectionListener selectionListener;

    public MarkerListAdapter(Context context, List<MarkerBean> markers,
        View.OnClickListener overflowClickListener, FragmentMarkerList.MarkerSelectionListener selectionListener) {
        inflater = LayoutInflater.from(context);
        this.markers = markers;
        this.overflowClickListener = overflowClickListener;
        this.selectionListener = selectionListener;
        this.filter = new MarkerSearchFilter(this, this.markers);
    }

    /**
     * Runs after the click has toggled the box, so isChecked is the new state. Storing it in the
     * bean lets getView restore the box when this row is rebound or recycled. The reported id
     * comes from the checkbox tag, not from the bean.
     */
    private void onCheckChanged(MarkerBean marker, View v) {
        CheckBox cbx = (CheckBox) v;
        boolean selected = cbx.isChecked();
        marker.setSelected(selected);
        // getView sets this tag to the marker's mid as a Long, so this cast matches it.
        Long markerId = (Long) v.getTag();
        selectionListener.onMarkerSelectionChanged(markerId, selected);
    }

    public List<MarkerBean> getMarkers() {
        return markers;
    }

    public void setMarkers(List<MarkerBean> markers) {
        this.markers = markers;
    }

    @Override
    public int getCount() {
        return markers.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return markers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the marker's mid, so an item's id changes when the list is
        // filtered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        MarkerViewHolder holder;
        // A row is inflated and its children looked up only when no recycled view is offered. The
        // holder kept in the tag lets later binds skip findViewById.
        if (rowView == null) {
            holder = new MarkerViewHolder();
            rowView = inflater.inflate(R.layout.row_marker_list_3, parent, false);
            holder.overflowIcon = (ImageView) rowView.findViewById(R.id.ivOverflow);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.cbxMarker);
            holder.titleText = (TextView) rowView.findViewById(R.id.tvMarkerDesc);
            holder.dateText = (TextView) rowView.findViewById(R.id.tvMarkerDate);
            holder.colorIcon = (ImageView) rowView.findViewById(R.id.ivMarkerColor);
            holder.rowView = rowView;
            rowView.setTag(holder);
        } else {
            holder = (MarkerViewHolder) rowView.getTag();
        }

        final MarkerBean marker = markers.get(position);

        //color icon
        int color = marker.getColor();
        // Only codes 0 to 4 get an icon, and each maps to its own drawable. Any other value, such
        // as -1 or 5, hides the icon. It is made VISIBLE again here because a recycled row may
        // have hidden it.
        if (color >= 0 && color < 5) {
            holder.colorIcon.setVisibility(View.VISIBLE);
            int iconId;
            switch (color) {
            default:
            case 0:
                iconId = R.drawable.red_circle3;
                break;
            case 1:
                iconId = R.drawable.green_circle3;
                break;
            case 2:
                iconId = R.drawable.blue_circle3;
                break;
            case 3:
                iconId = R.drawable.redblue_circle3;
                break;
            case 4:
                iconId = R.drawable.greenblue_circle3;
                break;
            }
            holder.colorIcon.setImageResource(iconId);
        } else {
            holder.colorIcon.setVisibility(View.GONE);
        }

        // overflow icon and listener
        holder.overflowIcon.setOnClickListener(overflowClickListener);
        // One overflow listener serves every row, so the position stored here is how it tells
        // which row was tapped.
        holder.overflowIcon.setTag(Integer.valueOf(position));

        // checkbox and listener
        holder.checkBox.setChecked(marker.getSelected());
        holder.checkBox.setTag(Long.valueOf(marker.getMid()));
        // A new lambda is set on every bind so it captures this position's marker. A recycled
        // row's old listener would otherwise update the marker it showed before.
        holder.checkBox.setOnClickListener((v) -> {
            onCheckChanged(marker, v);
        });
        // marker title
        String title = marker.getTitle();
        // A null or empty title hides the text view. The other branch must restore VISIBLE for
        // rows reused from a hidden one.
        if (title == null || "".equals(title)) {
            holder.titleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
        }

        // date/time of marker
        String dateTime = ChinaDrivingUtils.formatTimestamp(marker.getMakeTime(), 19);
        holder.dateText.setText(dateTime);

        return rowView;
    }

    private static class MarkerViewHolder {
        public View rowView;
        public ImageView overflowIcon;
        public CheckBox checkBox;
        public ImageView colorIcon;
        public TextView titleText;
        public TextView dateText;
    }

}

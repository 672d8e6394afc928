package com.privilia.android.chinadriving;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws one row per period with two horizontal bars, distance and duration, each scaled against
 * the largest value in the list.
 */
public class StatTimeLineAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, Object>> statList;
    private boolean weekMode;
    private Activity activity;

    private long maxDuration;
    private float maxDistance;
    private float maxBarWidth;
    private int selectedPosition;

    /**
     * The list must be non-null here because the maxima are taken over it. Bar width and maxima
     * are computed once, so later changes to the list or screen size do not rescale the bars.
     */
    public StatTimeLineAdapter(Activity activity, ArrayList<HashMap<String, Object>> list, String typeCode) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.statList = list;
        this.weekMode = typeCode.equals("week");
        computeBarWidth();
        computeMaxValues();
    }

    /**
     * Adds one to the second field of a "year-month" code and pads it to two digits: 5 gives
     * "-06", 9 gives "-10". A code without exactly one dash, or with a non-numeric second field,
     * is returned unchanged.
     */
    private String toDisplayYearMonth(String code) {
        String[] ym = code.split("-");
        if (ym.length != 2) {
            return code;
        }

        int month;
        try {
            month = Integer.valueOf(ym[1]);
        } catch (NumberFormatException exc) {
            Log.e("ChinaDriving", "StatTimeLineAdapter:NumberFormatException:", exc);
            return code;
        }
        month++;
        return ym[0] + (month < 10 ? "-0" : "-") + String.valueOf(month);
    }

    private void computeMaxValues() {
        this.maxDuration = 0;
        this.maxDistance = 0;
        for (HashMap<String, Object> map : this.statList) {
            // Values must be boxed Long and Float; any other type throws ClassCastException on the
            // cast.
            long duration = (long) map.get("duration");
            if (duration > this.maxDuration) {
                this.maxDuration = duration;
            }
            float distance = (float) map.get("distance");
            if (distance > this.maxDistance) {
                this.maxDistance = distance;
            }
        }
    }

    private void computeBarWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width left for the bars after a density-scaled allowance for the label column.
        this.maxBarWidth = metrics.widthPixels - ChinaDrivingUtils.multiplyFloat(metrics.density, 140);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return this.statList == null? 0: this.statList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.statList.get(position);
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
            convertView = this.inflater.inflate(R.layout.stat_timeline_row, null);
            holder.monthText = ((TextView) convertView.findViewById(R.id.tvYearMonthWeek));
            holder.durationBar = convertView.findViewById(R.id.vDuration);
            holder.distanceBar = convertView.findViewById(R.id.vDistance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> map = this.statList.get(position);

        final String code = (String) map.get("yearMonth");
        holder.monthText.setText(this.weekMode ? toDisplayYearMonth(code) : code);

        float distance = (float) map.get("distance");
        // Linear scale against the largest value: with 660 px available, a distance of 30 against
        // a maximum of 120 gives 165 px. The largest row fills the full width.
        float width = this.maxBarWidth * distance / this.maxDistance;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.distanceBar.getLayoutParams();
        // Fresh params keep only the height, so any margins from the layout are dropped.
        LinearLayout.LayoutParams newLp = new LinearLayout.LayoutParams((int) width, lp.height);
        holder.distanceBar.setLayoutParams(newLp);

        float duration = (long) map.get("duration");
        width = this.maxBarWidth * duration / this.maxDuration;
        lp = (LinearLayout.LayoutParams) holder.durationBar.getLayoutParams();
        newLp = new LinearLayout.LayoutParams((int) width, lp.height);
        // Keep the layout's top margin so the two bars stay apart.
        newLp.setMargins(0, lp.topMargin, 0, 0);
        holder.durationBar.setLayoutParams(newLp);

        // Recycled rows keep their old background, so the other branch must clear it.
        // selectedPosition starts at 0, which highlights the first row until it is set.
        if (position == this.selectedPosition) {
            convertView.setBackgroundResource(R.color.timeline_clicked_background);
        } else {
            convertView.setBackgroundResource(0);
        }

        return convertView;
    }

    class ViewHolder {
        private TextView monthText;
        private View durationBar;
        private View distanceBar;
    }
}

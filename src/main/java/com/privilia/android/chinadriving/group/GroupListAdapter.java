/*
 * Shows a list of GroupBean rows with name, number, password and make time, reusing row views
 * through a ViewHolder kept in each row's tag. When a click listener is given, each row's overflow
 * icon gets it along with a tag holding the row's position, so the listener can look up the group.
 * Without a listener the icon is hidden.
 */
package com.privilia.android.chinadriving.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.GroupBean;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<GroupBean> groups;
	private View.OnClickListener clickListener;
	private GroupBean group;

	public GroupListAdapter(Context context, ArrayList<GroupBean> groups, View.OnClickListener clickListener) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.group_list_row, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.tvGroupName);
			holder.timeView = (TextView)convertView.findViewById(R.id.tvMakeTime);
			holder.numberView = (TextView)convertView.findViewById(R.id.tvGroupNo);
			holder.passwordView = (TextView) convertView.findViewById(R.id.tvPwd);
			holder.overflowView = (ImageView) convertView.findViewById(R.id.ivOverflow);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		group = groups.get(position);

		holder.nameView.setText(group.getGroupName());
		holder.numberView.setText(group.getGroupNo());
		holder.passwordView.setText(group.getPassword());
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by a fraction. Keeping the first
		// 19 characters drops the fractional seconds, and the time is shown in the device's time
		// zone.
		holder.timeView.setText(new Timestamp(group.getMakeTime()).toString().substring(0,19));

		if(clickListener == null) {
			holder.overflowView.setVisibility(View.GONE);
		} else {
			holder.overflowView.setOnClickListener(clickListener);
			// JoinGroupFragment's listener reads this position tag to find the group, so it is
			// reset on every bind of a recycled row.
			holder.overflowView.setTag(position);
		}

		return convertView;
	}

	class ViewHolder {
		public TextView nameView;
		public TextView timeView;
		public TextView numberView;
		public TextView passwordView;
		public ImageView overflowView;
	}

}

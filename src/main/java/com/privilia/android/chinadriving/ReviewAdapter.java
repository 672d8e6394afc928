/*
 * Feeds a list of review beans to a list view, one row per review showing the nickname, a relative
 * make time and the review text. Rows are recycled through a ViewHolder kept in each row's tag.
 * The localized word for yesterday is read once in the constructor and passed to the time
 * formatter for every row.
 */
package com.privilia.android.chinadriving;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.android.chinadriving.bean.ReviewBean;

import java.util.List;

public class ReviewAdapter	extends	BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<ReviewBean> reviews;
	private String yesterday;
	
	public ReviewAdapter(Context context, List<ReviewBean> reviews) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.reviews = reviews;
		// Read once here so that getView does not look up the resource for each row.
		this.yesterday = this.context.getString(R.string.yesterday);
	}

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Object getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so the ids shift whenever the list changes order.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.review_list_row, null);
			holder.nickname = (TextView) convertView.findViewById(R.id.tvNickname);
			holder.makeTime = (TextView) convertView.findViewById(R.id.tvMaketime);
			holder.review = (TextView) convertView.findViewById(R.id.tvReview);
			// Storing the holder in the tag lets a recycled row skip the three findViewById
			// lookups.
			convertView.setTag(holder);
		}else {
			// A recycled row still shows the previous review's values until the calls below
			// overwrite them.
			holder = (ViewHolder) convertView.getTag();
		}

		ReviewBean reviewBean = reviews.get(position);


		holder.nickname.setText(reviewBean.getMyName());

		holder.makeTime.setText(ChinaDrivingUtils.formatRelativeTime(reviewBean.getMakeTime(), 16, true, yesterday));
		holder.review.setText(reviewBean.getReview());
		// Visibility must be set on every bind, because a recycled row keeps the state it had for
		// its last review. A null or empty name hides the nickname view.
		if(reviewBean.getMyName()==null || "".equals(reviewBean.getMyName())) {
			holder.nickname.setVisibility(View.GONE);
		}else {
			holder.nickname.setVisibility(View.VISIBLE);
			holder.nickname.setText(reviewBean.getMyName());
		}
		return convertView;
	}
	
	/**
	 * Caches the three text views of one row so binding needs no lookups.
	 */
	class ViewHolder {
		public TextView nickname;
		public TextView makeTime;
		public TextView review;
	}

}

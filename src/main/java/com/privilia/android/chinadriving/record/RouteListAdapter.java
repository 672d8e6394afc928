/*
 * Binds a list of route records to rows for a list view, reusing inflated rows through a holder
 * stored in each row's tag. Unit preferences are read once in the constructor and then drive
 * formatDistance and formatSpeed, which turn raw distances and speeds into display text.
 * formatSpeed also sets the speedUnitLabel field as a side effect, and getView reads that field
 * after its two formatSpeed calls to append the unit. The extended layout adds a route type icon,
 * taken from a typed array of drawables.
 */
package com.privilia.android.chinadriving.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MyRouteBean;

import java.text.DecimalFormat;
import java.util.List;

public class RouteListAdapter extends BaseAdapter 
{
	private LayoutInflater inflater;
	private List<MyRouteBean> routes;
	/**
	 * Picks the extended row layout, which also shows the route type icon and uses a different
	 * highlight color for selected rows.
	 */
	private boolean showExtended;
	private TypedArray iconArray;
	private int iconCount;
	private String distanceUnit;
	private String speedUnit;
	private boolean useYardsAndMiles;
	private DecimalFormat wholeFormat;
	private DecimalFormat oneDecimalFormat;
	private DecimalFormat twoDecimalFormat;
	/**
	 * This field and the ones below it are scratch values for the row being bound in getView, and
	 * each call overwrites them.
	 */
	private String routeName;
	private String routeDesc;
	private String beginTime;
	private String speedText;
	private String maxSpeedText;
	private int routeType;
	private String speedUnitLabel; // Label for the speed unit used.
	/**
	 * Unit preferences are read only here, so a change to the units takes effect only in a new
	 * adapter. Each one defaults to "1", which is the metric branch in formatDistance and
	 * formatSpeed.
	 */
	public RouteListAdapter(Context context, List<MyRouteBean> routes, boolean showExtended)
	{
		this.inflater = LayoutInflater.from(context);
		this.routes = routes;
		this.iconArray = context.getResources().obtainTypedArray(R.array.route_type_icon_arrays2);
		this.iconCount = this.iconArray.length();
		this.distanceUnit = ChinaDrivingUtils.getDefaultString(context, "pref_distance_unit", "1");
		this.speedUnit = ChinaDrivingUtils.getDefaultString(context, "pref_speed_unit", "1");
		this.useYardsAndMiles = ChinaDrivingUtils.getDefaultBoolean(context, "pref_yards_and_miles", false);
		this.wholeFormat =  new DecimalFormat("##0");
		this.oneDecimalFormat = new DecimalFormat("##0.0");
		this.twoDecimalFormat = new DecimalFormat("##0.00");
		this.showExtended = showExtended;
	}

	private int toIconIndex(int index)
	{
		// Route type codes start at 1101, so 1101 maps to icon 0. Any code below 1101 or at 1101 +
		// iconCount or above falls back to icon 0.
		index = index - 1101;
		if((index < 0) || (index >= iconCount))
		{
			index = 0;
		}
		return index;
	}
	/**
	 * Turns a distance in meters into text with a unit suffix and picks the precision by size. For
	 * example, 500 gives "500m", 1500 gives "1.50km" and 12000 gives "12.0km". A unit setting
	 * other than "1", "2" or "3" yields an empty string.
	 */
	private String formatDistance(float distance)
	{
		String result = "";

		if ("1".equals(this.distanceUnit)) 
		{
			/* Metric */
			if (distance < 1000) 
			{
				result = this.wholeFormat.format(distance) +"m";
			} 
			else if (distance < 10000) 
			{
				result = this.twoDecimalFormat.format(distance / 1000) +"km";
			} else 
			{
				result = this.oneDecimalFormat.format(distance / 1000) + "km";
			}
		} 
		else if ("2".equals(this.distanceUnit)) 
		{
			/* British */
			if (this.useYardsAndMiles) 
			{
				// Distances under one mile are shown in yards, so 1000 m times 1.0936133 gives
				// "1094yds".
				if (distance < 1609.34f) {
					result = this.wholeFormat.format(distance * 1.0936133f)+ "yds";
				} else {
					if (distance < 16093.4f) 
					{
						result = this.twoDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
					} 
					else 
					{
						result = this.oneDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
					}
				}
			}
			else
			{
				// Without the yards option, short distances still show in miles: 5000 m becomes 5
				// times 0.621371, shown as "3.11mi".
				if (distance < 16093.4f) 
				{
					result = this.twoDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
				} 
				else 
				{
					result = this.oneDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
				}				
			}
		}
		else if ("3".equals(this.distanceUnit)) 
		{
			/* Nautical */
			if (distance < 18520f) 
			{
				// Below 18520 m, which is ten nautical miles, two decimals are kept.
				result = this.twoDecimalFormat.format(distance / 1000 * 0.5399568f) + "nm";
			} 
			else 
			{
				result = this.oneDecimalFormat.format(distance / 1000 * 0.5399568f) + "nm";
			}
		}
		return result;
	}
	/**
	 * Returns a speed as text without its unit and records the unit in speedUnitLabel. With speed
	 * unit "2" it shows pace as minutes per distance unit; otherwise it shows a rate. The input is
	 * read as km/h, so 30 gives "2.0" min/km, or 60 / (30 * 0.621371) = "3.2" min/mi.
	 */
	private String formatSpeed(float speed)
	{
		String result = "";

		if ("2".equals(this.speedUnit)) 
		{
			/* For pace based speed. */
			if (speed < 0.0001f) 
			{
				// A speed near zero would give a huge or infinite pace, so the text is left empty.
				result = "";
				// The label is set as for any other speed, so a zero speed does not leave it unset.
				this.speedUnitLabel = "1".equals(this.distanceUnit) ? "min/km" : "2".equals(this.distanceUnit) ? "min/mi"
						: "3".equals(this.distanceUnit) ? "min/nm" : this.speedUnitLabel;
			} 
			else 
			{
				if ("1".equals(this.distanceUnit)) 
				{
					this.speedUnitLabel = "min/km";
					result = this.oneDecimalFormat.format(60 / speed);
				}
				else if ("2".equals(this.distanceUnit)) 
				{
					this.speedUnitLabel = "min/mi";
					result = this.oneDecimalFormat.format((60 / (speed * 0.621371f)));
				} 
				else if ("3".equals(this.distanceUnit)) 
				{
					this.speedUnitLabel = "min/nm";
					result = this.oneDecimalFormat.format((60 / (speed * 0.5399568f)));
				}
				else
				{
					// An unknown distance unit still gets a per-km pace, but speedUnitLabel keeps
					// whatever value it had before.
					result = this.oneDecimalFormat.format(60 / speed);
				}
			}
		} 
		else 
		{
			/* For metric/imperial speed. */
			if ("1".equals(this.distanceUnit)) 
			{
				this.speedUnitLabel = "km/h";
				result = this.oneDecimalFormat.format(speed);
			} 
			else if ("2".equals(this.distanceUnit)) 
			{
				this.speedUnitLabel = "mi/h";
				result = this.oneDecimalFormat.format(speed * 0.621371f);
			} 
			else if ("3".equals(this.distanceUnit)) 
			{
				this.speedUnitLabel = "kt";
				result = this.oneDecimalFormat.format(speed * 0.5399568f);
			}
		}

		return result;
	}
	@Override
	public int getCount()
	{
		return this.routes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.routes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row position rather than a stored route key, so it changes when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  
	{
		ViewHolder viewHolder;
		// Views are inflated and looked up only when no recycled row is passed in; after that, the
		// holder saved in the tag lets later calls skip findViewById.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(this.showExtended ? R.layout.row_route_list_2 : R.layout.row_route_list, null);
			viewHolder.routeNameView = (TextView) convertView.findViewById(R.id.tvRouteName);
			viewHolder.beginDateView = (TextView) convertView.findViewById(R.id.tvBeginDate);
			viewHolder.beginTimeView = (TextView) convertView.findViewById(R.id.tvBeginTime);
			viewHolder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			viewHolder.distanceView = (TextView) convertView.findViewById(R.id.tvDistance);
			viewHolder.speedView = (TextView) convertView.findViewById(R.id.tvSpeed);
			viewHolder.routeDescView = (TextView) convertView.findViewById(R.id.tvRouteDesc);
			viewHolder.routeTypeIcon = (ImageView) convertView.findViewById(R.id.ivRouteType);
			viewHolder.rowView = convertView;
			convertView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final MyRouteBean route = this.routes.get(position);
		if (this.showExtended)
		{
			// toIconIndex returns an index inside the array whenever the array has icons, so the
			// icon is hidden only when the array is empty.
			this.routeType = route.getRouteType();
			this.routeType = this.toIconIndex(this.routeType);
			if ((this.routeType >= 0) && (this.routeType < this.iconCount)) {
				viewHolder.routeTypeIcon.setVisibility(View.VISIBLE);
				viewHolder.routeTypeIcon.setImageResource(this.iconArray.getResourceId(this.routeType, -1));
			} else 
			{
				viewHolder.routeTypeIcon.setVisibility(View.GONE);
			}
		}

		this.routeName = route.getRouteName();
		// A null or empty name hides the view, so a recycled row does not show the previous row's
		// name.
		if ((this.routeName != null) && !"".equals(this.routeName)) 
		{
			viewHolder.routeNameView.setVisibility(View.VISIBLE);
			viewHolder.routeNameView.setText(this.routeName);
		} 
		else 
		{
			viewHolder.routeNameView.setVisibility(View.GONE);
		}
		
		this.routeDesc = route.getRouteDesc();
		// Unlike the name, a description made only of whitespace is treated as empty and hidden.
		if ((this.routeDesc == null) || "".equals(this.routeDesc.trim())) 
		{
			viewHolder.routeDescView.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.routeDescView.setVisibility(View.VISIBLE);
			viewHolder.routeDescView.setText(this.routeDesc);
		}
		
		// Date is in characters 0-9, time in characters 11-15.
		this.beginTime = ChinaDrivingUtils.formatTimestamp(route.getBeginTime(), 16);
		// The formatted timestamp must be at least 16 characters long, or substring throws
		// StringIndexOutOfBoundsException.
		viewHolder.beginDateView.setText(this.beginTime.substring(0, 10));
		viewHolder.beginTimeView.setText(this.beginTime.substring(11, 16));
		
		viewHolder.distanceView.setText(this.formatDistance(route.getDistance()));
		
		long duration = route.getDuration();
		// Both texts are set to empty rather than left alone, because the row may be recycled.
		if (duration < 1000)
		{
			//when the duration with in 1 second , nothing to display.
			viewHolder.durationView.setText("");
			viewHolder.speedView.setText("");
		}
		else
		{
			viewHolder.durationView.setText(ChinaDrivingUtils.formatHoursMinutes(route.getDuration()));
			this.maxSpeedText = this.formatSpeed(route.getMaxSpeed());
			// A rate that rounds to zero shows as a dash, so an average of 42.3 with a max of 0 in
			// km/h gives "42.3/- km/h". In pace mode a zero speed gives an empty string instead,
			// which is not replaced.
			if ("0.0".equals(this.maxSpeedText))
			{
				this.maxSpeedText = "-";
			}
			/*
			 * formatSpeed doesn't add on unit so we append them manually here.
			 */
			this.speedText = this.formatSpeed(route.getAverageSpeed()) + "/" + this.maxSpeedText+ " " + this.speedUnitLabel;
			viewHolder.speedView.setText(this.speedText);
		}
		if (route.getSelected()) {
			viewHolder.rowView.setBackgroundResource(this.showExtended ? R.color.route_marker_row_clicked_background : R.color.myroute_row_clicked_background);
		} else {
			// Resource 0 clears the background, so a recycled row does not keep a previous
			// selection highlight.
			viewHolder.rowView.setBackgroundResource(0);
		}

		return convertView;
	}
	
	private class ViewHolder 
	{
		View rowView;	
		ImageView routeTypeIcon;
		TextView routeNameView;
		TextView beginDateView;
		TextView beginTimeView;
		TextView durationView;
		TextView distanceView;
		TextView speedView;
		TextView routeDescView;
	}
}

/*
 * Keeps a travelled track on a map: a list of coordinates drawn as one geodesic polyline, plus
 * optional markers built from TrackPoint records that show time, distance, speed and heading.
 * Points arrive one by one through addLocation, or whole through setPoints or parsePoints. They
 * appear on the map only once drawPolyline has created the line and the list is handed to it.
 * Distance and speed texts follow the unit settings copied at construction and the speed settings
 * from setSpeedConfig.
 */
package com.privilia.android.chinadriving;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Manages and draws Android location travel track on a map.
 * 
 */
public class TrackOverlay {
	private BitmapDescriptor pointIcon;
	private BitmapDescriptor arrowIcon;
	/**
	 * The polyline receives this same list on each update, so putting a new list in its place
	 * starts a fresh track.
	 */
	private ArrayList<LatLng> points;
	private AMap amap;
	private Polyline polyline;
	private PolylineOptions polylineOptions;
	private Resources resources;
	private int defaultColor;
	private int defaultWidth;
	private int lineColor;
	private int lineWidth;
	/**
	 * Stays null until setTrackPoints is called. addMarkers does nothing while it is null.
	 */
	private ArrayList<TrackPoint> trackPoints;
	/**
	 * Multiplies the speed before it is shown in speed mode; 1.0 leaves it unchanged.
	 */
	private float speedScale;
	
	// "2" shows pace in minutes per distance unit, otherwise speed is shown.
	private String speedMode;
	private String speedUnit;
	/**
	 * "0" means no markers and "1" means markers. With any other value clearMarkers does nothing.
	 */
	private String markerMode;
	/**
	 * "1": distances in metric km
	 * "2": distances in miles
	 * "3": distances in nautic mile
	 */
	public String distanceUnit;
	/**
	 * imperialUnits: true to show yards for distances below one mile.
	 */
	public boolean imperialUnits;
	
	private DecimalFormat intFormat;
	private	DecimalFormat decimal1Format;
	private DecimalFormat decimal2Format;
	private DecimalFormat decimal5Format;
	
	// Markers currently added to the map
	ArrayList<Marker> markers;
	
	public TrackOverlay(Context context, AMap amap) {
		this.resources = context.getResources();
		this.amap = amap;
		points = new ArrayList<>();
		polyline = null;
		trackPoints = null;
		speedScale = 1.0f;
		speedMode = "1";
		speedUnit = "km/h";
		markerMode = "1";
		// The unit settings are copied once. Later changes reach this overlay only through the
		// public fields.
		distanceUnit = MyApplication.distanceUnit;
		imperialUnits = MyApplication.yardsAndMiles;

		intFormat = new DecimalFormat("##0");
		decimal1Format = new DecimalFormat("##0.0");
		decimal2Format = new DecimalFormat("##0.00");
		decimal5Format = new DecimalFormat("##0.00000");
		// Both icons are decoded once and shared by every marker.
		pointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(resources, R.drawable.red_point_10));
		arrowIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(resources, R.drawable.arrow_up_16_2));
		defaultColor = ChinaDrivingUtils.getRouteLineColor(context);
		defaultWidth = ChinaDrivingUtils.getRouteLineWidth(context);
	}
	
	public static LatLngBounds buildBounds(ArrayList<LatLng> pts) {
		LatLngBounds bounds = null;
		// An empty list returns null, so callers must check for null before building a camera
		// update.
		if (pts.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < pts.size(); i++) {
				builder.include(pts.get(i));
			}
			bounds = builder.build();
		}
		return bounds;
	}
	
	public void addLocation(Location gpsLocation, boolean offCourse) {
		// The point is always recorded, even before drawPolyline. Points gathered before the first
		// line exists appear once the list is handed to it.
		points.add(new LatLng(gpsLocation.getLatitude(),gpsLocation.getLongitude()));
		// Without a polyline the points are only collected.
		if (polyline == null)
			return;
		// The whole list is handed over on every fix, so the line is redrawn from its first point.
		polyline.setPoints(points);
	}
	
	public void drawPolyline(AMap amap, int color, int width) {
		// Redrawing over an existing line removes it and starts an empty list. Points collected
		// before the first call are kept.
		if (polyline != null) {
			polyline.remove();
			points = new ArrayList<LatLng>();
		}
		// Zero selects the default, so drawPolyline(map, 0, 0) uses the route color and width from
		// ChinaDrivingUtils.
		lineColor = color == 0 ? defaultColor : color;
		lineWidth = width == 0 ? defaultWidth : width;
		polylineOptions = new PolylineOptions().color(lineColor).width(
				lineWidth).geodesic(true);
		// The new line starts without points; the next addLocation or zoomToFit sets them.
		polyline = amap.addPolyline(polylineOptions);

	}
	
	public void reset() {
		clearPolyline();
		trackPoints = null;
		clearMarkers();
	}
	
	public void clearMarkers() {
		if ("0".equals(markerMode)) { // No markers
			return;
		} else if ("1".equals(markerMode)) { // Markers.
			if (markers != null) {
				for (int i = 0; i < markers.size(); i++) {
					markers.get(i).remove();
				}
			}
			// A fresh list is made even when none existed, so markers is non-null afterwards in
			// mode "1".
			markers = new ArrayList<Marker>();
		}
	}
	public void clearPolyline() {
		points = new ArrayList<LatLng>();
		if (polyline != null) {
			polyline.remove();
			polyline = null;
		}
	}
	
	public void addMarkers(boolean showSpeed, boolean showLatlng) {
		// Needs a map and setTrackPoints to have been called first; otherwise nothing is drawn.
		if (amap == null || trackPoints == null)
			return;
		markers = new ArrayList<Marker>();
		for (int i = 0; i < trackPoints.size(); i++) {
			TrackPoint trackPoint = trackPoints.get(i);
			float speed = trackPoint.getSpeed();
			float angle = trackPoint.getAngle();
			Marker marker;
			// A negative angle marks a point without a heading. Such a point gets a round dot and
			// a snippet with only the distance; other points get a rotated arrow and show speed
			// plus distance.
			if (angle < 0) {
				String time = ChinaDrivingUtils.formatTimestamp(
						trackPoint.getTime(), 19);
				String latLng = ChinaDrivingUtils.describeLatLngOf(
						decimal5Format, trackPoint.getLatLng(), showLatlng);
				String snippet = formatDistance(trackPoint.getDistance())
						+ latLng;
				marker = amap.addMarker(new MarkerOptions()
						.position(trackPoint.getLatLng()).icon(pointIcon)
						.anchor(0.5f, 0.5f).title(time).snippet(snippet));
			} else {
				// For example, an angle of 90 gives 270, 450 also gives 270, and 0 gives 360,
				// which is a full turn.
				float angle2 = 360.0f - (angle % 360.0f);
				String time = ChinaDrivingUtils.formatTimestamp(
						trackPoint.getTime(), 19);
				String latLng = ChinaDrivingUtils.describeLatLngOf(
						decimal5Format, trackPoint.getLatLng(), showLatlng);
				String snippet = formatSpeed(speed)
						+ "  "
						+ formatDistance(trackPoint.getDistance())
						+ latLng;
				marker = amap.addMarker(new MarkerOptions()
						.position(trackPoint.getLatLng()).icon(arrowIcon)
						.rotateAngle(angle2).anchor(0.5f, 0.5f)
						.title(time).snippet(snippet));
			}
			markers.add(marker);
		}
	}
	

	public void zoomToFit(AMap amap, boolean showRoute, int trackSpeed, int hidePaths) {
		if (amap == null)
			return;
		// The line is given the current list before the camera moves, so points from setPoints or
		// parsePoints show up here.
		if (polyline != null)
			polyline.setPoints(points);
		// At least two points are needed before the camera moves.
		if (points.size() >= 2) {
			LatLngBounds bounds = TrackOverlay.buildBounds(points);
			if (bounds != null) {
				// 200 is the padding around the bounds and 600 ms is the length of the animation.
				amap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						200), 600L, null);
			}
		} 
	}
	
	/**
	 * Picks the unit and precision by range. In km mode, values under 1 km show whole meters,
	 * values under 10 km show two decimals, and larger values show one: 850 gives "850m", 2340
	 * gives "2.34km" and 12300 gives "12.3km". An unknown unit code gives an empty string.
	 */
	protected String formatDistance(float meters) {
		String format = "";
		if ("1".equals(distanceUnit)) {
			if (meters < 1000) {
				format = intFormat.format(meters) + "m";
			} else if (meters < 10000) {
				format = decimal2Format.format(meters / 1000f) + "km";
			} else
				format = decimal1Format.format(meters / 1000f) + "km";
		} else if ("2".equals(distanceUnit)) {
			if (imperialUnits) {
				// With imperialUnits, distances under one mile (1609.34 m) show as yards. For
				// example, 100 m gives "109yds".
				if (meters < 1609.34f) {
					format = intFormat.format(meters
							* 1.0936133f)
							+ "yds";
				} else if (meters < 16093.4f) {
					format = decimal2Format.format(meters
							/ 1000f
							* 0.621371f)
							+ "mi";
				} else
					format = decimal1Format.format(meters
							/ 1000f
							* 0.621371f)
							+ "mi";
			} else {
				// Without imperialUnits even short distances show as miles. For example, 800 m
				// gives "0.50mi".
				if (meters < 16093.4f) {
					format = decimal2Format.format(meters
							/ 1000f
							* 0.621371f)
							+ "mi";
				} else
					format = decimal1Format.format(meters
							/ 1000f
							* 0.621371f)
							+ "mi";
			}
		} else if ("3".equals(distanceUnit)) {
			// 18520 m is ten nautical miles, the point where one decimal takes over, like the 10
			// km and ten-mile thresholds above.
			if (meters < 18520f) {
				format = decimal2Format.format(meters
						/ 1000f
						* 0.5399568f)
						+ "nm";
			} else
				format = decimal1Format.format(meters
						/ 1000f
						* 0.5399568f)
						+ "nm";
		}
		return format;
	}
	
	public int getPointCount() {
		// points becomes null only through setPoints(null).
		if (points == null)
			return -1;
		else
			return points.size();
	}
	
	public String formatSpeed(float metricSpeed) {
		// The text is 60 divided by the speed, so the speed is read as units per hour. For
		// example, 12 km/h gives "5.0m/km".
		if ("2".equals(speedMode)) { // Minute per unit distance
			// Near-zero speeds return an empty string, which keeps the division below from giving
			// a huge number.
			if (metricSpeed < 0.0001f)
				return "";
			if ("1".equals(distanceUnit)) {
				return decimal1Format.format(60f / metricSpeed) + "m/km";
			} else if ("2".equals(distanceUnit)) {
				// The speed is first converted to miles per hour. For example, 16.09 km/h is about
				// 10 mph and gives "6.0m/mi".
				return decimal1Format.format(60f
						/ (metricSpeed * 0.621371f)) + "m/mi";
			} else if ("3".equals(distanceUnit)) {
				return decimal1Format.format(60f
						/ (metricSpeed * 0.5399568f))
						+ "m/nm";
			}
			// An unknown unit code falls back to minutes per km.
			return decimal1Format.format(60f / metricSpeed) + "m/km";
		}
		// Speeds below 0.01 print as zero without scaling. Otherwise 36 with scale 1 and unit
		// "km/h" gives "36.0km/h".
		if (metricSpeed < 0.01f)
			return "0.0" + speedUnit;
		return decimal1Format.format(metricSpeed * speedScale) + speedUnit;
	}
	
	public void setTrackPoints(ArrayList<TrackPoint> trackPoints) {
		this.trackPoints = trackPoints;
	}
	
	public void setColor(int argb) {

		// Changes only a line already drawn; with no line the color is dropped.
		if (polyline != null)
			polyline.setColor(argb == 0 ? defaultColor : argb);
	}
	
	public void setPoints(ArrayList<LatLng> points) {
		this.points = points;
	}
	
	public void parsePoints(RouteDatabase db, String points) {
		this.points = new ArrayList<LatLng>();
		// Reads the text as latitude,longitude pairs, so "31.2,121.5,31.3,121.6" gives two points.
		// A trailing odd value is ignored, an empty string gives no points, and a non-number
		// throws NumberFormatException.
		String[] strings = points.split(",");
		for (int i = 0; i < strings.length / 2; i++) {
			double latitude = Double.parseDouble(strings[i * 2]);
			double longitude = Double.parseDouble(strings[i * 2 + 1]);
			this.points.add(new LatLng(latitude, longitude));
		}
		
	}
	public void setMarkerMode(String mode, boolean showSpeed, boolean showLatLng) {
		// An unchanged mode returns at once, so choosing "1" twice does not add the markers twice.
		if (this.markerMode.equals(mode)) // No change
			return;
		if ("0".equals(mode)) { 
			// Markers are cleared while the old mode "1" is still set. In mode "0" clearMarkers
			// does nothing, so swapping these two lines would leave the markers on the map.
			clearMarkers();
			this.markerMode = mode;
		}
		else if ("1".equals(mode)) {
			this.markerMode = mode;
			addMarkers(showSpeed, showLatLng);
		}
	}
	
	/**
	 * Applies from the next formatSpeed call; markers already shown keep their old text.
	 */
	public void setSpeedConfig(float scale, String mode, String unit) {
		speedScale = scale;
		speedMode = mode;
		speedUnit = unit;
	}
	
	public void setWidth(int width) {
		// Changes only a line already drawn, with zero meaning the default width.
		if (polyline != null)
			polyline.setWidth(width == 0 ? defaultWidth : width);

	}
	
	public void ignore(String dummy) {
	}
}

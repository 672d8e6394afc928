/*
 * Holds one recorded track sample: position, heading angle, speed, time and distance. The
 * package-private constructor sets the values once, and the getters read them.
 */
package com.privilia.android.chinadriving;

import com.amap.api.maps.model.LatLng;

public class TrackPoint {
	private long time;
	private LatLng latLng;
	private float speed;
	private float angle;
	private float distance;
	
	TrackPoint(double latitude, double longitude, float angle, float speed, float altitude, 
			long time, float distance) {
		// The angle is kept exactly as given. The overlay draws points with a negative angle as
		// plain dots instead of arrows.
		this.latLng = new LatLng(latitude, longitude);
		this.angle = angle;
		this.speed = speed;
		this.time = time;
		this.distance = distance;
	}
	
	/**
	 * @return the angle
	 */
	public float getAngle() {
		return angle;
	}
	
	/**
	 * @return the distance
	 */
	public float getDistance() {
		return distance;
	}
	
	/**
	 * @return the latLng
	 */
	public LatLng getLatLng() {
		return latLng;
	}
	/**
	 * @return the speed
	 */
	public float getSpeed() {
		return speed;
	}
	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}	

}

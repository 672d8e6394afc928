/*
 * Accumulates statistics for a trip: distance and time totals, max speed, elevation gain and
 * calories, plus min/max ranges for latitude, longitude, elevation and grade kept in RangeTracker
 * objects. Callers feed values in through the add methods, and merge folds another instance into
 * this one by summing totals and widening ranges. Instances can pass through a Parcel, and
 * writeToParcel and createFromParcel must handle the same fields in the same order.
 */
package com.privilia.android.chinadriving.stats;

import android.os.Parcel;
import android.os.Parcelable;

public class TripStatistics implements Parcelable
{
	private long startTime;
	private long stopTime;

	private double totalDistance;
	private long totalTime;
	private long movingTime;

	private final RangeTracker latitudeRange = new RangeTracker();
	private final RangeTracker longitudeRange = new RangeTracker();

	private double maxSpeed;

	private final RangeTracker elevationRange = new RangeTracker();

	private double elevationGain;
	private final RangeTracker gradeRange = new RangeTracker();
	private double calorie;

	public static final ParcelCreator CREATOR = new ParcelCreator();
	/**
	 * Creates a new instance with default values.
	 */
	public TripStatistics() {
		// A start or stop time of -1 marks it as not yet set.
		startTime = -1;
		stopTime = -1;
		calorie = 0;
	}

	/**
	 * Creates a new instance from the given one.
	 * 
	 * @param other the other instance.
	 */
	public TripStatistics(TripStatistics other) {
		startTime = other.startTime;
		stopTime = other.stopTime;

		totalDistance = other.totalDistance;
		totalTime = other.totalTime;
		movingTime = other.movingTime;

		// Ranges are rebuilt from the other instance's min and max through set, because the
		// tracker fields are final and cannot be reassigned.
		latitudeRange.set(other.latitudeRange.getMin(), other.latitudeRange.getMax());
		longitudeRange.set(other.longitudeRange.getMin(), other.longitudeRange.getMax());

		maxSpeed = other.maxSpeed;

		elevationRange.set(other.elevationRange.getMin(),
				other.elevationRange.getMax());

		elevationGain = other.elevationGain;
		gradeRange.set(other.gradeRange.getMin(), other.gradeRange.getMax());
		calorie = other.calorie;
	}

	public double getMaxLatitude() {
		return latitudeRange.getMax();
	}

	public double getMinElevation() {
		return elevationRange.getMin();
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public double getMinGrade() {
		return gradeRange.getMin();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	public long getMovingTime() {
		return movingTime;
	}

	public double getMaxElevation() {
		return elevationRange.getMax();
	}

	public double getMaxGrade() {
		return gradeRange.getMax();
	}

	public void setTotalTime(long time) {
		totalTime = time;
	}

	public double getElevationGain() {
		return elevationGain;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public double getMinLatitude() {
		return latitudeRange.getMin();
	}

	public double getMinLongitude() {
		return longitudeRange.getMin();
	}

	public double getMaxLongitude() {
		return longitudeRange.getMax();
	}

	/**
	 * Compute the average speed as total distance / total moving time.
	 * 
	 * @return the average speed
	 */
	public double getAverageSpeed() {
		// With no moving time the average is zero, which avoids a division by zero.
		if (movingTime == 0L) {
			return 0.0;
		}
		// Dividing by 1000 turns moving time from milliseconds into seconds, so 1000 over 60000 ms
		// gives about 16.67 per second.
		return totalDistance / (movingTime / 1000.0);
	}

	public double getMaxSpeed() {
		// The reported max is never below the average: a stored max of 0 with an average of 5
		// returns 5.
		return Math.max(maxSpeed, getAverageSpeed());
	}

	public long getStopTime() {
		return stopTime;
	}

	/**
	 * Merges the other trip statistics into this instance.
	 * 
	 * @param other the other instance.
	 */
	public void merge(TripStatistics other) {
		// Start takes the earlier time and stop the later one, so the merged trip spans both.
		startTime = Math.min(startTime, other.startTime);
		stopTime = Math.max(stopTime, other.stopTime);

		totalDistance += other.totalDistance;
		totalTime += other.totalTime;
		movingTime += other.movingTime;

		// Only ranges that hold data are merged, so an empty tracker's min and max are never added
		// to this one.
		if (other.latitudeRange.hasData()) {
			latitudeRange.update(other.latitudeRange.getMin());
			latitudeRange.update(other.latitudeRange.getMax());
		}
		if (other.longitudeRange.hasData()) {
			longitudeRange.update(other.longitudeRange.getMin());
			longitudeRange.update(other.longitudeRange.getMax());
		}
		// Max speed keeps the larger of the two stored values, not the result of getMaxSpeed.
		maxSpeed = Math.max(maxSpeed, other.maxSpeed);
		if (other.elevationRange.hasData()) {
			elevationRange.update(other.elevationRange.getMin());
			elevationRange.update(other.elevationRange.getMax());
		}
		elevationGain += other.elevationGain;
		if (other.gradeRange.hasData()) {
			gradeRange.update(other.gradeRange.getMin());
			gradeRange.update(other.gradeRange.getMax());
		}
		calorie += other.calorie;
	}

	/**
	 * Adds delta to the total distance.
	 * 
	 * @param delta the delta distance
	 */
	public void addDistance(double delta) {
		totalDistance += delta;
	}

	/**
	 * Adds delta to the total elevation gain.
	 * 
	 * @param delta the delta elevation
	 */
	public void addElevationGain(double delta) {
		this.elevationGain += delta;
	}

	/**
	 * Sets the max speed.
	 * 
	 * @param maxSpeed max speed
	 */
	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	/**
	 * Adds delta to the total calorie.
	 * 
	 * @param calorie the delta calorie
	 */
	public void addCalorie(double calorie) {
		this.calorie += calorie;
	}

	/**
	 * Adds delta to the total moving time.
	 * 
	 * @param delta the delta time
	 */
	public void addMovingTime(long delta) {
		movingTime += delta;
	}

	/**
	 * Updates latitude extremes.
	 * 
	 * @param latitude latitude
	 */
	public void addLatitude(double latitude) {
		latitudeRange.update(latitude);
	}

	/**
	 * Updates longitude extremes.
	 * 
	 * @param longitude longitude
	 */
	public void addLongitude(double longitude) {
		longitudeRange.update(longitude);
	}


	/**
	 * Updates elevation extremes.
	 * 
	 * @param elevation elevation
	 */
	public void addElevation(double elevation) {
		elevationRange.update(elevation);
	}


	/**
	 * Updates grade extremes.
	 * 
	 * @param grade grade
	 */
	public void addGrade(double grade) {
		gradeRange.update(grade);
	}

	public double getCalorie() {
		return calorie;
	}

	@Override
	public String toString() {
		return "TripStatistics { Start Time: " + getStartTime() + "; Stop Time: " + getStopTime()
		+ "; Total Distance: " + getTotalDistance() + "; Total Time: " + getTotalTime()
		+ "; Moving Time: " + getMovingTime() + "; Min Latitude: " + getMinLatitude()
		+ "; Max Latitude: " + getMaxLatitude() + "; Min Longitude: " + getMinLongitude()
		+ "; Max Longitude: " + getMaxLongitude() + "; Max Speed: " + getMaxSpeed()
		+ "; Min Elevation: " + getMinElevation() + "; Max Elevation: " + getMaxElevation()
		+ "; Elevation Gain: " + getElevationGain() + "; Min Grade: " + getMinGrade()
		+ "; Max Grade: " + getMaxGrade() + "; Calorie: " + getCalorie() + "}";
	}

	public static class ParcelCreator implements Parcelable.Creator<TripStatistics> {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public TripStatistics createFromParcel(Parcel source) {
			// Starts from the default constructor, then overwrites every field in the order
			// writeToParcel wrote them.
			TripStatistics stats = new TripStatistics();
			stats.startTime = source.readLong();
			stats.stopTime = source.readLong();
			stats.totalDistance = source.readDouble();
			stats.totalTime = source.readLong();
			stats.movingTime = source.readLong();
			// Java evaluates arguments left to right, so the first read is the min and the second
			// is the max, matching writeToParcel.
			stats.latitudeRange.set(source.readDouble(), source.readDouble());
			stats.longitudeRange.set(source.readDouble(), source.readDouble());
			stats.maxSpeed = source.readDouble();
			stats.elevationRange.set(source.readDouble(), source.readDouble());
			stats.elevationGain = source.readDouble();
			stats.gradeRange.set(source.readDouble(), source.readDouble());
			stats.calorie = source.readDouble();
			return stats;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public TripStatistics[] newArray(int size) {
			return new TripStatistics[size];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel format, and any change here needs the same change in
		// createFromParcel.
		dest.writeLong(startTime);
		dest.writeLong(stopTime);
		dest.writeDouble(totalDistance);
		dest.writeLong(totalTime);
		dest.writeLong(movingTime);
		dest.writeDouble(latitudeRange.getMin());
		dest.writeDouble(latitudeRange.getMax());
		dest.writeDouble(longitudeRange.getMin());
		dest.writeDouble(longitudeRange.getMax());
		dest.writeDouble(maxSpeed);
		dest.writeDouble(elevationRange.getMin());
		dest.writeDouble(elevationRange.getMax());
		dest.writeDouble(elevationGain);
		dest.writeDouble(gradeRange.getMin());
		dest.writeDouble(gradeRange.getMax());
		dest.writeDouble(calorie);
	}
}

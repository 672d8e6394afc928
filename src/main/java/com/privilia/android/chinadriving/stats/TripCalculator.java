/*
 * Turns a time-ordered stream of locations into TripStatistics. Each addLocation call smooths
 * elevation and speed over a moving window, then compares the new fix with the previous one to add
 * distance, moving time, elevation gain, grade and calories. The comparison is skipped for the
 * first fix and whenever a new segment starts. Locations must arrive in time order, because
 * intervals and total time are new time minus old.
 */
package com.privilia.android.chinadriving.stats;

import android.location.Location;

import com.privilia.android.chinadriving.coord.EnergyCalculator;

import java.util.LinkedList;

/**
 * Builds the TripStatistics of one route from its locations, given in time order. Elevation and
 * speed are averaged over the last few samples; getElevation and getSpeed give those current
 * values, in metres and metres per second.
 */
public class TripCalculator
{
	/**
	 * A segment slower than this, in metres per second, adds no moving time.
	 */
	private static final double MIN_MOVING_SPEED = 0.5;
	/**
	 * The grade is taken only over segments at least this long, in metres.
	 */
	private static final double MIN_GRADE_DISTANCE = 5;

	private final long routeId;
	private final TripStatistics tripStatistics = new TripStatistics();
	/**
	 * These are the moving windows behind smooth(). They persist across calls, so a segment start
	 * does not reset the averaging.
	 */
	private final LinkedList<Double> elevations = new LinkedList<Double>();
	private final LinkedList<Double> speeds = new LinkedList<Double>();
	private Location lastLocation;
	private double elevation;
	private double speed;
	private double maxSpeed;

	public TripCalculator(long routeId) {
		this.routeId = routeId;
	}

	/**
	 * Adds the next location of the route.
	 * 
	 * @param location the location
	 * @param smoothing how many of the last samples are averaged for elevation and speed
	 * @param segmentStart true when the location starts a new segment, so nothing is measured
	 *        from the one before
	 * @param activityType the activity for the calorie estimate
	 * @param weight the body mass in kg for the calorie estimate; 0 gives no calories
	 */
	public void addLocation(Location location, int smoothing, boolean segmentStart,
			EnergyCalculator.ActivityType activityType, double weight) {
		long time = location.getTime();
		// A negative start time is taken as unset, so the first location fixes the start of the
		// trip.
		if (tripStatistics.getStartTime() < 0) {
			tripStatistics.setStartTime(time);
		}
		tripStatistics.setStopTime(time);
		tripStatistics.setTotalTime(time - tripStatistics.getStartTime());
		tripStatistics.addLatitude(location.getLatitude());
		tripStatistics.addLongitude(location.getLongitude());

		// The previous smoothed elevation is kept before it is replaced, so gain and grade compare
		// smoothed values rather than raw altitudes.
		double lastElevation = elevation;
		elevation = smooth(elevations, location.getAltitude(), smoothing);
		tripStatistics.addElevation(elevation);

		// With no earlier fix to measure from, only the reported speed is used, and nothing else
		// is added to the statistics.
		if (lastLocation == null || segmentStart) {
			speed = smooth(speeds, location.getSpeed(), smoothing);
		} else {
			double distance = lastLocation.distanceTo(location);
			long interval = time - lastLocation.getTime();
			// The interval is in milliseconds, so the factor 1000 gives metres per second. For
			// example, 30 m over 2000 ms gives 15 m/s. An interval of zero or less, from equal or
			// backwards times, counts as speed 0.
			double measuredSpeed = interval > 0 ? distance * 1000.0 / interval : 0;
			// The speed the fix reports is taken when there is one, else the one measured.
			speed = smooth(speeds, location.hasSpeed() ? location.getSpeed() : measuredSpeed,
					smoothing);
			tripStatistics.addDistance(distance);
			// Moving time is judged by the measured speed, even when the fix reports its own
			// speed. So a 2 s hop of only 0.6 m (0.3 m/s) adds no moving time.
			if (measuredSpeed >= MIN_MOVING_SPEED) {
				tripStatistics.addMovingTime(interval);
			}
			// Only rises add gain; descents are ignored.
			if (elevation > lastElevation) {
				tripStatistics.addElevationGain(elevation - lastElevation);
			}
			double grade = 0;
			// Short hops get grade 0, which the energy estimate then receives. For example, a rise
			// of 2 m over 40 m gives a grade of 0.05, while the same rise over 4 m is not
			// recorded.
			if (distance >= MIN_GRADE_DISTANCE) {
				grade = (elevation - lastElevation) / distance;
				tripStatistics.addGrade(grade);
			}
			tripStatistics.addCalorie(EnergyCalculator.calculateEnergy(lastLocation, location, grade,
					weight, activityType));
		}
		// The maximum follows the smoothed speed, so a single spike in one fix is damped by the
		// window.
		maxSpeed = Math.max(maxSpeed, speed);
		tripStatistics.setMaxSpeed(maxSpeed);
		// The next call measures from this fix, including a fix that started a segment.
		lastLocation = location;
	}

	/**
	 * Adds the value to the window, drops the oldest beyond its size and returns the average.
	 */
	private static double smooth(LinkedList<Double> window, double value, int size) {
		// A size of zero or less is treated as 1, so the window never runs empty and the division
		// below never divides by zero.
		window.add(value);
		while (window.size() > Math.max(size, 1)) {
			window.removeFirst();
		}
		double sum = 0;
		for (double v : window) {
			sum += v;
		}
		// For example, with the window holding [10, 12] and size 3, adding 14 returns 12. With
		// size 2, 10 is dropped and the result is 13.
		return sum / window.size();
	}

	public TripStatistics getTripStatistics() {
		return tripStatistics;
	}

	/**
	 * The current elevation in metres, averaged over the last samples.
	 */
	public double getElevation() {
		return elevation;
	}

	/**
	 * The current speed in metres per second, averaged over the last samples.
	 */
	public double getSpeed() {
		return speed;
	}
}

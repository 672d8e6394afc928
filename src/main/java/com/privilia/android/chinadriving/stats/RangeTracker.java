/*
 * Keeps a running minimum and maximum of doubles. It starts from an inverted, empty range, so the
 * first update sets both bounds to that value.
 */
package com.privilia.android.chinadriving.stats;

/**
 * Keeps the smallest and largest of the values seen. Without any value the bounds are +/-
 * infinity, and set() with such bounds keeps the range empty.
 */
public class RangeTracker
{
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	/**
	 * Widens the range to take in the value.
	 * 
	 * @param value the value
	 */
	public void update(double value) {
		// With the starting infinities, the first update turns both min and max into the value
		// itself.
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	/**
	 * Replaces both bounds.
	 */
	public void set(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/**
	 * True once a value has been taken in.
	 */
	public boolean hasData() {
		// This is false until the first update, because the start has min above max. After set(3,
		// 1) it also reads as empty.
		return min <= max;
	}
}

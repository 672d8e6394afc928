/*
 * Lists the travel modes, each with a fixed integer returned by getValue: 0 to 3 in order, and 99
 * for ALL.
 */
package com.privilia.android.chinadriving;

/**
 * High level travel mode definition.
 */
public enum TravelMode {
	/**
	 * None.
	 */
	NONE(0),

	/**
	 * Walking or on foot.
	 */
	WALKING(1),

	/**
	 * Biking route.
	 */
	RIDING(2),

	/**
	 * Driving.
	 */
	DRIVING(3),
	
	/**
	 * All combined.
	 */
	ALL(99);
	
	private int value = 0;

	private TravelMode(int value) {
		this.value = value;
	}
	
	/**
	 * Get integer value of mode.
	 * 
	 * @return integer value
	 */
	public int getValue() {
		return value;
	}
}

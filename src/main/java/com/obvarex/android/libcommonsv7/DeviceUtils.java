package com.obvarex.android.libcommonsv7;

import android.app.Activity;

import com.privilia.android.chinadriving.ChinaDrivingUtils;

/**
 * Device id and text cleaning for the feedback request.
 */
public class DeviceUtils {

	/**
	 * Trims the text and replaces quotes and line breaks, as ChinaDrivingUtils.sanitizeText does.
	 */
	public static String cleanText(String text) {
		return ChinaDrivingUtils.sanitizeText(text);
	}

	/**
	 * The first 16 characters of ANDROID_ID, upper-cased.
	 */
	public static String getDeviceId(Activity activity) {
		return ChinaDrivingUtils.getDeviceId(activity);
	}
}

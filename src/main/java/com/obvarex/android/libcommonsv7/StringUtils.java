package com.obvarex.android.libcommonsv7;

import com.privilia.android.chinadriving.ChinaDrivingUtils;

/**
 * Text helpers.
 */
public class StringUtils {

	/**
	 * Trims the text and replaces quotes and line breaks, as ChinaDrivingUtils.sanitizeText does.
	 */
	public static String clean(String text) {
		return ChinaDrivingUtils.sanitizeText(text);
	}
}

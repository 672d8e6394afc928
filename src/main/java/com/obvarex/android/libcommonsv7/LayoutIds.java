/*
 * Holds constant layout resource ids; the feedback fragment and the toast helper each inflate one
 * of them.
 */
package com.obvarex.android.libcommonsv7;

public final class LayoutIds {
	public static final int layoutAlt = 0x7f0c0054;

	public static final int fragmentFeedback = 0x7f0c005a;

	public static final int layoutToast = 0x7f0c0087;
}

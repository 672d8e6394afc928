package com.obvarex.android.libcommonsv7;

import android.content.Context;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtils {

	/**
	 * Shows the message as a short toast in this library's own toast layout.
	 */
	public static void showMessage(Context context, int textResId) {
		ToastUtils.showToast(context, textResId);
	}
}

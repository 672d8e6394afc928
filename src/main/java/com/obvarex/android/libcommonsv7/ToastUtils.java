/*
 * Shows a toast whose view is inflated from the custom toast layout, with the given string
 * resource set on its text view; showToast is the short-duration shortcut to
 * showToastWithDuration.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int textResId) {
        showToastWithDuration(context, textResId, Toast.LENGTH_SHORT);
    }

	public static void showToastWithDuration(Context context, int textResId, int duration) {
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
            inflate(LayoutIds.layoutToast, null);
        TextView t = (TextView) v.findViewById(ViewIds.toastText);
        t.setText(textResId);
        Toast toast = new Toast(context);
        toast.setView(v);
        toast.setDuration(duration);
        toast.show();
	}
}

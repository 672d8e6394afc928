/*
 * Shows toasts in the custom mytoast layout, from either a string resource id or a given text.
 * showToastText also places the toast at the screen center, shifted 500 pixels down. showToast
 * keeps the system's default position.
 */
package com.privilia.android.chinadriving;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context,int textId,int duration) {
    	LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.mytoast, null);
		TextView tv = (TextView)layout.findViewById(R.id.tvToast);
		tv.setText(textId);
		Toast toast = new Toast(context);
		// A Toast made with new has no view of its own, so show fails unless setView has been
		// called first.
		toast.setView(layout);
		toast.setDuration(duration);
		toast.show();
    }
    public static void showToastText(Context context,CharSequence text,int duration) {
    	LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.mytoast, null);
		TextView tv = (TextView)layout.findViewById(R.id.tvToast);
		tv.setText(text);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER, 0, 500);
		toast.show();
    }
}

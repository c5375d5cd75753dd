/*
 * Keeps at most one toast alive: each call cancels the last, shows a long toast and cancels it on
 * the main thread after duration milliseconds.
 */
package com.selmeria.shmarathon.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {

	private static Toast toast;

	/** Shows text for duration milliseconds (at most a long toast's time); a new one replaces the last. */
	public static void showToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		// The local final copy lets the delayed cancel reach this toast even after a later call
		// has replaced the field.
		final Toast current = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast = current;
		current.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				current.cancel();
			}
		}, duration);
	}
}

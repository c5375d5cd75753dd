/*
 * Reads and writes string settings in the single private settings file, and holds the database
 * shared by the route screens.
 */
package com.selmeria.shmarathon.util;

import android.content.Context;

import com.selmeria.shmarathon.Constants;

public class Util {

	/** The route screens' GPS_TABLE database, opened by RaceLiveActivity. */
	public static DatabaseUtil database;

	/** The value stored under key in the app's settings, "" when there is none. */
	public static String getSharedPreferences(Context context, String key) {
		return context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setSharedPreferences(Context context, String key, String value) {
		// commit writes before returning, so a read straight after sees the value; it blocks the
		// calling thread meanwhile.
		context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}

/*
 * Reads go through the context's default shared preferences, while writes go to the private file
 * named "com.ellevo.mobilenet_preferences". A read therefore sees a write only when that name
 * matches the default preferences file. Each commit is synchronous, and its result is ignored.
 */
package com.ellevo.mobilenet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
	private static final String TAG = "PreferenceHelper";
	/**
	 * Replaced on every read, so it only caches whichever preferences object was fetched last.
	 */
	static SharedPreferences prefs;

	public static boolean getBoolean(Context ctx, String key, boolean defValue) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * Parses an integer that is stored as a string: "60000" returns 60000, a missing key returns
	 * defaultValue through its string form, and text like "abc" is logged and also returns
	 * defaultValue.
	 */
	public static int getIntFromString(Context ctx, String key,	int defaultValue) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String value = prefs.getString(key, String.valueOf(defaultValue));
		int retVal = defaultValue;
		try {
			retVal =Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Logger.v(TAG,"NumberFormatException, value: " + value);			
		}
		return retVal;
	}

	public static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences("com.ellevo.mobilenet_preferences",	Context.MODE_PRIVATE);
	}

	public static String getString(Context ctx, String key, String defValue) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(key, defValue);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putString(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(key, value);
		editor.commit();
	}
	public static void removeParam(Context ctx, String key) {
		SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.remove(key);
		editor.commit();
	}	
}

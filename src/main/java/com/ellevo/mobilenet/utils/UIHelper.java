package com.ellevo.mobilenet.utils;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

	/** Set when the user leaves the application for good. */
	public static boolean homeKeyPressed = false;

	public static void showToastMessage(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_LONG).show();
	}

	public static void showStringToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Ends the application's process when the user has left it and the caller is exiting.
	 */
	public static void checkHomeKeyPressed(boolean exiting) {
		if (homeKeyPressed && exiting) {
			homeKeyPressed = false;
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}

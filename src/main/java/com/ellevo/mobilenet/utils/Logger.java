/*
 * Thin wrappers over android.util.Log; the overloads taking a leading boolean log only when that
 * flag is true, for example Constants.DEBUG.
 */
package com.ellevo.mobilenet.utils;

import android.util.Log;

public class Logger {
	public static void e(String strTag, String strMsg) {
		Log.e(strTag, strMsg);
	}
	public static void e(boolean p_Env, String strTag, String strMsg) {
		if( p_Env ) {
		Log.e(strTag, strMsg);
		}
	}
	public static void v(String strTag, String strMsg) {
		Log.v(strTag, strMsg);
	}
	public static void v(String strTag, int strMsg) {
		Log.v(strTag, ""+strMsg);
	}				
	public static void v(boolean p_Env, String strTag, String strMsg) {
		if( p_Env ) {
		Log.v(strTag, strMsg);
		}
	}	
	
}

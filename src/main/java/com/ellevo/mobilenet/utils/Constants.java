/*
 * Holds app-wide defaults and flags; for example, the web-service tasks fall back to the server
 * host and port here when no preference is stored.
 */
package com.ellevo.mobilenet.utils;

public final class Constants {

	public final static String LOG_TAG = "MobileNet";
	public static final String DEFUALT_SERVER_IP = "fleet-server.example";
	public static final String DEFUALT_PROXY = "192.168.0.100";
	public static final int DEFAULT_PROXY_PORT = 54443;
	public static final String DEFAULT_DEVICE_ID = "";
	public static final int DEFUALT_PROTOCOL_TYPE = 1;
	public static final int DEFUALT_MEASURE_UNIT = 2;
	public static final String DEFUALT_DEVICE_ID = "";		
	public static final String DEFUALT_GROUP = "";
	public static final int DEFUALT_COMPANY_ID = 1;
	public static final int DEFUALT_SUBFLEET_ID = 1;		
	public static final int DEFUALT_MAX_UNITS_COUNT = 10;		
	public static final int DEFUALT_UNITS_COUNT = 2;		
	public static final int DEFUALT_RADIO = 40;
	public static final int DEFUALT_PORT = 8181;	
	
	/**
	 * Not final, and used in LoginTask both as the response-header name to match and as the
	 * preference key under which the cookie value is saved.
	 */
	public static String AUTH_COOKIE = "Set-Cookie";
	
	public static final boolean PROXY = false;
	public static final boolean IN_PRODUCTION = true;
	public static final boolean DEBUG = true;
	public static final boolean FAKE_LOGIN = false;		

	public static final int CLOSE = 0x7;
	
}

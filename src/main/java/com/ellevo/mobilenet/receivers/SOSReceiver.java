/*
 * Handles SOS broadcasts. On a send action with SOS mode on, it holds a partial wake lock, asks
 * the best enabled location provider for updates, and posts an event to a SOAP utility service
 * from a background thread, using the fix held in the location field. If there is no fix yet,
 * sendSOS sets scheduleSend, and onLocationChanged sends once a location arrives. A stop action
 * cancels the SEND_SOS broadcast alarm and clears the SOS_MODE preference. The static SOS method
 * builds the request, reads the server address and session cookie from preferences, and logs the
 * numeric reply.
 */
package com.ellevo.mobilenet.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.Time;

import com.ellevo.mobilenet.LocationActivity;
import com.ellevo.mobilenet.R;
import com.ellevo.mobilenet.utils.Constants;
import com.ellevo.mobilenet.utils.Logger;
import com.ellevo.mobilenet.utils.MarshalDate;
import com.ellevo.mobilenet.utils.MarshalDouble;
import com.ellevo.mobilenet.utils.PreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The receiver is also its own LocationListener, so onReceive, the sendSOS worker thread and
 * onLocationChanged all share the location, scheduleSend, context and wake lock fields of one
 * instance.
 */
public class SOSReceiver extends BroadcastReceiver implements LocationListener {

	protected static final String LOG_TAG = "BroadcastReceiver";
	private static String UTILITY_NAMESPACE = "http://tempuri.org/";
	/**
	 * The SOAPAction header value is the namespace followed by the service contract and method
	 * name.
	 */
	private static String SOS_SOAPACTION = UTILITY_NAMESPACE + "IUtilityService/Event";
	private static String EVENT_METHOD = "Event";

	/**
	 * Saved in onReceive so that onLocationChanged can still send after onReceive has returned.
	 */
	Context context;
	/**
	 * Only onLocationChanged assigns this, so it is non-null only after a fix has arrived on this
	 * instance.
	 */
	Location location = null;
	/**
	 * Set by the worker thread when it finds no fix; onLocationChanged checks it to decide whether
	 * to send.
	 */
	boolean scheduleSend = false;
	private int daysFlagAlert;
	private boolean SOS_MODE;
	/**
	 * Read by sendSOS through normalizeDegree; with its initial 0 the heading sent is 0.
	 */
	double heading = 0;
	GeomagneticField geoField;

	/**
	 * Gates verbose logging, including the parsing of the reply in processResponse.
	 */
	private static final boolean D = true;

	// Flag for GPS status
	private boolean _gpsProviderEnabled;

	// Flag for network status
	private boolean _networkProviderEnabled;

	// Declaring a Location Manager
	LocationManager locationManager;

	/**
	 * Chosen by setupLocations and reused by sendSOS when it asks for updates again.
	 */
	String provider;

	LocationListener locationListenerGps = null;

	// Held from the broadcast until the SOS is sent
	PowerManager.WakeLock wl;

	/**
	 * SOS mode counts as on when the preference has never been stored.
	 */
	private void getPreferences(Context context) {
		this.SOS_MODE = PreferenceHelper.getBoolean(context, "SOS_MODE", true);
	}

	private void showNotification(Context context) {
		NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence text = "SOS Mode active";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(R.drawable.ic_launcher, text, when);

		Context app = context.getApplicationContext();

		Intent intent = new Intent(context, LocationActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(app, 0, intent, 0);

		notification = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher).setTicker(text).setWhen(when)
				.setContentTitle("MobileNet").setContentText(text).setContentIntent(contentIntent).build();

		// Assigning rather than OR-ing replaces every flag the builder set, leaving only
		// auto-cancel, so tapping dismisses the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Time now = new Time();
		now.setToNow();

		try {
			// A Random seeded with 1 returns the same first nextInt every time, so the id is
			// constant and each notify replaces the previous SOS notification.
			Random r = new Random(1);
			notif.notify(Integer.valueOf(r.nextInt()), notification);
		} catch (Exception e) {
			Random r = new Random(1);
			notif.notify(Integer.valueOf(r.nextInt()), notification);
		}
	}

	/**
	 * Leaves 0..180 unchanged and maps negative angles to 360 + value, e.g. -90 becomes 270.
	 */
	private double normalizeDegree(double value) {
		if ((value >= 0.0f) && (value <= 180.0f)) {
			return value;
		} else {
			return 180 + (180 + value);
		}
	}

	/**
	 * Network work runs on a new thread. With no fix, it re-requests updates on the main looper so
	 * the callback arrives on the main thread rather than on this short-lived one. The declared
	 * exceptions are all caught inside the runnable.
	 */
	private void sendSOS(final Context context, final int eventCode) throws SoapFault, IOException, XmlPullParserException {
		if (D) {
			Logger.v(LOG_TAG, "Sending SOS");
		}
		new Thread(new Runnable() {
			int mEventCode = eventCode;

			@Override
			public void run() {
				try {
					if (location != null) {
						scheduleSend = false;

						// Each send uses a fresh thread, so prepare runs once per thread, as
						// Looper requires.
						Looper.prepare();

						// Speed goes through its string form to become a Double, so 0.1f is sent
						// as 0.1 rather than the widened 0.10000000149011612.
						SOSReceiver.SOS(PreferenceHelper.getString(context, context.getString(R.string.id_key), ""), location.getLongitude(), location.getLatitude(),
								Double.parseDouble(new StringBuilder(String.valueOf(location.getSpeed())).toString()), normalizeDegree(heading), mEventCode, "SOS", context);
						// Drops the extra wake-lock count that onReceive took before calling
						// sendSOS; in the deferred case this happens on the later send.
						wl.release();
					} else {
						// No fix yet: send once the next location arrives
						scheduleSend = true;
						// Every 20 seconds with no minimum distance.
						locationManager.requestLocationUpdates(provider, 20000, 0, SOSReceiver.this, Looper.getMainLooper());
					}
				} catch (SoapFault e) {
					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				} catch (XmlPullParserException e) {

					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Host and port come from preferences, with defaults when unset.
	 */
	public static String GetUtilService(Context context) {
		String strReturnValue = "";
		String ip = PreferenceHelper.getString(context, context.getString(R.string.ip_key), "sos-gateway.example");
		String port = PreferenceHelper.getString(context, context.getString(R.string.port_key), "8181");
		try {
			strReturnValue = String.format("http://%s:%s/UtilityService.svc?wsdl", ip, port);
		} catch (Exception e) {
		}
		return strReturnValue;
	}

	/**
	 * Adds eight properties in a fixed order; AlarmDateTime is the device's current time. Every
	 * exception is caught by the outer handler, so a failure before a reply is read returns an
	 * empty string.
	 */
	public static String SOS(String DeviceID, Double Longitude, Double Latitude, Double Speed, Double Heading, int EventCode, String StatusData, Context context)
			throws IOException, XmlPullParserException, SoapFault {

		String lstReturnValue = "";

		try {
			SoapObject request = new SoapObject(UTILITY_NAMESPACE, EVENT_METHOD);

			PropertyInfo DeviceIDProp = new PropertyInfo();
			DeviceIDProp.setName("DeviceID");
			DeviceIDProp.setValue(DeviceID);
			DeviceIDProp.setType(String.class);
			request.addProperty(DeviceIDProp);

			PropertyInfo LongitudeProp = new PropertyInfo();
			LongitudeProp.setName("Longitude");
			LongitudeProp.setValue(Longitude);
			LongitudeProp.setType(Double.class);
			request.addProperty(LongitudeProp);

			PropertyInfo LatitudeProp = new PropertyInfo();
			LatitudeProp.setName("Latitude");
			LatitudeProp.setValue(Latitude);
			LatitudeProp.setType(Double.class);
			request.addProperty(LatitudeProp);

			PropertyInfo SpeedProp = new PropertyInfo();
			SpeedProp.setName("Speed");
			SpeedProp.setValue(Speed);
			SpeedProp.setType(Double.class);
			request.addProperty(SpeedProp);

			PropertyInfo HeadingProp = new PropertyInfo();
			HeadingProp.setName("Heading");
			HeadingProp.setValue(Heading);
			HeadingProp.setType(Double.class);
			request.addProperty(HeadingProp);

			Calendar today = Calendar.getInstance(Locale.getDefault());

			PropertyInfo AlarmDateTimeProp = new PropertyInfo();
			AlarmDateTimeProp.setName("AlarmDateTime");
			AlarmDateTimeProp.setValue(today.getTime());
			AlarmDateTimeProp.setType(Date.class);
			request.addProperty(AlarmDateTimeProp);

			PropertyInfo EventCodeProp = new PropertyInfo();
			EventCodeProp.setName("EventCode");
			EventCodeProp.setValue(EventCode);
			EventCodeProp.setType(Integer.class);
			request.addProperty(EventCodeProp);

			PropertyInfo StatusDataProp = new PropertyInfo();
			StatusDataProp.setName("StatusData");
			StatusDataProp.setValue(StatusData);
			StatusDataProp.setType(String.class);
			request.addProperty(StatusDataProp);

			// dotNet and implicitTypes shape the serialization for a .NET-style service and leave
			// out explicit type attributes.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.implicitTypes = true;
			envelope.dotNet = true;

			envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";

			envelope.setOutputSoapObject(request);

			// Registering these marshallers lets the envelope serialize the Double and Date
			// properties.
			MarshalDouble md = new MarshalDouble();
			md.register(envelope);

			MarshalDate mdate = new MarshalDate();
			mdate.register(envelope);

			String WSDL_URL = GetUtilService(context);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);

			try {
				androidHttpTransport.debug = true;
				String SESSION_ID = PreferenceHelper.getString(context, context.getString(R.string.auth_key), "");
				// The stored session id is sent as the Cookie header.
				HeaderProperty headerPropertyObj = new HeaderProperty("Cookie", SESSION_ID);
				List<HeaderProperty> headerList = new ArrayList<>();
				headerList.add(headerPropertyObj);

				androidHttpTransport.call(SOS_SOAPACTION, envelope, headerList);
				try {
					// The reply is a single primitive holding a numeric status code.
					String strResponse = ((SoapPrimitive) envelope.getResponse()).toString();
					lstReturnValue = strResponse;

					processResponse(context, lstReturnValue);
				} catch (SoapFault sp) {
					// Rewraps the fault as a plain Exception, which the handlers below log and
					// swallow.
					throw new Exception(sp.getMessage());
				}
			} catch (Exception e) {

				e.printStackTrace();
				throw e;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return lstReturnValue;
	}

	/**
	 * Only logs, and only when D is set. A non-numeric reply throws NumberFormatException, which
	 * SOS catches after it has already stored the reply as its return value.
	 */
	private static void processResponse(Context ctx, String response) {
		if (D) {
			switch (Integer.parseInt(response)) {
			case 0:
				Logger.v(LOG_TAG, "SOS delivered");
				break;

			case -1:
				Logger.v(LOG_TAG, "Unknown Error.");
				break;

			case -2:
				Logger.v(LOG_TAG, "CallSign not Found.");
				break;
			case -3:
				Logger.v(LOG_TAG, "Object not Found.");
				break;
			case -4:
				Logger.v(LOG_TAG, "Error Updating History");
				break;
			case -5:
				Logger.v(LOG_TAG, "Error Updating System Log.");
				break;
			default:
				Logger.v(LOG_TAG, "Unknown Error.");
				break;
			}
		}
	}

	/**
	 * An empty Criteria with enabledOnly true picks among enabled providers. Updates are delivered
	 * on the calling thread's looper.
	 */
	private void setupLocations(Context context) {
		// Use the best currently enabled provider
		Criteria criteria = new Criteria();
		provider = locationManager.getBestProvider(criteria, true);

		// Updates every 20 seconds, regardless of distance moved
		locationManager.requestLocationUpdates(provider, 20000, 0, this);
	}

	/**
	 * Preferences and the wake lock come first. The send path runs only if a provider is enabled,
	 * but the stop action is handled either way. The send path acquires twice and releases once at
	 * the end, leaving one count for sendSOS to release.
	 */
	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {

		getPreferences(context);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ellevo.mobilenet.SOSReceiver");
		wl.acquire();

		this.context = context;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (isAnyProviderEnable()) {

			setupLocations(context);

			if (location != null) {
				onLocationChanged(location);
			}
			String action = intent.getAction();
			if (action.equals("com.ellevo.mobilenet.action.SEND_SOS")) {
				Logger.v("SOSReceiver", "action == com.ellevo.mobilenet.action.SEND_SOS");
				if (SOS_MODE) {
					// The same event code is used for both immediate and deferred sends.
					int eventCode = 911;

					try {
						// released once the SOS is sent
						wl.acquire();
						sendSOS(context, eventCode);
					} catch (SoapFault e) {

					} catch (IOException e) {

					} catch (XmlPullParserException e) {

					}
				}
			}
		}
		// Stopping needs no location
		if (intent.getAction().equals("com.ellevo.mobilenet.action.STOP_SOS")) {
			Logger.v("SOSReceiver", "action == com.ellevo.mobilenet.action.STOP_SOS");
			this.stopSchedule(context);

			// With the preference false, later SEND_SOS broadcasts skip sending.
			PreferenceHelper.putBoolean(context, "SOS_MODE", false);
		}
		wl.release();
	}

	/**
	 * True if GPS or network is enabled. If the query throws, the previous flag values are
	 * returned, false on a new instance.
	 */
	private boolean isAnyProviderEnable() {
		try {

			// Getting GPS status
			_gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Getting network status
			_networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		} catch (Exception e) {
			if (D) {
				Logger.v("isAnyProviderEnable", e.getMessage());
			}
		}
		return _gpsProviderEnabled || _networkProviderEnabled;
	}

	/**
	 * Keeps the fix and stops updates. A deferred send then starts a new thread, which now finds
	 * the location non-null.
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// One fix is all this broadcast needs
		locationManager.removeUpdates(this);
		if (scheduleSend) {
			try {
				sendSOS(context, 911);
			} catch (SoapFault e) {

			} catch (IOException e) {

			} catch (XmlPullParserException e) {

			}
		}

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Builds a PendingIntent with request code 1 and the SEND_SOS action for this receiver, and
	 * passes it to AlarmManager.cancel.
	 */
	public void stopSchedule(Context context) {
		PendingIntent geofenceRequestIntent;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		geofenceRequestIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, SOSReceiver.class).setAction("com.ellevo.mobilenet.action.SEND_SOS"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(geofenceRequestIntent);
	}
}

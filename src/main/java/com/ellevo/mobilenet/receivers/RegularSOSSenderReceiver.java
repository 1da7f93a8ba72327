/*
 * Broadcast receiver that, on a SEND_REGULAR_SOS broadcast, gets a device location and sends an
 * SOS event with event code 1 to a SOAP utility service. onReceive stores the LocationManager and
 * context, checks that a GPS or network provider is enabled, and starts location updates. sendSOS
 * then runs on a worker thread: with a fix it calls the static SOS method at once; without one it
 * sets scheduleSend and waits for onLocationChanged to call sendSOS again. SOS builds the SOAP
 * request, posts the numeric reply to the main thread, and processResponse turns that reply into a
 * log line and a toast.
 */
package com.ellevo.mobilenet.receivers;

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
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.widget.Toast;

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

public class RegularSOSSenderReceiver extends BroadcastReceiver implements
		LocationListener {
	protected static final String LOG_TAG = "RegularSOSSenderReceiver";

	private static String UTILITY_NAMESPACE = "http://tempuri.org/";
	private static String SOS_SOAPACTION = UTILITY_NAMESPACE + "IUtilityService/Event"; // UtilityService
																		// SOAP
																		// Action

	private static String EVENT_METHOD = "Event"; // UtilityService

	private boolean SOS_MODE;
	private boolean _gpsProviderEnabled;
	private boolean _networkProviderEnabled;
	private int daysFlagAlert;
	
	/**
	 * Saved by onReceive so that onLocationChanged, which gets no context, can pass it to sendSOS
	 * later.
	 */
	Context context;
	LocationManager locationManager;
	/**
	 * Provider name chosen in setupLocations; sendSOS reuses it when it has to wait for a fix.
	 */
	String provider;
	/**
	 * Latest fix, set only by onLocationChanged; while it is null, sendSOS defers the send.
	 */
	Location location = null;
	/**
	 * Set when a send had to wait for a fix; onLocationChanged sends only while it is true, and
	 * sendSOS clears it as soon as it sends.
	 */
	boolean scheduleSend = false;
	LocationListener locationListenerGps = null;
	double heading = 0.0d;
	GeomagneticField geoField;

	/**
	 * A generator seeded with 1 returns the same first value on every call, so each call here
	 * posts under the same notification id.
	 */
	private void showNotification(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        
        // status bar text to display in status bar
        String statusBarText = "SOS Mode active";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(R.drawable.ic_launcher,
        		statusBarText, when);
        CharSequence contentTitle = "MobileNet";
        CharSequence contentText = statusBarText;

        Context applicationContext = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, LocationActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                applicationContext, 0, notificationIntent, 0);

        notification = new Notification.Builder(applicationContext).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(statusBarText).setWhen(when).setContentTitle(contentTitle)
                .setContentText(contentText).setContentIntent(contentIntent).build();
        
        // FLAG_AUTO_CANCEL removes the notification once the user taps it and LocationActivity
        // opens.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        
        final Time time = new Time();
		time.setToNow();
		int notificationId = 0;
		
        try {
        	Random generator = new Random(1);
			notificationId = generator.nextInt();
        	notificationManager.notify(notificationId, notification); 
        } catch (Exception e) {
        	Random generator = new Random(1);
			notificationId = generator.nextInt();
			notificationManager.notify(notificationId, notification);
        }   
	}
	
	/**
	 * Angles from 0 to 180 pass through unchanged; a negative angle is wrapped, e.g. -90 gives 180
	 * + (180 - 90) = 270.
	 */
	private double normalizeDegree(double value) {
		if(value >= 0.0d && value <= 180.0d) {
			return value;
		}
		
		return 180.0d + (180.0d + value);
	}

	/**
	 * The network call cannot run on the thread that delivers the broadcast, so the work runs on a
	 * new thread and this method returns at once.
	 */
	private void sendSOS(final Context context,
			final int eventCode) throws SoapFault, IOException, XmlPullParserException {
		Logger.v(LOG_TAG, "Sending SOS");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					if(location != null) {
						scheduleSend = false;
						// Device ID comes from preferences with "" as the fallback; speed is
						// widened from float to double through its string form, e.g. 3.5f gives
						// "3.5" and then 3.5.
						SOS(PreferenceHelper.getString(context, context
								.getString(R.string.id_key), ""), // Device ID
																	// from
																	// shared
																	// preferences
								location.getLongitude(), // Longitude
								location.getLatitude(), // Latitude
								Double.parseDouble(""
										+ location.getSpeed()), // Speed
								normalizeDegree(heading),
								eventCode, "SOS", context);	
					} else {
						// No fix yet: send once a location arrives
						scheduleSend = true;
						// The worker thread has no Looper, so the main looper is passed to receive
						// location callbacks; the first fix reaches onLocationChanged, which sees
						// scheduleSend and calls sendSOS again.
						locationManager.requestLocationUpdates(provider, 20000, 0, RegularSOSSenderReceiver.this, Looper.getMainLooper());
					}
				} catch (SoapFault e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Builds the WSDL endpoint from the host and port stored in preferences, with 8181 as the
	 * fallback port.
	 */
	public static String GetUtilService(Context context) {
		String strReturnValue = "";
		String ip = PreferenceHelper.getString(context,
				context.getString(R.string.ip_key), "sos-server.example");
		String port = PreferenceHelper.getString(context,
				context.getString(R.string.port_key), "8181");
		try {
			strReturnValue = String.format(
					"http://%s:%s/UtilityService.svc?wsdl", ip, port);
		} catch (Exception e) {
		}
		return strReturnValue;
	}

	/**
	 * Sends an Event request to the utility service.
	 * 
	 * @return the raw service response, or an empty string on failure
	 */

	public static String SOS(String DeviceID, Double Longitude,
			Double Latitude, Double Speed,
			Double Heading, int EventCode, String StatusData, Context context)
			throws IOException, XmlPullParserException, SoapFault {
		String lstReturnValue = "";
		try {
			// The eight properties are added in the order DeviceID, Longitude, Latitude, Speed,
			// Heading, AlarmDateTime, EventCode, StatusData, which is the order they appear in the
			// Event request.
			SoapObject request = new SoapObject(UTILITY_NAMESPACE, // WSDL Target
																// Namespace
					EVENT_METHOD); // The Method

			// Pass the DeviceID parameter
			PropertyInfo DeviceIDProp = new PropertyInfo();
			DeviceIDProp.setName("DeviceID");
			DeviceIDProp.setValue(DeviceID);
			DeviceIDProp.setType(String.class);
			request.addProperty(DeviceIDProp);

			// Pass the Longitude parameter
			PropertyInfo LongitudeProp = new PropertyInfo();
			LongitudeProp.setName("Longitude");
			LongitudeProp.setValue((Double) Longitude);
			LongitudeProp.setType(Double.class);
			request.addProperty(LongitudeProp);

			// Pass the Latitude parameter
			PropertyInfo LatitudeProp = new PropertyInfo();
			LatitudeProp.setName("Latitude");
			LatitudeProp.setValue((Double) Latitude);
			LatitudeProp.setType(Double.class);
			request.addProperty(LatitudeProp);

			// Pass the Speed parameter
			PropertyInfo SpeedProp = new PropertyInfo();
			SpeedProp.setName("Speed");
			SpeedProp.setValue((Double) Speed);
			SpeedProp.setType(Double.class);
			request.addProperty(SpeedProp);

			// Pass the Heading parameter
			PropertyInfo HeadingProp = new PropertyInfo();
			HeadingProp.setName("Heading");
			HeadingProp.setValue((Double) Heading);
			HeadingProp.setType(Double.class);
			request.addProperty(HeadingProp);

			// Pass the AlarmDateTime parameter
			Calendar today = Calendar.getInstance(Locale.getDefault());
			PropertyInfo AlarmDateTimeProp = new PropertyInfo();
			AlarmDateTimeProp.setName("AlarmDateTime");
			AlarmDateTimeProp.setValue(today.getTime());
			AlarmDateTimeProp.setType(Date.class);
			request.addProperty(AlarmDateTimeProp);

			// Pass the EventCode parameter
			PropertyInfo EventCodeProp = new PropertyInfo();
			EventCodeProp.setName("EventCode");
			EventCodeProp.setValue((int) EventCode);
			EventCodeProp.setType(Integer.class);
			request.addProperty(EventCodeProp);

			// Pass the StatusData parameter
			PropertyInfo StatusDataProp = new PropertyInfo();
			StatusDataProp.setName("StatusData");
			StatusDataProp.setValue(StatusData);
			StatusDataProp.setType(String.class);
			request.addProperty(StatusDataProp);

			// Declare the version of the SOAP request
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11); // SoapSerializationEnvelope.VER11
			envelope.implicitTypes = true;
			envelope.dotNet = true;
			envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
			envelope.setOutputSoapObject(request);

			// Registering these marshals lets the envelope serialize the Double and Date property
			// values.
			MarshalDouble marshalDouble = new MarshalDouble();
			marshalDouble.register(envelope);
			MarshalDate marshalDate = new MarshalDate();
			marshalDate.register(envelope);

			String WSDL_URL = GetUtilService(context);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);
			String SESSION_ID = "";
			try {
				androidHttpTransport.debug = true;
				// The stored auth value goes out as the Cookie header so the service can tie the
				// call to a session; it is empty if none was saved.
				SESSION_ID = PreferenceHelper.getString(context,
						context.getString(R.string.auth_key), "");
				HeaderProperty headerPropertyObj = new HeaderProperty(
						"Cookie", SESSION_ID);
				List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
				headerList.add(headerPropertyObj);
				
				androidHttpTransport.call(SOS_SOAPACTION, envelope, headerList);
				try {
					// Get the SoapResult from the envelope body.
					String strResponse = ((SoapPrimitive) envelope.getResponse()).toString();
					lstReturnValue = strResponse;
					// Toasts show on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							processResponse(context, strResponse);
						}
					});
				} catch(SoapFault sp) {
					// Every failure, including this rethrown fault, reaches the outer catch, so
					// the declared exceptions never leave this method and the caller gets ""
					// instead.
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
	 * The reply must be an integer string: -5 to -1 name specific server errors, 0 means the SOS
	 * was delivered, and any other number shows the same text as -1.
	 */
	private static void processResponse(final Context ctx, final String response) {
		switch (Integer.parseInt(response)) {
		case -5:
			Logger.v(LOG_TAG, "Error Updating System Log.");
			Toast.makeText(ctx, "Error Updating System Log.",
					Toast.LENGTH_LONG).show();
			break;
		case -4:
			Logger.v(LOG_TAG, "Error Updating History");
			Toast.makeText(ctx, "Error Updating History",
					Toast.LENGTH_LONG).show();
			break;
		case -3:
			Logger.v(LOG_TAG, "Object not Found.");
			Toast.makeText(ctx, "Object not Found.",
					Toast.LENGTH_LONG).show();
			break;
		case -2:
			Logger.v(LOG_TAG, "CallSign not Found.");
			Toast.makeText(ctx, "CallSign not Found.",
					Toast.LENGTH_LONG).show();
			break;
		case -1:
			Logger.v(LOG_TAG, "Unknown Error.");
			Toast.makeText(ctx, "Unknown Error.", Toast.LENGTH_LONG).show();
			break;
		case 0:
			Logger.v(LOG_TAG, "SOS delivered");
			Toast.makeText(ctx, "SOS delivered", Toast.LENGTH_LONG).show();
			break;
		default:
			Logger.v(LOG_TAG, "Unknown Error.");
			Toast.makeText(ctx, "Unknown Error.", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Empty criteria with enabledOnly set to true pick any enabled provider; the result is kept in
	 * provider for a later deferred request.
	 */
	private void setupLocations(Context context) {
		Criteria criteria = new Criteria();
		provider = locationManager.getBestProvider(criteria, true);
		locationManager.requestLocationUpdates(provider, 20000, 0, this);
	}

	/**
	 * If the check throws, both flags keep their earlier values, which start as false.
	 */
	private boolean isAnyProviderEnable() {
		try {
			_gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 _networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception e) {
			Logger.v("isAnyProviderEnable", e.getMessage());
		}
		 return _gpsProviderEnabled || _networkProviderEnabled;
	}
	
	/**
	 * locationManager must be assigned first because isAnyProviderEnable and setupLocations both
	 * use it.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.context = context;

		// With no enabled provider nothing is requested or sent for this broadcast.
		if (isAnyProviderEnable()) {
			setupLocations(context);
			// A fix already held by this instance is fed back through onLocationChanged, which
			// stores it and stops the updates that setupLocations just started.
			if(location != null) {
				onLocationChanged(location);
			}
			// Location updates start for any action, but only SEND_REGULAR_SOS triggers a send.
			if (intent.getAction().equals(
					"com.ellevo.mobilenet.action.SEND_REGULAR_SOS")) {
				Logger.v("RegularSOSSenderReceiver" + "rrrr",
						"action == com.ellevo.mobilenet.action.SEND_REGULAR_SOS");

				final int eventCode = 1;
				try {
					sendSOS(context, eventCode);
				} catch (SoapFault e) {
				} catch (IOException e) {
				} catch (XmlPullParserException e) {
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// One fix is all this broadcast needs
		locationManager.removeUpdates(this);
		// Only a send that was deferred for lack of a fix is retried here; a fix arriving while
		// scheduleSend is false is just stored.
		if(scheduleSend) {
			final int eventCode = 1;
			try {
				sendSOS(context, eventCode);
			} catch (SoapFault e) {
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
		}
	}

	/**
	 * Provider and status changes are ignored; only fixes drive the send.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
	
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}

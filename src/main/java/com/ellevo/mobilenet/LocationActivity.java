/*
 * Shows a map centred on this device's latest location fix, plots other devices as coloured
 * markers, and runs an SOS mode driven by alarms. The location manager feeds `onLocationChanged`,
 * which stores the fix in `location` and moves the camera there. `radarSetUp` sends that stored
 * fix to a web-service task, and the reply flows through `processResponse` and
 * `createMarkersFromJson` into `addMarker`. `markers` links each map marker to its `DeviceModel`,
 * so a marker click can select a device for the SMS popup. Location updates are registered in
 * `onCreate`/`onResume` and removed in `onPause`, with `_gpsLocationListenerEnabled` pairing each
 * registration with one removal.
 */
package com.ellevo.mobilenet;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ellevo.mobilenet.receivers.SOSReceiver;
import com.ellevo.mobilenet.utils.Logger;
import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.utils.UIHelper;
import com.ellevo.mobilenet.wsclient.AsyncTaskManager;
import com.ellevo.mobilenet.wsclient.OnAsyncTaskCompleteListener;
import com.ellevo.mobilenet.wsclient.en.DeviceModel;
import com.ellevo.mobilenet.wsclient.tasks.GetClosestDevicesTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends FragmentActivity implements
		LocationListener {

	private static final String LOG_TAG = "LocationActivity";
	private boolean isLogged = false;
	private GoogleMap map = null;
	/**
	 * Latest fix delivered to onLocationChanged; null until the first update arrives, and read by
	 * the centre button and by radarSetUp.
	 */
	private Location location = null;
	private LocationListener locationListenerGps = null;
	private MobileNetApp app = null;
	private static final int REQUEST_CODE = 0;

	/**
	 * Provider states cached by isAnyProviderEnable; they keep their previous values when a check
	 * throws.
	 */
	private Boolean _gpsProviderEnabled = null;
	private Boolean _networkProviderEnabled = null;
	private Boolean _locationListenerActive = null;
	/**
	 * True while this activity is registered with the location manager; checked so
	 * requestLocationUpdates and removeUpdates are each called at most once per cycle.
	 */
	private boolean _gpsLocationListenerEnabled;
	/**
	 * Back presses counted inside the current two-second window; onKeyDown schedules its reset.
	 */
	int back_counter;
	/**
	 * The one dialog tracked by displayNewDialog, dismissed before a replacement is shown.
	 */
	AlertDialog dialog;

	private AsyncTaskManager taskManager;
	private Button markerAction;
	private Button centerMap;
	/**
	 * Marker-to-device lookup used by the marker click listener; filled by the createMarkers
	 * methods and emptied by removeMarkers.
	 */
	private HashMap<Marker, DeviceModel> markers;
	/**
	 * Set together with selectedMarker by a marker click; messageEditorPopup reads its name and
	 * phone.
	 */
	private DeviceModel selectedDevice;
	private Marker selectedMarker;

	public static final int STOP_SOS_REGULAR_FRECUENCY = 0;
	public static final int SEND_SOS_REGULAR_FRECUENCY = 1;

	private LocationManager locationManager;
	/**
	 * Provider chosen by getBestProvider at the most recent registration.
	 */
	private String provider;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the regular-frequency preference under "FEmergency", falling back to "0" when the
		// preference is unset.
		outState.putString("FEmergency", PreferenceHelper.getString(
				getBaseContext(), getString(R.string.regular_frequency_key),
				"0"));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		markers = new HashMap<Marker, DeviceModel>();

		markerAction = (Button) findViewById(R.id.marker_actions);
		// The action button only becomes visible after a tracked marker is clicked, so
		// selectedDevice is already set when this opens the SMS popup.
		markerAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				messageEditorPopup();
			}
		});

		centerMap = (Button) findViewById(R.id.btn_locate);
		centerMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the last stored fix; a null fix only produces the "Waiting for location"
				// toast.
				centerMap(location);
			}
		});

		// Get the location manager
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		taskManager = new AsyncTaskManager(LocationActivity.this);

		app = MobileNetApp.getInstance();
		_gpsLocationListenerEnabled = false;

		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());

		// Showing status
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are
													// not available

			int requestCode = 10;
			// Without Play Services the map is never set up and no location listener is registered
			// here.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();

		} else {
			// Google Play Services are available
			if (app.isLoggedIn()) {
				// Map and location setup only happen for a logged-in user; otherwise the activity
				// finishes immediately.
				setUpMapIfNeeded();

				// With neither GPS nor network enabled, the settings dialog is shown, and its
				// result returns through onActivityResult with REQUEST_CODE.
				if (this.isAnyProviderEnable()) {
					if (map != null) {
						enableLocationListener();
					}
					if (this.location != null) {
						this.onLocationChanged(this.location);
					}

				} else {
					this.displaySettings();
				}
			} else {
				finish();
			}
		}

	}

	@Override
	protected void onResume() {

		// Recreated on resume in case the task manager field was cleared.
		if (this.taskManager == null) {
			this.taskManager = new AsyncTaskManager(this);
		}

		// Any exception in this block is logged, so super.onResume() below is always reached.
		try {
			_locationListenerActive = null;
			// Repeats the onCreate setup so updates removed in onPause are requested again; the
			// listener flag stops a second registration when onCreate already made one.
			setUpMapIfNeeded();
			if (this.isAnyProviderEnable()) {
				if (map != null) {
					this.enableLocationListener();
				}
				if (this.location != null) {
					this.onLocationChanged(this.location);
				}

			} else {
				this.displaySettings();
			}
			Logger.v("onResume", "onResume");

		} catch (Exception ex) {
			// Errors are logged so that super.onResume below still runs.
			Log.e(LOG_TAG, ex.getMessage(), ex);

		}

		super.onResume();

	}

	@Override
	protected void onDestroy() {
		Logger.v("onDestroy", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops location callbacks while the activity is not in the foreground; onResume registers
		// them again.
		disableLocationListener();
		Logger.v("onPause", "onPause");
		super.onPause();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each Back press increments the counter and posts its own reset 2000 ms later. For
		// example, presses at 0 s and 1.5 s reach 2 and log out, while presses at 0 s and 2.5 s
		// only show the toast twice, because the first reset ran in between.
		boolean out = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back_counter++;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LocationActivity.this.back_counter = 0;

				}
			}, 2000);

			if (this.back_counter == 2) {
				// Gives the caller result code 7 with action "CLOSE" before logging out and
				// finishing.
				setResult(7, new Intent().setAction("CLOSE"));
				app.setExit(true);
				app.Logout();
				finish();
				out = super.onKeyDown(keyCode, event);
			} else {
				UIHelper.showToastMessage(
						this.getApplicationContext(),
						R.string.back_message);
			}
		} else {
			out = super.onKeyDown(keyCode, event);
		}
		return out;
	}

	/**
	 * Offers two options for the selected device, matched by their label text: "Send SMS" opens
	 * the SMS popup, and "Report" only shows a toast.
	 */
	public void actionsDialog() {
		if (this.selectedDevice != null) {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			builderSingle.setTitle(this.selectedDevice.getName());
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.select_dialog_item);
			arrayAdapter.add("Send SMS");
			arrayAdapter.add("Report");

			builderSingle.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builderSingle.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strName = arrayAdapter.getItem(which);
							if (strName
									.equalsIgnoreCase(new String("Send SMS"))) {
								LocationActivity.this.messageEditorPopup();
							} else if (strName.equalsIgnoreCase(new String(
									"Report"))) {
								UIHelper.showStringToastMessage(
										getBaseContext(), "Sending Report");
							}
						}
					});
			builderSingle.show();
		}
	}

	protected void messageEditorPopup() {

		// selectedDevice must be non-null here, since its name and phone are read directly and
		// passed as the "name" and "phone" extras.
		Intent intent = new Intent(this, SMSPopup.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String name = this.selectedDevice.getName();
		String PhoneNo = this.selectedDevice.getPhoneNo();

		intent.putExtra("name", name);
		intent.putExtra("phone", PhoneNo);

		// Started with request code 7, which onActivityResult does not handle.
		this.startActivityForResult(intent, 7);
	}

	/**
	 * Runs its body only while map is null. It takes the map from the R.id.map fragment and turns
	 * on the my-location layer while hiding that layer's button, because btn_locate centres the
	 * camera instead.
	 */
	private void setUpMapIfNeeded() {
		if (map == null) {
			this.markerAction.setVisibility(View.INVISIBLE);

			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			map = fm.getMap();
			map.setMyLocationEnabled(true);
			UiSettings uisettings = map.getUiSettings();
			uisettings.setMyLocationButtonEnabled(false);

			if (map != null) {

				// Clicking empty map hides the action button; selectedDevice keeps its last value.
				map.setOnMapClickListener(new OnMapClickListener() {

					@Override
					public void onMapClick(LatLng latLng) {
						LocationActivity.this.markerAction
								.setVisibility(View.INVISIBLE);
					}
				});

				// Only markers tracked in `markers` select a device. Returning false keeps the
				// map's default behaviour of opening the info window and moving to the marker.
				map.setOnMarkerClickListener(new OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						if (markers != null) {
							if (markers.containsKey(marker)) {
								LocationActivity.this.markerAction
										.setVisibility(View.VISIBLE);
								LocationActivity.this.selectedDevice = markers
										.get(marker);
								LocationActivity.this.selectedMarker = marker;
							}
						}
						return false;
					}
				});

				// Set the custom info window adapter
				map.setInfoWindowAdapter(new TObjectInfoWindow_Adapter());
			}
		}
	}

	/**
	 * Renders every info window with one view inflated once, which getInfoContents refills for
	 * each marker.
	 */
	public class TObjectInfoWindow_Adapter implements
			GoogleMap.InfoWindowAdapter {
		private final View m_ContentsView;

		TObjectInfoWindow_Adapter() {
			// Inflate the layout for the info window, title and snippet.
			m_ContentsView = (View) getLayoutInflater().inflate(
					R.layout.tobject_info_window, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			TextView tvTitle = ((TextView) m_ContentsView
					.findViewById(R.id.txtInfoWindowTitle));
			TextView tvText1 = ((TextView) m_ContentsView
					.findViewById(R.id.txtInfoWindowText1));
			TextView tvText2 = ((TextView) m_ContentsView
					.findViewById(R.id.txtInfoWindowText2));

			tvTitle.setText(marker.getTitle());

			String strTemp = marker.getSnippet();
			String strSeparator = getResources().getString(
					R.string.parameter_separator);
			// The snippet is split on the separator resource, which String.split treats as a
			// regular expression. "Date: X<sep>Location: Y" yields two lines, and a part that is
			// absent leaves its TextView GONE.
			String[] arrSnippet = strTemp.split(strSeparator);
			tvText1.setText(marker.getSnippet());

			tvText1.setVisibility(View.GONE);
			tvText2.setVisibility(View.GONE);

			if (arrSnippet.length > 0) {
				tvText1.setText(arrSnippet[0]);
				tvText1.setVisibility(View.VISIBLE);

			}

			if (arrSnippet.length > 1) {
				tvText2.setText(arrSnippet[1]);
				tvText2.setVisibility(View.VISIBLE);
			}

			return m_ContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map draw its default window frame around getInfoContents.
			return null;
		}
	}

	/**
	 * Builds four fixed devices keyed by their ID as a string, so two devices with the same ID
	 * would leave only the later one.
	 */
	private HashMap<String, DeviceModel> createDevices() {
		HashMap<String, DeviceModel> devices = new HashMap<String, DeviceModel>();

		DeviceModel d1 = new DeviceModel("8000", 1, "Alex_Personal",
				1, 1, "UGroup", -80.270799, 26.149129, 0.00, false,
				31.7346932230731, "Report 1", "01/01/2012",
				"100 Example Ave, Sampletown, ZZ 00000, USA;ZZ");
		
		DeviceModel d2 = new DeviceModel("8000", 2, "Jordan_CELL_PHONE",
				1, 1, "UGroup", -80.341344, 25.868887, 0.00, false,
				31.7346932230731, "Report 2", "01/01/2012",
				"100 Example Ave, Sampletown, ZZ 00000, USA;ZZ");
		
		DeviceModel d3 = new DeviceModel("8000", 3, "Jordan_Personal",
				1, 1, "UGroup", -80.341440, 25.868956, 0.00, false,
				31.7346932230731, "Report 3", "01/01/2012",
				"100 Example Ave, Sampletown, ZZ 00000, USA;ZZ");
		
		DeviceModel d4 = new DeviceModel("8000", 4, "Taylor",
				1, 1, "UGroup", -80.360105, 25.869025, 0.00, false,
				31.7346932230731, "Report 4", "01/01/2012",
				"100 Example Ave, Sampletown, ZZ 00000, USA;ZZ");

		devices.put(String.valueOf(d1.getID()), d1);
		devices.put(String.valueOf(d2.getID()), d2);
		devices.put(String.valueOf(d3.getID()), d3);
		devices.put(String.valueOf(d4.getID()), d4);

		return devices;
	}

	/**
	 * Needs a stored fix. The request carries the app's company, subfleet, group, radio, maximum
	 * device count and measure unit, with longitude passed before latitude.
	 */
	private void radarSetUp() {
		GetClosestDevicesTask task = new GetClosestDevicesTask(getBaseContext());
		MobileNetApp app = (MobileNetApp) getApplication();

		if (this.location != null) {
			Double dblLongitude = this.location.getLongitude();
			Double dblLatitude = this.location.getLatitude();

			taskManager.executeTask(
					task,
					GetClosestDevicesTask.createRadarRequest(
							app.getCompanyID(),
							app.getSubfleetID(), app.getGroup(), dblLongitude,
							dblLatitude, app.getRadio(),
							app.getMaxDeviceCount(), app.getMeasureUnit()),
					getString(R.string.loading_data_message),
					new OnAsyncTaskCompleteListener<HashMap<String, String>>() {
						@Override
						public void onTaskCompleteSuccess(
								HashMap<String, String> result) {
							// Parsing errors from the reply are shown to the user as a toast with
							// the exception message.
							try {
								processResponse(result);
							} catch (JSONException e) {
								UIHelper.showStringToastMessage(
										getApplicationContext(), e.getMessage());
							} catch (IOException e) {
								UIHelper.showStringToastMessage(
										getApplicationContext(), e.getMessage());
							}
						}

						@Override
						public void onTaskFailed(Exception cause) {
							Log.e(LOG_TAG, cause.getMessage(), cause);
							UIHelper.showToastMessage(getBaseContext(),
									R.string.failed_to_invoke_ws_radar);
						}
					});
		} else {
			UIHelper.showStringToastMessage(getBaseContext(),
					"Waiting for location");
		}
	}

	/**
	 * Removes each marker from the map before clearing the lookup, so no stale marker can select a
	 * device.
	 */
	void removeMarkers() {
		if (this.markers != null) {
			if (this.markers.size() > 0) {
				Iterator<Entry<Marker, DeviceModel>> iter = this.markers
						.entrySet().iterator();

				Marker marker = null;
				while (iter.hasNext()) {
					marker = iter.next().getKey();
					marker.remove();
				}
				this.markers.clear();
			}
		}
	}

	/**
	 * Rebuilds the markers from createDevices, copying each device into a new DeviceModel. The ID
	 * round-trips through String and parseInt, and Ignition through String and parseBoolean.
	 */
	void createMarkersFromList() throws JSONException {
		// Delete markers currently on map
		removeMarkers();

		String ID;
		String PhoneNo;
		String Name;
		int CompanyID;
		int SubfleetID;
		String Group;
		double xLong;
		double yLat;
		double Course;
		String Ignition;
		double Distance;
		String Status;
		String LastTime;
		String Location;

		Marker myMarker = null;
		DeviceModel deviceModel = null;

		HashMap<String, DeviceModel> d = this.createDevices();

		for (Map.Entry<String, DeviceModel> device : d.entrySet()) {

			ID = String.valueOf(device.getValue().getID());
			PhoneNo = device.getValue().getPhoneNo();
			Name = device.getValue().getName();
			CompanyID = device.getValue().getCompanyID();
			SubfleetID = device.getValue().getSubfleetID();
			Group = device.getValue().getGroup();
			xLong = device.getValue().getLongitude();
			yLat = device.getValue().getyLat();
			Course = device.getValue().getCourse();
			Ignition = String.valueOf(device.getValue().getIgnition());
			Distance = device.getValue().getDistance();
			Status = device.getValue().getStatus();
			LastTime = device.getValue().getLastTime();
			Location = device.getValue().getLocation();

			// Add device to devices collection
			deviceModel = new DeviceModel(PhoneNo,
					Integer.parseInt(ID), Name, CompanyID, SubfleetID, Group,
					xLong, yLat, Course, Boolean.parseBoolean(Ignition),
					Distance, Status, LastTime, Location);

			// Joins the date and location with the same separator the info window adapter splits
			// on.
			String strSnippet = String
					.format("Date: %s%sLocation: %s",
							LastTime,
							this.getResources().getString(
									R.string.parameter_separator), Location);

			myMarker = addMarker(map,
					Boolean.parseBoolean(Ignition), yLat, xLong, Name,
					strSnippet);

			markers.put(myMarker, deviceModel);
		}
	}

	/**
	 * An ignition value of false gives a red marker and true gives a green one; callers pass yLat
	 * as lat and xLong as lon.
	 */
	private Marker addMarker(GoogleMap map, boolean ignition, double lat,
			double lon, String title, String snippet) {
		BitmapDescriptor bitmapDescriptor = null;
		if (!ignition) {
			bitmapDescriptor = BitmapDescriptorFactory
					.defaultMarker(BitmapDescriptorFactory.HUE_RED);
		} else {
			bitmapDescriptor = BitmapDescriptorFactory
					.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
		}
		return map.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
				.title(title).icon(bitmapDescriptor).snippet(snippet));
	}

	/**
	 * A null or empty reply does nothing. The loop keeps only the last entry, whose key is parsed
	 * as an int status code.
	 */
	private void processResponse(HashMap<String, String> response)
			throws JSONException, IOException {

		if (response != null) {
			if (response.size() > 0) {

				int code = 0;
				String result = null;

				for (Map.Entry<String, String> item : response.entrySet()) {
					code = Integer.parseInt(item.getKey());
					result = item.getValue();
				}

				// Only code 0 draws markers; -1 and every other code show the same unknown-error
				// toast.
				switch (code) {
				case 0:
					// Success
					createMarkersFromJson(result);
					break;
				case -1:
					UIHelper.showToastMessage(this.getBaseContext(),
							R.string.error_unknown);
					break;
				default:
					UIHelper.showToastMessage(this.getBaseContext(),
							R.string.error_unknown);
					break;
				}
			}
		}
	}

	/**
	 * The exact string "[{}]" means no devices were found, so the toast is shown and the existing
	 * markers are left in place.
	 */
	void createMarkersFromJson(String json) throws JSONException {

		if (json.equals(new String("[{}]"))) {
			UIHelper.showToastMessage(this.getBaseContext(),
					R.string.error_no_closest);
		} else {

			// After checking the web service call was successful, delete
			// markers currently on map
			removeMarkers();

			JSONArray jsonArray = new JSONArray(json);
			int size = jsonArray.length();

			String ID;
			String PhoneNo;
			String Name;
			int CompanyID;
			int SubfleetID;
			String Group;
			double xLong;
			double yLat;
			double Course;
			String Ignition;
			double Distance;
			String Status;
			String LastTime;
			String Location;

			Marker myMarker = null;
			DeviceModel deviceModel = null;

			// Iterate the jsonArray and see response
			for (int i = 0; i < size; i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);

				ID = jsonObj.getString("ID");
				PhoneNo = jsonObj.getString("PhoneNo");
				Name = jsonObj.getString("Name");
				CompanyID = jsonObj.getInt("CompanyID");
				SubfleetID = jsonObj.getInt("SubfleetID");
				Group = jsonObj.getString("Group");
				xLong = jsonObj.getDouble("xLong");
				yLat = jsonObj.getDouble("yLat");
				Course = jsonObj.getDouble("Course");
				// Ignition is kept as text; Boolean.parseBoolean turns only "true" (in any case)
				// into a green marker.
				Ignition = jsonObj.getString("Ignition");
				Distance = jsonObj.getDouble("Distance");
				Status = jsonObj.getString("Status");
				LastTime = jsonObj.getString("LastTime");
				Location = jsonObj.getString("Location");

				// Add device to devices collection
				deviceModel = new DeviceModel(PhoneNo,
						Integer.parseInt(ID), Name, CompanyID, SubfleetID,
						Group, xLong, yLat, Course,
						Boolean.parseBoolean(Ignition), Distance, Status,
						LastTime, Location);

				String strSnippet = String.format("Date: %s%sLocation: %s",
						LastTime, this.getResources().getString(
								R.string.parameter_separator), Location);

				myMarker = addMarker(map,
						Boolean.parseBoolean(Ignition), yLat, xLong, Name,
						strSnippet);

				markers.put(myMarker, deviceModel);
			}
		}
	}

	public void settings(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles the SOS_MODE preference. Turning SOS off cancels the repeating alarm; turning it on
	 * schedules the repeating alarm plus a one-shot stop alarm.
	 */
	public void sendSOS() {
		if (PreferenceHelper.getBoolean(getBaseContext(), "SOS_MODE",
				false)) {
			// stop sending status with regular frequency
			PreferenceHelper.putBoolean(this.getBaseContext(),
					"SOS_MODE", false);
			stopSchedule(getBaseContext());
		} else {
			// Start sending status with regular frequency
			PreferenceHelper.putBoolean(this.getBaseContext(),
					"SOS_MODE", true);
			setSchedule(getBaseContext());
			startEndingSOSSchedule(this.getBaseContext());
		}
	}

	/**
	 * Shown when no device ID is stored; "Yes" opens SettingsActivity so one can be entered.
	 */
	private void displayConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				this.getBaseContext().getString(
						R.string.error_device_id_dialog_message))
				.setCancelable(false)
				.setPositiveButton(
						this.getBaseContext().getString(
								R.string.positive_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(LocationActivity.this, SettingsActivity.class);
								startActivity(intent);
								dialog.dismiss();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		displayNewDialog(builder);
	}

	/**
	 * Requires a non-empty id_key preference. When SOS is active it switches off without asking,
	 * and when inactive it asks for confirmation before switching on.
	 */
	public void sos() {

		if (PreferenceHelper.getString(getBaseContext(),
				this.getString(R.string.id_key), "").length() > 0) {

			if (PreferenceHelper.getBoolean(getBaseContext(),
					"SOS_MODE", false))
				sendSOS();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						this.getBaseContext().getString(
								R.string.sos_mode))
						.setCancelable(false)
						.setPositiveButton(
								this.getBaseContext().getString(
										R.string.positive_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										sendSOS();
										dialog.dismiss();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				displayNewDialog(builder);
			}
		} else {
			this.displayConfirmationDialog();
		}

	}

	public void logout() {
		this.app.Logout();
		this.finish();
	}

	public void login() {
		Intent i = new Intent(this, SplashActivty.class);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the location-settings request is handled, and only resultCode 0
		// (Activity.RESULT_CANCELED). If providers are still off, the settings dialog is shown
		// again.
		if (requestCode == LocationActivity.REQUEST_CODE) {
			if (resultCode == 0) {
				if (this.isAnyProviderEnable()) {
					if (this.map != null) {
						this.enableLocationListener();
					}
					if (this.location != null) {
						this.onLocationChanged(this.location);
					}
				} else {
					this.displaySettings();
				}
			}
		}
	}

	/**
	 * The dialog is non-cancelable and has only a positive button, so the user can only proceed by
	 * opening the location settings screen.
	 */
	private void displaySettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getBaseContext().getString(R.string.gps_dialog))
				.setCancelable(false)
				.setPositiveButton(
						this.getBaseContext().getString(R.string.positive_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								LocationActivity.this.startActivityForResult(
										intent, LocationActivity.REQUEST_CODE);
								dialog.dismiss();
							}
						});
		this.displayNewDialog(builder);
	}

	private void enableLocationListener() {
		if (!this._gpsLocationListenerEnabled) {
			// Request location updates from the best provider enabled now, as the user may have
			// turned providers on or off since the last time
			provider = locationManager.getBestProvider(new Criteria(), true);
			this.locationManager.requestLocationUpdates(provider, 2000, 0,
					this);
			this._gpsLocationListenerEnabled = true;
		}
	}

	private void disableLocationListener() {
		if (this._gpsLocationListenerEnabled) {
			Logger.v("GeolocationSensor", "Removing Location Updates");
			locationManager.removeUpdates(this);
			this._gpsLocationListenerEnabled = false;
		}
	}

	private boolean isAnyProviderEnable() {
		try {
			_gpsProviderEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			_networkProviderEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			Logger.v("isAnyProviderEnable", ex.getMessage());
		}
		// True when either GPS or the network provider is enabled.
		return _gpsProviderEnabled || _networkProviderEnabled;
	}

	public void centerMap(Location location) {
		if (location != null) {
			if (map != null) {
				// Zoom level 15, applied instantly without animation.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location
								.getLongitude()), 15));
			}
		} else {
			UIHelper.showStringToastMessage(this.getBaseContext(),
					"Waiting for location");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// Every fix recentres the camera, so the map follows the device while updates arrive.
		this.centerMap(location);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Sets up the map only if it is still null; this does not register for location updates.
		this.setUpMapIfNeeded();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void stopSchedule(Context context) {

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Rebuilt with the same request code 1, component and action as in setSchedule, so
		// AlarmManager.cancel matches the repeating SOS alarm.
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(
						context,
						1,
						new Intent(this, SOSReceiver.class)
								.setAction("com.ellevo.mobilenet.action.SEND_SOS"),
						PendingIntent.FLAG_CANCEL_CURRENT);

		alarmMgr.cancel(pendingIntent);
	}

	public void setSchedule(Context context) {

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Time now = new Time();
		now.setToNow();

		// 60 * 1000 = 60,000 ms, so the broadcast repeats once a minute.
		long repeat = 60 * 1000;

		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(
						context,
						1,
						new Intent(this, SOSReceiver.class)
								.setAction("com.ellevo.mobilenet.action.SEND_SOS"),
						PendingIntent.FLAG_CANCEL_CURRENT);

		// Repeat the SOS broadcast every minute starting now
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now.toMillis(false),
				repeat, pendingIntent);
	}

	public void startEndingSOSSchedule(Context context) {

		// The duration preference is read in minutes. For example, "30" gives 30 * 60 * 1000 =
		// 1,800,000 ms; because delayInMinutes is a long, the product is computed in long
		// arithmetic.
		long delayInMinutes = PreferenceHelper.getIntFromString(
				this.getBaseContext(),
				context.getString(R.string.emergency_duration_key), 0);

		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2,
				new Intent(this, SOSReceiver.class).setAction("com.ellevo.mobilenet.action.STOP_SOS"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		// The stored duration, in minutes, is added to the current time and defaults to 0 when unset. The
		// handler below uses the same value.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ delayInMinutes * 60 * 1000, pendingIntent);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resets the icon after the same delay; sos_menu is only set once
				// onCreateOptionsMenu has run.
				sos_menu.setIcon(R.drawable.ic_menu_sos);
			}
		}, delayInMinutes * 60 * 1000);
	}

	private MenuItem sos_menu;
	private MenuItem radar_menu;
	private static final int OPTIONS_MENU_LOGIN = 1;
	private static final int OPTIONS_MENU_PREFS = 2;
	private static final int OPTIONS_MENU_SOS = 3;
	private static final int OPTIONS_MENU_RADAR = 4;
	private Menu mobMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);

		// Keeps the menu items so the SOS icon can be updated later from outside the menu
		// callbacks.
		mobMenu = menu;
		sos_menu = mobMenu.findItem(R.id.sos_menu);
		radar_menu = mobMenu.findItem(R.id.radar_menu);

		updateSOSStatus();

		return true;
	}

	public void updateSOSStatus() {
		Logger.v("Location Activity", "updateSOSStatus");
		if(PreferenceHelper.getBoolean(this.getBaseContext(), "SOS_MODE", false)){
			sos_menu.setIcon(R.drawable.ic_menu_sos_active);
		}else{
			sos_menu.setIcon(R.drawable.ic_menu_sos);
		}	
	}

	/**
	 * Radar needs a logged-in user and otherwise opens the splash screen; the method returns false
	 * for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTIONS_MENU_PREFS:
			this.settings(new View(this.getBaseContext()));
			break;
		case R.id.sos_menu:
			this.sos();
			break;
		case R.id.radar_menu:
			if (this.app.isLoggedIn()) {
				this.radarSetUp();
			} else {
				this.login();
			}
			break;
		case OPTIONS_MENU_LOGIN:
			this.logout();
			break;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Re-reads SOS_MODE each time the menu is prepared, so the icon shows the current
		// preference.
		if(PreferenceHelper.getBoolean(this.getBaseContext(), "SOS_MODE", false)){
			sos_menu.setIcon(R.drawable.ic_menu_sos_active);
		}else{
			sos_menu.setIcon(R.drawable.ic_menu_sos);
		}
		return true;
	}

	/**
	 * Keeps at most one dialog on screen by dismissing the tracked one before creating and showing
	 * the new one.
	 */
	private void displayNewDialog(AlertDialog.Builder builder) {
		this.dismissDialog();
		this.dialog = builder.create();
		this.dialog.show();
	}

	private void dismissDialog() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}
}

/*
 * Turns Android LocationManager GPS and network callbacks into Geolocation snapshots for a single
 * GeolocationListener. setEnabled(true) reads both providers' states, resets the shared snapshot
 * and registers the chosen listeners; setEnabled(false) unregisters them. Each callback runs only
 * while enabled: it updates a flag or the stored location, then reports a fresh copy via
 * onGeolocationChanged. The first GPS fix turns network updates off, so after that only GPS drives
 * the location. The snapshot and its lock are static, so every instance of this class reads and
 * writes the same Geolocation.
 */
package com.ellevo.mobilenet.location;

import android.content.Context;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.ellevo.mobilenet.utils.Logger;

public final class GeolocationSensor {

	private static final long GEOLOCATION_CACHE_LIFETIME = 0x1d4c0L;
	private static final float GPS_LOCATION_UPDATE_METERS = 1.5F;
	private static final long GPS_LOCATION_UPDATE_MS = 2000L;
	private static final float NETWORK_LOCATION_UPDATE_METERS = 15F;
	private static final long NETWORK_LOCATION_UPDATE_MS = 15000L;
	/**
	 * Static and so shared by all sensors; it is replaced with a fresh object on each enable, and
	 * every read or write of it goes through _lock.
	 */
	private static Geolocation _geolocation;
	private static final Object _lock;
	/**
	 * Track whether this sensor is currently registered with the LocationManager, so that enable
	 * and disable calls are idempotent.
	 */
	private boolean _gpsLocationListenerEnabled;
	private boolean _networkLocationListenerEnabled;
	private boolean _gpsProviderEnabled;
	private boolean _networkProviderEnabled;
	/**
	 * Volatile so callbacks see a disable at once and drop late updates that arrive after it.
	 */
	private volatile boolean _enabled;
	private final boolean _useGpsLocationListener;
	private final boolean _useNetworkLocationListener;
	private final LocationManager _locationManager;
	private final Handler _handler;
	private final GeolocationListener _listener;
	private boolean _enableLocationCaching;
	private Runnable _geolocationChangedRunnable;

	private final LocationListener _gpsLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			// A GPS fix takes precedence: network updates are removed and the new status is
			// published before the location, so listeners see the status change first. The fix
			// time is overwritten with the wall-clock time of receipt.
			if (_enabled && _gpsLocationListenerEnabled) {
				location.setTime(System.currentTimeMillis());
				if (_networkLocationListenerEnabled) {
					disableNetworkLocationListener();
					updateCurrentStatus();
				}
				updateCurrentLocation(location);
			}
		}


		public void onProviderDisabled(String provider) {
			// "gps" and "network" are the LocationManager provider names used when registering
			// below.
			if (_enabled && provider.equals("gps")) {
				_gpsProviderEnabled = false;
				updateCurrentStatus();
			}
		}


		public void onProviderEnabled(String provider) {
			if (_enabled && provider.equals("gps")) {
				_gpsProviderEnabled = true;
				updateCurrentStatus();
			}
		}


		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	private GpsStatus.Listener _gpsStatusListener = new android.location.GpsStatus.Listener() {

		// GPS status events are passed through unchanged together with the manager, so the
		// listener can query satellite details itself.
		public void onGpsStatusChanged(int event) {
			if (_enabled)
				_listener.onGpsStatusChanged(_locationManager, event);
		}
	};
	private final LocationListener _networkLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			if (_enabled && _networkLocationListenerEnabled) {
				location.setTime(System.currentTimeMillis());
				updateCurrentLocation(location);
			}
		}


		public void onProviderDisabled(String provider) {
			if (_enabled && provider.equals("network")) {
				_networkProviderEnabled = false;
				updateCurrentStatus();
			}
		}


		public void onProviderEnabled(String provider) {
			if (_enabled && provider.equals("network")) {
				_networkProviderEnabled = true;
				updateCurrentStatus();
			}
		}


		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public GeolocationSensor(Context context, GeolocationListener listener,
			boolean useGpsLocationListener, boolean useNetworkLocationListener,
			boolean enableLocationCaching) {
		_enabled = false;
		// Delivers through the handler instead of calling the listener directly; only address
		// updates take this route.
		_geolocationChangedRunnable = new Runnable() {

			public void run() {
				_listener.onGeolocationChanged(getCurrentGeolocation());
			}
		};
		_locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// The no-argument Handler binds to the constructing thread's Looper, so this object must
		// be built on a thread that has one, usually the main thread.
		_handler = new Handler();
		_listener = listener;
		_useGpsLocationListener = useGpsLocationListener;
		_useNetworkLocationListener = useNetworkLocationListener;
		_enableLocationCaching = enableLocationCaching;
	}

	private void disableGpsLocationListener() {
		if (_gpsLocationListenerEnabled) {
			Logger.v("GeolocationSensor", "Removing GPS Location Updates");
			_locationManager.removeUpdates(_gpsLocationListener);
			Logger.v("GeolocationSensor", "Removing GPS Status Listener");
			_locationManager.removeGpsStatusListener(_gpsStatusListener);
			_gpsLocationListenerEnabled = false;
		}
	}

	private void disableNetworkLocationListener() {
		if (_networkLocationListenerEnabled) {
			Logger.v("GeolocationSensor", "Removing Network Location Updates");
			_locationManager.removeUpdates(_networkLocationListener);
			_networkLocationListenerEnabled = false;
		}
	}

	private void enableGpsLocationListener() {
		if (!_gpsLocationListenerEnabled) {
			Logger.v("GeolocationSensor", "Requesting GPS Location Updates");
			// GPS asks for updates every 2 s or 1.5 m, network every 15 s or 15 m, so GPS reports
			// far more often.
			_locationManager.requestLocationUpdates("gps", GPS_LOCATION_UPDATE_MS, GPS_LOCATION_UPDATE_METERS,
					_gpsLocationListener);
			Logger.v("GeolocationSensor", "Adding GPS Status Listener");
			_locationManager.addGpsStatusListener(_gpsStatusListener);
			_gpsLocationListenerEnabled = true;
		}
	}

	private void enableNetworkLocationListener() {
		if (!_networkLocationListenerEnabled) {
			Logger.v("GeolocationSensor", "Requesting Network Location Updates");
			_locationManager.requestLocationUpdates("network", NETWORK_LOCATION_UPDATE_MS, NETWORK_LOCATION_UPDATE_METERS,
					_networkLocationListener);
			_networkLocationListenerEnabled = true;
		}
	}

	private void updateCurrentAddress(Address address) {
		synchronized (_lock) {
			_geolocation.address = address;
			// Posting defers the callback to the handler's thread; the runnable takes its own copy
			// when it runs, not the state at the time of posting.
			_handler.post(_geolocationChangedRunnable);
		}
	}

	/**
	 * Unlike address updates, this calls the listener synchronously on the callback thread while
	 * holding _lock; the nested lock in getCurrentGeolocation works because Java monitors are
	 * reentrant.
	 */
	private void updateCurrentLocation(Location location) {
		synchronized (_lock) {
			_geolocation.location = location;
			_listener.onGeolocationChanged(getCurrentGeolocation());
		}
	}

	/**
	 * Status is built outside the lock from the current flags, so it must run after any flag
	 * change it reports.
	 */
	private void updateCurrentStatus() {
		final Geolocation.Status status = new Geolocation.Status(_gpsProviderEnabled,
				_networkProviderEnabled, _gpsLocationListenerEnabled,
				_networkLocationListenerEnabled);
		Logger.v("GeolocationSensor", (new StringBuilder())
				.append("Geolocation Status: GPS Provider Enabled = ")
				.append(status.gpsProviderEnabled)
				.append("; Network Provider Enabled = ")
				.append(status.networkProviderEnabled)
				.append("; GPS Listener Enabled = ")
				.append(status.gpsListenerEnabled)
				.append("; Network Listener Enabled = ")
				.append(status.networkListenerEnabled).toString());
		synchronized (_lock) {
			_geolocation.status = status;
			_listener.onGeolocationChanged(getCurrentGeolocation());
		}
	}

	/**
	 * Returns a copy so callers never hold the shared object, though its inner references are
	 * shared.
	 */
	public Geolocation getCurrentGeolocation() {
		synchronized (_lock) {
			Geolocation copy = new Geolocation(_geolocation);
			return copy;
		}
	}

	public boolean getEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enable) {
		if (_enabled != enable) {
			_enabled = enable;
			// Provider states are sampled once here; after that only onProviderEnabled/Disabled
			// callbacks change them.
			if (enable) {
				_gpsProviderEnabled = _locationManager.isProviderEnabled("gps");
				_networkProviderEnabled = _locationManager
						.isProviderEnabled("network");
				synchronized (_lock) {
					_geolocation = new Geolocation();
					// Status stays null until the first provider change or GPS fix calls
					// updateCurrentStatus.
					_geolocation.status = null;
					if (_useGpsLocationListener)
						enableGpsLocationListener();
					if (_useNetworkLocationListener)
						enableNetworkLocationListener();
				}
			} else {
				// Disabling leaves the last snapshot in place; only the next enable clears it.
				disableGpsLocationListener();
				disableNetworkLocationListener();
			}
		}
	}

	static
	{
		_geolocation = new Geolocation();
		_lock = new Object();
	}

	/**
	 * Implementations must tolerate onGeolocationChanged being called on both the location
	 * callback thread and the handler's thread.
	 */
	public abstract static class GeolocationListener {

		public abstract void onGeolocationChanged(Geolocation geolocation);

		public abstract void onGpsStatusChanged(LocationManager locationManager,
				int event);
	}

}

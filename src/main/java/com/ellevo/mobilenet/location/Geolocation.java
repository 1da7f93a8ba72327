/*
 * Bundles the latest fix, the resolved address and the provider/listener status into one snapshot
 * that the sensor fills in and hands to listeners as copies. Status takes the four enabled flags
 * and derives from them whether GPS or network updates are actually active. Each of the three
 * public fields may be null until the sensor sets it.
 */
package com.ellevo.mobilenet.location;

import android.location.Address;
import android.location.Location;

public class Geolocation {

	public Location location;
	public Address address;
	public Status status;

	public Geolocation() {
	}

	/**
	 * Shallow copy: the Location, Address and Status references are shared with the source, so a
	 * copy stays stable only against later reassignment of the source's fields, not against
	 * changes made inside those objects.
	 */
	public Geolocation(Geolocation src) {
		location = src.location;
		address = src.address;
		status = src.status;
	}

	public static final class Status {
		private boolean _gpsListenerActive;
		private boolean _networkListenerActive;
		public boolean gpsListenerEnabled;
		public boolean gpsProviderEnabled;
		public boolean networkListenerEnabled;
		public boolean networkProviderEnabled;

		/**
		 * A listener counts as active only when both its provider and its listener are enabled;
		 * for example (gps true, network false, gpsListener true, networkListener true) yields GPS
		 * active and network inactive, so isAnyListenerActive is true.
		 */
		public Status(boolean gpsProviderEnabled, boolean networkProviderEnabled,
				boolean gpsListenerEnabled, boolean networkListenerEnabled) {
			_gpsListenerActive = false;
			_networkListenerActive = false;
			this.gpsListenerEnabled = false;
			this.gpsProviderEnabled = false;
			this.networkListenerEnabled = false;
			this.networkProviderEnabled = false;
			this.gpsProviderEnabled = gpsProviderEnabled;
			this.networkProviderEnabled = networkProviderEnabled;
			this.gpsListenerEnabled = gpsListenerEnabled;
			this.networkListenerEnabled = networkListenerEnabled;
			if (gpsProviderEnabled && gpsListenerEnabled) {
				_gpsListenerActive = true;
				if (!networkProviderEnabled || !networkListenerEnabled) {
					_networkListenerActive = false;
				}
			}
			if (networkProviderEnabled && networkListenerEnabled) {
				_networkListenerActive = true;
			}
		}

		public boolean isAnyListenerActive() {
			return _gpsListenerActive || _networkListenerActive;
		}

		public boolean isGpsListenerActive() {
			return _gpsListenerActive;
		}

		public boolean isNetworkListenerActive() {
			return _networkListenerActive;
		}
	}
}

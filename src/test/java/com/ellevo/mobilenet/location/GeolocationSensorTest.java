/*
 * Builds a GeolocationSensor on the Robolectric application with the network provider enabled,
 * records each Geolocation its listener gets in seen, and feeds fixes and provider changes through
 * the shadow LocationManager. Each fix or provider change is followed by idling the main looper so
 * delivery is done before the assertions read last().
 */
package com.ellevo.mobilenet.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** A caller's GeolocationSensor reports fixes and provider changes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeolocationSensorTest.DeviceLocationManager.class)
public class GeolocationSensorTest {

	/**
	 * Robolectric refuses GpsStatus listeners above API 30; a device takes them from an app that
	 * targets SDK 17, as this one does.
	 */
	@Implements(LocationManager.class)
	public static class DeviceLocationManager extends ShadowLocationManager {
		/**
		 * Claims success without keeping the listener, so no GpsStatus event reaches the sensor in
		 * these tests.
		 */
		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	private final List<Geolocation> seen = new ArrayList<Geolocation>();
	private LocationManager locations;
	private GeolocationSensor sensor;

	@Before
	public void enableSensor() {
		Context context = RuntimeEnvironment.getApplication();
		locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		sensor = new GeolocationSensor(context, new GeolocationSensor.GeolocationListener() {
			@Override
			public void onGeolocationChanged(Geolocation geolocation) {
				seen.add(geolocation);
			}

			@Override
			public void onGpsStatusChanged(LocationManager locationManager, int event) {
			}
		}, true, true, false);
		// Each test starts with the sensor enabled; the second test checks that disabling it stops
		// delivery.
		sensor.setEnabled(true);
	}

	/**
	 * The location has only a provider and a latitude, which is all the tests compare.
	 */
	private void fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		shadowOf(locations).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Newest delivered Geolocation; seen must not be empty.
	 */
	private Geolocation last() {
		return seen.get(seen.size() - 1);
	}

	@Test
	public void aGpsFixReachesTheListenerAndTurnsNetworkUpdatesOff() {
		fix(LocationManager.NETWORK_PROVIDER, 10);
		assertEquals(10, last().location.getLatitude(), 0);

		// After the network fix at 10, a GPS fix at 20 is delivered with network updates switched
		// off, so the network fix at 30 adds nothing to seen.
		fix(LocationManager.GPS_PROVIDER, 20);
		assertEquals(20, last().location.getLatitude(), 0);
		assertEquals(LocationManager.GPS_PROVIDER, last().location.getProvider());
		assertFalse(last().status.networkListenerEnabled);
		assertTrue(last().status.isGpsListenerActive());

		int count = seen.size();
		fix(LocationManager.NETWORK_PROVIDER, 30);
		assertEquals(count, seen.size());
	}

	@Test
	public void providerChangesArriveAsAStatusAndDisablingRemovesTheUpdates() {
		// Turning the GPS provider off and then on must each deliver a Geolocation whose status
		// shows the change, with no fix involved.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(last().status.gpsProviderEnabled);
		assertTrue(last().status.isNetworkListenerActive());
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(last().status.gpsProviderEnabled);

		// Once disabled, a GPS fix at 40 must not reach the listener.
		sensor.setEnabled(false);
		int count = seen.size();
		fix(LocationManager.GPS_PROVIDER, 40);
		assertEquals(count, seen.size());
	}
}

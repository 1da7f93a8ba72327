/*
 * Covers how the map screen follows location. A GPS fix centres the camera at zoom 15, and the
 * locate button moves back there. A disabled provider leads the user to the system location
 * settings, with updates starting on return. The screen closes itself when nobody is logged in.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen follows the device's position. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestBase {

	@Test
	public void eachFixMovesTheCameraThereAtZoomFifteen() throws Exception {
		LocationActivity activity = openMap();
		GoogleMap map = mapOf(activity);
		assertTrue(map.myLocationEnabled);
		assertFalse(map.uiSettings.myLocationButtonEnabled);

		activity.findViewById(R.id.btn_locate).performClick();
		// Before any fix the locate button only toasts, since there is no position to move to.
		assertEquals("Waiting for location", ShadowToast.getTextOfLatestToast());

		fix(LocationManager.GPS_PROVIDER, 25.9, -80.3);
		assertEquals(25.9, map.camera.target.latitude, 1e-9);
		assertEquals(-80.3, map.camera.target.longitude, 1e-9);
		assertEquals(15f, map.camera.zoom, 0f);

		// Clearing the camera proves that the next click moves it back to the last fix.
		map.moveCamera(null);
		activity.findViewById(R.id.btn_locate).performClick();
		assertEquals(25.9, map.camera.target.latitude, 1e-9);
	}

	@Test
	public void withNoProviderEnabledTheDialogLeadsToTheLocationSettings() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off before the screen opens, the screen shows the dialog instead of requesting
		// updates.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LocationActivity activity = openMap();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_dialog), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// An implicit intent with no component, so the system resolves which settings screen
		// opens.
		assertNull(settings.getComponent());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Returning from settings, even cancelled, makes the screen check again. It registers
		// itself as a GPS listener now that the provider is on.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
	}

	@Test
	public void whenNotLoggedInTheMapScreenCloses() {
		// Opened directly, without a login through the launcher, the screen finishes during setup.
		LocationActivity activity = Robolectric.setupActivity(LocationActivity.class);
		assertTrue(activity.isFinishing());
	}
}

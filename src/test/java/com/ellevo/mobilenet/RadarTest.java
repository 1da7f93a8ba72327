/*
 * Exercises the radar menu item against the server's default data. A fix near the data's devices
 * brings back markers with a title, a two-line snippet, a position and a colour. The radius
 * setting changes which devices come back. A missing fix, a stopped server and a logout each end
 * in a message or a redirect. Tapping a marker shows the action bar and builds an info window.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The radar puts the nearest devices on the map, and a marker can be picked. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest extends AppTestBase {

	@Test
	public void theRadarShowsTheNearestDevicesOfTheCompanyAsMarkers() throws Exception {
		LocationActivity activity = openMap();
		// The radar searches around the last fix, so one is given before the menu click.
		fix(LocationManager.GPS_PROVIDER, 25.9, -80.3);
		shadowOf(activity).clickMenuItem(R.id.radar_menu);
		// The task's progress dialog is up as soon as the click returns, before the answer
		// arrives.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.loading_data_message), shadowOf(progress).getMessage().toString());

		GoogleMap map = mapOf(activity);
		waitUntil(() -> !map.markers.isEmpty());
		assertEquals(4, map.markers.size());
		Marker taylor = marker(map, "Taylor");
		// The snippet joins the date and location lines with a double tilde; the info window
		// splits it into its two text lines.
		assertEquals("Date: 2012-01-01T10:15:00~~Location: 400 Example Ave, Sampletown", taylor.getSnippet());
		assertEquals(25.869025, taylor.position.latitude, 1e-9);
		assertEquals(-80.360105, taylor.position.longitude, 1e-9);
		// Devices in the data get different hues: Taylor is red and Jordan_Personal is green.
		assertEquals(BitmapDescriptorFactory.HUE_RED, taylor.icon.hue, 0f);
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker(map, "Jordan_Personal").icon.hue, 0f);
	}

	@Test
	public void aNewRadarReplacesTheMarkersAndAnEmptyAnswerKeepsThem() throws Exception {
		LocationActivity activity = openMap();
		radar(activity);
		// A radius of 6 narrows the answer to the two Jordan devices near the fix.
		setting(R.string.ratio_key, "6");
		GoogleMap map = radar(activity);
		assertEquals(2, map.markers.size());
		marker(map, "Jordan_Personal");
		marker(map, "Jordan_CELL_PHONE");

		// A radius of 1 reaches no device, so the server's answer is empty.
		setting(R.string.ratio_key, "1");
		radar(activity);
		assertEquals(app.getString(R.string.error_no_closest), ShadowToast.getTextOfLatestToast());
		// An empty answer only toasts, leaving the two markers from the previous radar in place.
		assertEquals(2, map.markers.size());
	}

	@Test
	public void noFixAFailedCallAndALoggedOutUserAreHandled() throws Exception {
		LocationActivity activity = openMap();
		shadowOf(activity).clickMenuItem(R.id.radar_menu);
		// With no fix yet, the radar toasts instead of calling the server.
		assertEquals("Waiting for location", ShadowToast.getTextOfLatestToast());

		server.stop();
		// radar returns once a new toast appears, since a failed call leaves the markers
		// unchanged.
		radar(activity);
		assertEquals(app.getString(R.string.failed_to_invoke_ws_radar), ShadowToast.getTextOfLatestToast());

		app.Logout();
		shadowOf(activity).clickMenuItem(R.id.radar_menu);
		// After logout the radar sends the user back to the launcher instead of calling the
		// server.
		assertEquals(SplashActivty.class.getName(), nextStarted(activity));
	}

	@Test
	public void tappingAMarkerSelectsItsDeviceAndItsInfoWindowShowsItsLines() throws Exception {
		LocationActivity activity = openMap();
		GoogleMap map = radar(activity);
		View actions = activity.findViewById(R.id.marker_actions);
		// The actions stay hidden until a marker is selected.
		assertEquals(View.INVISIBLE, actions.getVisibility());
		Marker taylor = marker(map, "Taylor");
		map.onMarkerClickListener.onMarkerClick(taylor);
		assertEquals(View.VISIBLE, actions.getVisibility());
		// A click on the map away from any marker clears the selection and hides the actions
		// again.
		map.onMapClickListener.onMapClick(new LatLng(25.0, -80.0));
		assertEquals(View.INVISIBLE, actions.getVisibility());

		View window = map.infoWindowAdapter.getInfoContents(taylor);
		assertEquals("Taylor", text(window, R.id.txtInfoWindowTitle));
		assertEquals("Date: 2012-01-01T10:15:00", text(window, R.id.txtInfoWindowText1));
		assertEquals("Location: 400 Example Ave, Sampletown", text(window, R.id.txtInfoWindowText2));
		assertTrue(window.findViewById(R.id.txtInfoWindowText2).getVisibility() == View.VISIBLE);
	}

	/**
	 * Reads the text of one of the info window's text views.
	 */
	private static String text(View window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}
}

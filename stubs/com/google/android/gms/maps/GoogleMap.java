/* Stand-in for Google Maps (a map renderer, not rebuilt here): keeps what the map would show, and
 * the listeners that the app set, in plain fields. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final UiSettings uiSettings = new UiSettings();
	public CameraUpdate camera;
	public boolean myLocationEnabled;
	public OnMapClickListener onMapClickListener;
	public OnMarkerClickListener onMarkerClickListener;
	public InfoWindowAdapter infoWindowAdapter;

	/**
	 * Only stores the flag; Google Maps throws SecurityException when the app lacks location
	 * permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * Accepts options without a position, which Google Maps refuses with IllegalArgumentException.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}
}

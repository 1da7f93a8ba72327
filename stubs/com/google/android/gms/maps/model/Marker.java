/* Stand-in for Google Maps (a map renderer, not rebuilt here): a marker on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final List<Marker> map;
	public final LatLng position;
	public final BitmapDescriptor icon;
	private final String title;
	private final String snippet;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		map.remove(this);
	}
}

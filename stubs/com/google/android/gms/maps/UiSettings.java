/* Stand-in for Google Maps (a map renderer, not rebuilt here): the map's controls. */
package com.google.android.gms.maps;

public class UiSettings {

	public boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}

// Stand-in for Google Maps Android API v2 GoogleMapOptions (not served by any registry).
package com.google.android.gms.maps;

/**
 * Builder of the options a map starts with; it only keeps what it is given.
 */
public final class GoogleMapOptions {

	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private boolean compassEnabled = true;
	private boolean rotateGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;

	public GoogleMapOptions mapType(int mapType) {
		this.mapType = mapType;
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
		return this;
	}
}

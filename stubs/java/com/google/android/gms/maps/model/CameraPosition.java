// Stand-in for Google Maps Android API v2 CameraPosition (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (the centre of the view) and its zoom level.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}

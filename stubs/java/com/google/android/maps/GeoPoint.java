// Stand-in for the old Google Maps add-on's com.google.android.maps.GeoPoint (not served by any registry).
package com.google.android.maps;

/**
 * A position in integer microdegrees (degrees * 1E6).
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}

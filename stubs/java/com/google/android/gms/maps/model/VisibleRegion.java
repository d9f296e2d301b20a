// Stand-in for Google Maps Android API v2 VisibleRegion (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * The part of the map on screen, as the smallest rectangle that holds it.
 */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}

// Stand-in for Google Maps Android API v2 BitmapDescriptor (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * A marker image, kept as the drawable resource it comes from.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}

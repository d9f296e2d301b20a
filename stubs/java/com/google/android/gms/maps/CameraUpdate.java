// Stand-in for Google Maps Android API v2 CameraUpdate (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: a new target and/or a new zoom level.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;

	/** target null keeps the current one; zoom NaN keeps the current one. */
	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target != null ? target : current.target,
				Float.isNaN(zoom) ? current.zoom : zoom);
	}
}

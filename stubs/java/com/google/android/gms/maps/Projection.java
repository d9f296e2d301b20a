// Stand-in for Google Maps Android API v2 Projection (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the map's projection when GoogleMap.getProjection was called; it does not follow
 * later camera moves.
 */
public final class Projection {

	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}

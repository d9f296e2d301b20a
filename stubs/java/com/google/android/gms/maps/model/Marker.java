// Stand-in for Google Maps Android API v2 Marker (not served by any registry).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. It lives in its map's marker list until remove(); at most one marker of a
 * map shows its info window.
 */
public final class Marker {

	private final List<Marker> mapMarkers;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private String snippet;
	private boolean infoWindowShown;

	/** Called by GoogleMap.addMarker, which passes its own marker list. */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		this.mapMarkers = mapMarkers;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		synchronized (mapMarkers) {
			if (!mapMarkers.contains(this)) {
				return;
			}
			for (Marker marker : mapMarkers) {
				marker.infoWindowShown = (marker == this);
			}
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		synchronized (mapMarkers) {
			mapMarkers.remove(this);
			infoWindowShown = false;
		}
	}
}

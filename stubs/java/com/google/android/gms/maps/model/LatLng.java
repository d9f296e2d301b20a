// Stand-in for Google Maps Android API v2 LatLng (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * An immutable position in degrees. Latitude is clamped to [-90, 90], longitude wrapped into
 * [-180, 180).
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		if (longitude >= -180 && longitude < 180) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}

// Stand-in for Google Maps Android API v2 MapsInitializer (not served by any registry).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * The stand-in needs no Play services, so there is nothing to set up and it never throws.
	 */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}

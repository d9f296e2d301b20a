/*
 * Callback contract for MapHotspotsManager. It calls notifyMarkersAdded with the updated marker
 * and hotspot collections, or notifyMarkersLimitExceeded when too many markers would be shown.
 */
package com.daltator.wififree.task;

import com.google.android.gms.maps.model.Marker;
import com.daltator.wififree.models.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;

public interface MapHotspotsManagerListener {
	public void notifyTaskCancelled();
	public void notifyMarkersLimitExceeded();
	public void notifyMarkersAdded(HashMap<String, Marker> mMarkersInScreen, ArrayList<Hotspot> visibleHotspots, HashMap<Marker, Hotspot> markersHotspots);
}

/*
 * Works out in the background which hotspots to add to or remove from a Google map for the current
 * visible region, then applies those changes to the map on the UI thread. The constructor copies
 * the caller's marker and hotspot collections and captures the visible bounds. addHotspots
 * supplies the candidates and must be called before startTask. doInBackground only sorts hotspots
 * into added and removable lists and keeps a running marker count. onPostExecute then changes the
 * map and passes the updated copies to the listener, or reports that the limit was exceeded and
 * leaves the map unchanged.
 */
package com.daltator.wififree.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daltator.wififree.R;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.utils.Ln;

import java.util.ArrayList;
import java.util.HashMap;

public class MapHotspotsManager extends AsyncTask<Void, Void, Void> {

	/**
	 * Creates the pin icon once and caches it in a static field, so every instance shares it.
	 */
	public static final BitmapDescriptor getDaltatorPinDescriptor() {
		if (daltator_pin == null) {
			daltator_pin = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin);
		}
		return daltator_pin;
	}

	public static final BitmapDescriptor getDaltatorRoamingPinDescriptor() {
		if (daltator_roaming_pin == null) {
			daltator_roaming_pin = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_daltator_roaming);
		}
		return daltator_roaming_pin;
	}

	private static BitmapDescriptor daltator_pin, daltator_roaming_pin;
	private LatLngBounds bounds;
	private ArrayList<Hotspot> addedHotspots;
	private ArrayList<Marker> removableMarkers;
	private GoogleMap mMap;
	private ArrayList<Hotspot> allHotspots;
	private HashMap<String, Marker> visibleMarkers;
	private HashMap<Marker, Hotspot> visibleMarkersAndHotspots;
	private ArrayList<Hotspot> visibleHotspots;
	/**
	 * Upper bound on markers on screen. The default is 10000, and setMaxHotspots changes it before
	 * the task runs.
	 */
	private int maxHotspots = 10000;
	/**
	 * Starts at the number of markers already on screen and is adjusted as each hotspot enters or
	 * leaves the bounds.
	 */
	private int numMarkerInScreen = 0;
	private MapHotspotsManagerListener listener;
	
	private ArrayList<Marker> addedMarkers;

	/**
	 * The maps and list are copied, so the background pass never changes the caller's collections;
	 * the listener receives these copies.
	 */
	public MapHotspotsManager(HashMap<String, Marker> mMarkersInScreen,
			ArrayList<Hotspot> visibleHotspots,
			HashMap<Marker, Hotspot> markersHotspots, GoogleMap mMap,
			MapHotspotsManagerListener listener) {
		this.mMap = mMap;
		allHotspots = new ArrayList<Hotspot>();
		numMarkerInScreen = mMarkersInScreen.size();
		addedHotspots = new ArrayList<Hotspot>();
		removableMarkers = new ArrayList<Marker>();
        this.visibleMarkers = new HashMap<String, Marker>();
        this.visibleMarkers.putAll(mMarkersInScreen);
        this.visibleMarkersAndHotspots = new HashMap<Marker, Hotspot>();
        this.visibleMarkersAndHotspots.putAll(markersHotspots);
        this.visibleHotspots = new ArrayList<Hotspot>(visibleHotspots);
        this.listener = listener;
        // The bounds are read here, before the task runs, and doInBackground uses only this stored
        // value.
        synchronized (mMap) {
        	bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		}
	}
	
	public void setMaxHotspots(int numMaxHotspots) {
		maxHotspots = numMaxHotspots;
	}

	@SuppressLint("NewApi")
	public void startTask() {
		// On Honeycomb and later, the thread pool executor lets this task run alongside other
		// AsyncTasks instead of waiting in the default serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			execute();
		}
	}

	public void addHotspots(ArrayList<Hotspot> hotspots) {
		if (hotspots != null) {
			allHotspots.addAll(hotspots);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		Marker marker;
		// Example: with 5 markers on screen and maxHotspots 10, a shown hotspot that leaves the
		// bounds lowers the count to 4. Each new in-bounds hotspot raises it, and the loop stops
		// once the count reaches 11.
		for (Hotspot hotspot : allHotspots) {
			if (!bounds.contains( hotspot.getLatLng())) {
				// Out of the visible region: drop its marker if it was shown
				if (visibleMarkers.containsKey(hotspot.getIdAndType())) {
					marker = visibleMarkers.get(hotspot.getIdAndType());
					removableMarkers.add(marker);
					visibleHotspots.remove(hotspot);
					numMarkerInScreen--;
				}
				continue;
			} else {
				// Already shown: nothing is added and the count is unchanged.
				if (visibleMarkers.containsKey(hotspot.getIdAndType()))
					continue;
				addedHotspots.add(hotspot);
				numMarkerInScreen++;
				visibleHotspots.add(hotspot);
				// Stopping early leaves the later hotspots unchecked, including any removals.
				// onPostExecute then sees the count above the limit and applies none of the
				// changes.
				if (numMarkerInScreen > maxHotspots)
					break;
			}
			

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Ln.d("onPostExecute: markersInScreen:" + numMarkerInScreen);
		// Changes reach the map only when the final count fits the limit.
		if (numMarkerInScreen <= maxHotspots) {

			// Delete markers
			for (Marker mark : removableMarkers) {
				// The marker's hotspot supplies the key used in visibleMarkers, so both maps drop
				// the entry before the marker is taken off the map.
				visibleMarkers.remove(visibleMarkersAndHotspots.get(mark).getIdAndType());
				visibleMarkersAndHotspots.remove(mark);
				mark.remove();
			}

			for (Hotspot hotspot : addedHotspots) {
				BitmapDescriptor markBitmap = getDaltatorPinDescriptor();
				synchronized (mMap) {
					// Type 1, which WifiHotspotsRoamingTask assigns, gets the roaming pin; every
					// other type keeps the default pin.
					switch (hotspot.getType()) {
					case 1:
						markBitmap = getDaltatorRoamingPinDescriptor();
						break;
					}
					Marker marker = mMap.addMarker(getMarkerForItem(hotspot,
							markBitmap));
					// The snippet holds the same id-and-type key that visibleMarkers uses.
					marker.setSnippet(hotspot.getIdAndType());
					visibleMarkers.put(hotspot.getIdAndType(), marker);
					visibleMarkersAndHotspots.put(marker, hotspot);
				}
			}
			listener.notifyMarkersAdded(visibleMarkers, visibleHotspots, visibleMarkersAndHotspots);
		} else {
			listener.notifyMarkersLimitExceeded();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

    private MarkerOptions getMarkerForItem(Hotspot hotspot, BitmapDescriptor markerIcon) {
        return new MarkerOptions()
        .position(hotspot.getLatLng())
        .title(hotspot.getSsid())
        .icon(markerIcon);
    }
    
	
}

// Stand-in for Google Maps Android API v2 GoogleMap (not served by any registry); keeps state, draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps its markers, camera and listeners. Camera moves apply at once and
 * tell the camera-change listener afterwards on the main thread. The visible region spans
 * 360/2^zoom degrees of longitude across the view, and as much latitude as the view's shape
 * gives at the camera's latitude (Mercator).
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private boolean cameraChangePending;
	private View view;

	GoogleMap() {
	}

	void setView(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		synchronized (markers) {
			markers.add(marker);
		}
		return marker;
	}

	/** The markers now on the map (not in the real API: lets a test see what the screen would show). */
	public List<Marker> getMarkers() {
		synchronized (markers) {
			return new ArrayList<Marker>(markers);
		}
	}

	/**
	 * A tap on a marker (not in the real API: the real map is tapped on screen). Unless the
	 * marker-click listener consumes it, the map shows the info window and centres on the marker.
	 */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public synchronized CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		synchronized (this) {
			CameraPosition moved = update.applyTo(cameraPosition);
			cameraPosition = new CameraPosition(moved.target,
					Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
		}
		notifyCameraChange();
	}

	/** No animation is drawn: the camera ends where the animation would. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public synchronized Projection getProjection() {
		LatLng center = cameraPosition.target;
		double lngSpan = 360 / Math.pow(2, cameraPosition.zoom);
		double heightByWidth = 1;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			heightByWidth = (double) view.getHeight() / view.getWidth();
		}
		double latSpan = lngSpan * heightByWidth * Math.cos(Math.toRadians(center.latitude));
		LatLng southwest = new LatLng(center.latitude - latSpan / 2, center.longitude - lngSpan / 2);
		LatLng northeast = new LatLng(center.latitude + latSpan / 2, center.longitude + lngSpan / 2);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	/** Several moves before the main thread runs are reported once, with the final position. */
	private synchronized void notifyCameraChange() {
		if (cameraChangePending) {
			return;
		}
		cameraChangePending = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				CameraPosition position;
				synchronized (GoogleMap.this) {
					cameraChangePending = false;
					position = cameraPosition;
				}
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}
}

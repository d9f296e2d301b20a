/*
 * Shows Wi-Fi hotspots as markers on a Google map held in a child map fragment, together with a
 * user-location marker, an address search box and a dialog for tapped markers. Camera changes and
 * database change notifications both call prepareAndSetHotspots, which cancels any running
 * MapHotspotsManager task and starts a new one over the stored hotspots. That task reports back in
 * one of two ways: with the plotted markers, which may then trigger a network request for "off"
 * hotspots around the camera centre, or with a limit-exceeded signal that switches the map to
 * clustered default hotspots. Three marker collections (visible, off and clustered) and the
 * clusteringActive flag decide which erase routine actually removes anything. Filter values are
 * snapshotted from preferences at creation and compared again in onResume to decide whether
 * roaming and off hotspots are included.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daltator.wififree.R;
import com.daltator.wififree.db.GOWEXDDBBListener;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.popups.AdvertFragment;
import com.daltator.wififree.popups.AlertDialogFragment;
import com.daltator.wififree.popups.FiltersActivity;
import com.daltator.wififree.popups.ShareDialogActivity;
import com.daltator.wififree.request.GsonResponseHandler;
import com.daltator.wififree.request.Network;
import com.daltator.wififree.request.responseModels.HotspotsOriginalModel;
import com.daltator.wififree.request.responseModels.RoamingHotspotsFullResponse;
import com.daltator.wififree.task.MapHotspotsManager;
import com.daltator.wififree.task.MapHotspotsManagerListener;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorToast;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomMapFragment extends TransparentSupportMapFragment implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener, GOWEXDDBBListener, LocationListener {

	/**
	 * Child map fragment added in onViewCreated; setUpMapIfNeeded retries getMap on it until the
	 * map is available.
	 */
	private SupportMapFragment mapFragment;
	/**
	 * Each fragment instance has its own map; the last camera position (lastLatLong, lastZoom) is
	 * static and outlives it, and initCameraLocation restores the camera from it.
	 */
	private GoogleMap mMap;
	private View inflatedView;
	/**
	 * Bundle keys under which onSaveInstanceState writes the camera target latitude, longitude and
	 * zoom.
	 */
	private static final String BUNDLE_LAT = "cameraLat";
	private static final String BUNDLE_LON = "cameraLon";
	private static final String BUNDLE_ZOOM = "cameraZoom";
	private static final String MAP_FRAGMENT_TAG = "mapFragmentTag";
	/**
	 * Saved state received in onCreate, kept as given.
	 */
	private Bundle mBundle;
	/**
	 * Shared by all instances. It stays null until initCameraLocation finds a location or the
	 * first camera change stores a target. While it is null, onLocationChanged animates the camera
	 * to each new fix.
	 */
	private static LatLng lastLatLong = null;
	/**
	 * Starts at 15, is set to 10 when the camera is first centred on a known location, and
	 * afterwards follows every camera change.
	 */
	private static float lastZoom = 15;
	/**
	 * Seeded from the best enabled provider's last known fix in onViewCreated and replaced by each
	 * network update. Used for the user marker, the route link and the distance shown in the
	 * dialog.
	 */
	private Location currentLocation;
	private Marker currentLocationMarker;
	private Context context;

	private RelativeLayout searchAddressLayout;

	private AdvertFragment advertFragment;
	private ImageButton filterButton, searchAddressImageButton,
			centralizeMapToUserButton;
	private EditText searchAddressEditText;
	/**
	 * Spinner shown while a plot task or an off-hotspot request is in progress.
	 */
	ProgressBar prgBarLoadingMap;

	private InputMethodManager imm;
	private Animation progressAnimation;

	// Current hotspot markers hashmap: final MARKER, final HOTSPOT
	private HashMap<String, Marker> visibleMarkers = new HashMap<String, Marker>();
	/**
	 * Hotspots plotted by the last completed task. Together with visibleMarkers and
	 * visibleMarkersAndHotspots, it is replaced wholesale in notifyMarkersAdded and cleared by
	 * eraseAllDaltatorPoints.
	 */
	private ArrayList<Hotspot> visibleHotspots = new ArrayList<Hotspot>();
	HashMap<Marker, Hotspot> visibleMarkersAndHotspots = new HashMap<Marker, Hotspot>();
	/**
	 * Off markers mapped to their hotspots. Filled by addDALTATOROffMarkerList, emptied by
	 * eraseAllGowexoffPoints, and used by onMarkerClick for snippets starting "2-".
	 */
	private volatile HashMap<Marker, Hotspot> offMarkers;
	/**
	 * Clustered default-hotspot markers mapped to their hotspots. Filled by
	 * addClusteredDALTATORMarkers, and read by onMarkerClick for markers without a snippet.
	 */
	private volatile HashMap<Marker, Hotspot> clusteredHotspotsMarkers;
	/**
	 * Hotspots from the last successful off request. Set to null when the zoom is too low for off
	 * hotspots, and appended by getShownHotspots while the off filter is on.
	 */
	private ArrayList<Hotspot> offHotspotsToShow;
	/**
	 * True only between a switch to clustering and the next successful plot or setUpMap call. It
	 * decides which of the two erase routines does any work.
	 */
	private volatile boolean clusteringActive;

	// Max markers in the map
	private int maxHotspots = 100;

	// Data base manager instance
	private DALTATORDataBaseManager daltatorDataBaseManager;

	/**
	 * Minimum time in milliseconds and minimum distance in metres between network location
	 * updates.
	 */
	private static final long MIN_TIME = 400;
	private static final float MIN_DISTANCE = 1000;

	private LocationManager locationManager;
	/**
	 * Static marker icons, created lazily on first use and shared by every instance.
	 */
	private static BitmapDescriptor myPinImage;
	private static BitmapDescriptor daltator_default_pin, daltatorOff_pin;

	/**
	 * Stays null when no Geocoder backend is present; in that case the search layout is hidden, so
	 * its button cannot be reached.
	 */
	private Geocoder geoCoder;
	private Marker addressFoundMarker;
	/**
	 * The plot task most recently started; each prepareAndSetHotspots call cancels it before
	 * creating a new one.
	 */
	private MapHotspotsManager manager;
	private TextView manyHotspotsAlert;

	/**
	 * Filter snapshots taken in onCreate and notifyFiltersChanged. onResume compares them with the
	 * stored preferences to detect changes made in FiltersActivity.
	 */
	private boolean lastFilterRoamingValue, lastFilterOffValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBundle = savedInstanceState;
		// The hosting activity, reused as the context for resources, dialogs, toasts and the
		// network request.
		context = getActivity();
		Resources res = getActivity().getResources();
		// The resource value replaces the default 100 before any plotting reads maxHotspots.
		maxHotspots = res.getInteger(R.integer.MAX_HOTSPOTS_IN_MAP);
		// Both filter values must be known before the first prepareAndSetHotspots, which reads
		// them.
		lastFilterRoamingValue = DaltatorPreferencesManager
				.getBooleanValue("filter_ROAMING_enabled");
		lastFilterOffValue = DaltatorPreferencesManager
				.getBooleanValue("filter_OFF_enabled");

		// Getting LocationManager object
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Network-provider updates come at most every 400 ms and only after 1000 m of movement.
		// animateCameraToLocation unregisters them after the first camera move, onDestroy at the
		// latest.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		// Used only to hide the keyboard after a successful address search.
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Instantiate the data base manager
		daltatorDataBaseManager = DALTATORDataBaseManager.getInstance();

		// Created here so the null checks in the erase and add routines pass from the first call.
		offMarkers = new HashMap<Marker, Hotspot>();
		clusteredHotspotsMarkers = new HashMap<Marker, Hotspot>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {

			// A Play Services failure is only logged, and the view is still built.
			MapsInitializer.initialize(getActivity());

		} catch (GooglePlayServicesNotAvailableException e) {
			Ln.e(e, "Error initializing the google play services.");
		}

		// Inflate the layout
		inflatedView = inflater.inflate(R.layout.map_fragment, container, false);

		// Make the map surfaces transparent on versions before Jelly Bean.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Walks the whole view tree and clears the background of each SurfaceView it finds.
			setMapTransparent((ViewGroup) inflatedView);
		}
		RelativeLayout mapLayout = (RelativeLayout) inflatedView
				.findViewById(R.id.mapLayout);
		mapLayout.requestTransparentRegion(inflatedView);

		prgBarLoadingMap = (ProgressBar) inflatedView
				.findViewById(R.id.prgBarLoadingMap);
		// The same animation object is restarted on this spinner throughout the fragment, so there
		// is only one loading indicator.
		progressAnimation = AnimationUtils.loadAnimation(context,
				R.anim.spinner_animation);
		prgBarLoadingMap.startAnimation(progressAnimation);
		prgBarLoadingMap.setVisibility(View.VISIBLE);

		searchAddressLayout = (RelativeLayout) inflatedView
				.findViewById(R.id.searchAddressLayout);

		if (Geocoder.isPresent()) {
			geoCoder = new Geocoder(context, Locale.getDefault());
		} else {
			searchAddressLayout.setVisibility(View.GONE);
		}

		filterButton = (ImageButton) inflatedView
				.findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getResources().getStringArray(R.array.filterStrings);
				// When this activity returns, onResume compares the stored filters with the
				// snapshots and replots if they differ.
				context.startActivity(new Intent(context, FiltersActivity.class));
			}
		});

		searchAddressEditText = (EditText) inflatedView
				.findViewById(R.id.searchAddressEditText);
		searchAddressImageButton = (ImageButton) inflatedView
				.findViewById(R.id.searchAddressImageButton);
		searchAddressImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String addressToSearch = searchAddressEditText.getText()
						.toString();
				// An empty search box does nothing, with no toast.
				if (addressToSearch != null && !addressToSearch.equals("")) {
					DaltatorToast
							.show(context,
									getResources()
											.getString(R.string.searching)
											+ " \"" + addressToSearch + "\"");
					try {
						// Asks for at most one match; the Geocoder call is synchronous, so the
						// click handler waits for its answer.
						List<Address> geoResults = geoCoder.getFromLocationName(
								addressToSearch, 1);
						if (geoResults != null && geoResults.size() != 0) {
							Address addressFound = geoResults.get(0);
							if (mMap != null) {
								// Only one search-result marker exists at a time; the previous one
								// is removed before the new one is added.
								if (addressFoundMarker != null) {
									addressFoundMarker.remove();
								}
								addressFoundMarker = mMap
										.addMarker(new MarkerOptions()
												.position(
														new LatLng(
																addressFound
																		.getLatitude(),
																addressFound
																		.getLongitude()))
												.title(getCompleteAddress(addressFound))
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.icon_map_address_localization)));
								addressFoundMarker.showInfoWindow();
								mMap.animateCamera(CameraUpdateFactory
										.newLatLng(new LatLng(addressFound
												.getLatitude(), addressFound
												.getLongitude())));
							}
							// The keyboard is hidden only when a match was found, so after an
							// error the user can edit the text directly.
							searchAddressEditText.clearFocus();
							imm.hideSoftInputFromWindow(
									searchAddressEditText.getWindowToken(), 0);
						} else {
							DaltatorToast
									.show(context,
											getResources()
													.getString(
															R.string.error_message_unable_find_address));
						}
					} catch (IOException e) {
						Ln.e(e, "Error looking for an address");
						DaltatorToast.show(context,
								getResources().getString(R.string.error_message_server_error));
					}
				}
			}
		});

		centralizeMapToUserButton = (ImageButton) inflatedView
				.findViewById(R.id.centralizeMapToUserButton);
		centralizeMapToUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a known location the button does nothing.
				if (currentLocation != null) {
					if (mMap != null) {
						if (currentLocationMarker != null) {
							currentLocationMarker.remove();
						}
						// Replaces the user marker and pans the camera to it without changing the
						// zoom.
						currentLocationMarker = mMap
								.addMarker(new MarkerOptions()
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.ic_user_localization_on_map))
										.position(
												new LatLng(
														currentLocation
																.getLatitude(),
														currentLocation
																.getLongitude()))
										.draggable(false));
						mMap.animateCamera(CameraUpdateFactory
								.newLatLng(new LatLng(currentLocation
										.getLatitude(), currentLocation
										.getLongitude())));
					}
				}
			}
		});

		manyHotspotsAlert = (TextView) inflatedView
				.findViewById(R.id.manyHotspotsAlert);
		manyHotspotsAlert.setVisibility(View.GONE);

		LinearLayout advertLayout = (LinearLayout) inflatedView
				.findViewById(R.id.advertLayout);

		// The advert view is created by calling its onCreateView directly and adding the returned
		// view, rather than through a fragment transaction.
		advertFragment = new AdvertFragment();
		advertLayout.addView(advertFragment
				.onCreateView((LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE), advertLayout, null));
		// Placement constant selects the map advert slot.
		advertFragment.showAdvertForPlacement(getActivity(), AdvertFragment.PLACEMENT_MAPS);

		// Add as a observer of this class
		daltatorDataBaseManager.addListener(this);

		return inflatedView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Add the map
		mapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.mapLayout, mapFragment);
		fragmentTransaction.commit();
		// commit is asynchronous, so getMap may still return null here. In that case setUpMap only
		// loads the pin icon, and setUpMapIfNeeded in onResume or onCameraChange completes the
		// setup later.
		mMap = mapFragment.getMap();
		// A new map holds none of the markers plotted on the one before.
		visibleMarkers.clear();
		visibleHotspots.clear();
		visibleMarkersAndHotspots.clear();

		// Marker user current position
		LocationManager lm = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// Asks for the best enabled provider with fine accuracy to seed the first location before
		// any update arrives.
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		String best = lm.getBestProvider(crit, true);
		// With location services off there is no enabled provider and no last location.
		currentLocation = best != null ? lm.getLastKnownLocation(best) : null;

		// Registers the listeners, starts the first plot, adds the user marker and positions the
		// camera, provided mMap is available.
		setUpMap();
	}

	/**
	 * Returns a String with all the extra information present in an Address.
	 * 
	 * @param address
	 * @return
	 */
	private String getCompleteAddress(Address address) {
		// Each address line is followed by a space, then postal code, locality and country when
		// they are non-null. The result always ends in a space. With no address lines the maximum
		// index is -1, so the loop is skipped.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			sb.append(address.getAddressLine(i)).append(" ");
		}
		String postalCode = address.getPostalCode();
		if (postalCode != null)
			sb.append(postalCode).append(" ");
		String locality = address.getLocality();
		if (locality != null)
			sb.append(locality).append(" ");
		String countryName = address.getCountryName();
		if (countryName != null)
			sb.append(countryName).append(" ");
		return sb.toString();
	}

	/**
	 * Make the view transparent in order to allow showing the status bar.
	 * 
	 * @param viewGroup
	 */
	private void setMapTransparent(ViewGroup viewGroup) {

		// Recurses depth-first; only leaf views that are SurfaceViews are changed.
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				this.setMapTransparent((ViewGroup) view);
			} else if (view instanceof SurfaceView) {
				// Only made the map view component transparent.
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Method to set up the map.
	 */
	private void setUpMapIfNeeded() {
		// Acts only while the map has not been obtained yet. The my-location button is disabled
		// only on this path.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = mapFragment.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				mMap.getUiSettings().setMyLocationButtonEnabled(false);

				setUpMap();
			}
		}
	}

	/**
	 * This is where we can add markers or lines, add listeners or move the
	 * camera.
	 */
	@SuppressLint("NewApi")
	private void setUpMap() {

		// Resets to non-clustered mode, so the next plot treats the map as showing plain hotspot
		// markers.
		clusteringActive = false;

		// The user pin is created once and shared across instances.
		if (myPinImage == null) {
			myPinImage = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_user_localization_on_map);
		}

		if (mMap != null) {

			// Marker clicks and camera changes are routed to this fragment, and both drive
			// replotting and dialogs.
			mMap.setOnMarkerClickListener(this);
			GoogleMapOptions options = new GoogleMapOptions();
			options.mapType(GoogleMap.MAP_TYPE_NORMAL)
					.compassEnabled(false).rotateGesturesEnabled(true)
					.tiltGesturesEnabled(true);
			mMap.setOnCameraChangeListener(this);

			// Starts a plot at the camera's current position, before initCameraLocation moves the
			// camera.
			prepareAndSetHotspots();

			LatLng visibleRegionCenter = mMap.getCameraPosition().target;
			LatLng bounds = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
			DaltatorUtils.distance(visibleRegionCenter.latitude,
					visibleRegionCenter.longitude, bounds.latitude,
					bounds.longitude);

			// Adding user current position marker
			if (currentLocation != null) {
				// Keeps a single user marker on the map.
				if (currentLocationMarker != null) {
					currentLocationMarker.remove();
				}
				currentLocationMarker = mMap
						.addMarker(new MarkerOptions()
								.icon(myPinImage)
								.position(
										new LatLng(currentLocation.getLatitude(),
												currentLocation.getLongitude()))
								.draggable(false));
			}

			// Initial centering
			initCameraLocation();

		}
	}

	/**
	 * Sets the initial camera location depending on user's current location.
	 * This is used at the begining and when returning to this fragment
	 */
	private void initCameraLocation() {
		// First run with a known location: centre on it at zoom 10 and record that as the last
		// position. First run without a location leaves the camera where the map put it. Otherwise
		// the static position from a previous instance is restored.
		if (lastLatLong == null) {
			if (currentLocation != null) {
				lastLatLong = new LatLng(currentLocation.getLatitude(),
						currentLocation.getLongitude());
				lastZoom = 10;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLong,
						lastZoom));
			}
		} else {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLong,
					lastZoom));
		}
	}

	/**
	 * Method to start the clustering mode.
	 * */
	@SuppressLint("NewApi")
	public void prepareAndSetHotspotsClustering() {

		// Reached from notifyMarkersLimitExceeded when a plot would exceed maxHotspots.
		prgBarLoadingMap.startAnimation(progressAnimation);
		manyHotspotsAlert.setVisibility(View.VISIBLE);

		// Both erases must run before clusteringActive is set below, because eraseAllDaltatorPoints
		// returns early once it is true.
		eraseAllDaltatorPoints();
		eraseAllGowexoffPoints();

		// Only default hotspots are shown while clustering, each with the clustered pin.
		if (daltatorDataBaseManager.getNumDefaultHotspots() > 0) {
			// clusteringActive is still false at this point, so the erase inside
			// addClusteredDALTATORMarkers only removes clustered markers left over when clustering
			// was already active.
			addClusteredDALTATORMarkers(daltatorDataBaseManager
					.getAllDefaultHotspots());
		}

		// Clustering mode activated
		clusteringActive = true;
		prgBarLoadingMap.clearAnimation();
		prgBarLoadingMap.setVisibility(View.INVISIBLE);

	}

	/**
	 * Method to prepare a subset of points of DALTATOR/ROAMING hotspots near the
	 * user or the centered point.
	 * */
	public void prepareAndSetHotspots() {

		// Cancel any previous running task
		if (manager != null) {
			// Cancelling with interruption; the listener's notifyTaskCancelled does nothing, so
			// the spinner is reset here instead.
			manager.cancel(true);
			prgBarLoadingMap.clearAnimation();
			prgBarLoadingMap.setVisibility(View.INVISIBLE);
		}

		// With an empty database nothing is plotted, and markers already on the map stay.
		if (daltatorDataBaseManager.getNumHotspots() > 0) {

			// Callbacks from the plot task; they touch views and markers directly.
			MapHotspotsManagerListener managerListener = new MapHotspotsManagerListener() {

				@Override
				public void notifyMarkersLimitExceeded() {
					// More hotspots than maxHotspots switches the map to clustered default hotspots.
					prepareAndSetHotspotsClustering();
				}

				@Override
				public void notifyMarkersAdded(
						HashMap<String, Marker> visibleMarkers,
						ArrayList<Hotspot> visibleHotspots,
						HashMap<Marker, Hotspot> visibleMarkersAndHotspots) {

					// Runs before the flag is cleared, so clustered markers from an earlier limit
					// switch are removed.
					eraseAllDaltatorClusteredPoints();
					clusteringActive = false;
					manyHotspotsAlert.setVisibility(View.GONE);
					prgBarLoadingMap.clearAnimation();
					prgBarLoadingMap.setVisibility(View.INVISIBLE);

					// The fragment adopts the collections the task reports, which replace its own
					// references.
					CustomMapFragment.this.visibleMarkers = visibleMarkers;
					CustomMapFragment.this.visibleHotspots = visibleHotspots;
					CustomMapFragment.this.visibleMarkersAndHotspots = visibleMarkersAndHotspots;

					// Off markers are added only after the DALTATOR/ROAMING plot finishes, and only
					// when the off filter was on at the last filter read.
					if (lastFilterOffValue) {
						addDALTATOROffMarkers();
					}
				}

				@Override
				public void notifyTaskCancelled() {
					// Unused
				}
			};

			// Hands the task the fragment's current marker collections along with the map and this
			// listener.
			manager = new MapHotspotsManager(visibleMarkers, visibleHotspots,
					visibleMarkersAndHotspots, mMap, managerListener);
			// Passes the resource limit; exceeding it leads to notifyMarkersLimitExceeded.
			manager.setMaxHotspots(maxHotspots);
			manager.addHotspots(daltatorDataBaseManager.getAllHotspots());
			// Roaming hotspots are included only when the snapshot of the roaming filter is on.
			if (lastFilterRoamingValue) {
				manager.addHotspots(daltatorDataBaseManager.getAllRoamingHotspots());
			}

			prgBarLoadingMap.startAnimation(progressAnimation);
			prgBarLoadingMap.setVisibility(View.VISIBLE);

			// Start plotting asynchronously
			manager.startTask();

		}
	}

	public void notifyFiltersChanged() {
		// Exactly one of the two hotspot erases below acts, depending on clusteringActive, because
		// the flag does not change between them.
		lastFilterRoamingValue = DaltatorPreferencesManager
				.getBooleanValue("filter_ROAMING_enabled");
		lastFilterOffValue = DaltatorPreferencesManager
				.getBooleanValue("filter_OFF_enabled");
		eraseAllGowexoffPoints();
		eraseAllDaltatorClusteredPoints();
		eraseAllDaltatorPoints();
		// Replots from an empty map with the new filter snapshot.
		prepareAndSetHotspots();
	}

	/**
	 * Method to prepare a subset of GOWEXOFF markers near the user or centered
	 * point in the map.
	 * */
	private void addDALTATOROffMarkers() {
		// Procedemos a pedir los DALTATOR/OFF segun el emplazamiento si el nivel
		// de zoom es suficiente
		prgBarLoadingMap.startAnimation(progressAnimation);
		prgBarLoadingMap.setVisibility(View.VISIBLE);
		// Off hotspots are requested only when the zoom is strictly above the MAX_ZOOM_GOWEXOFF
		// resource. At lower zoom the spinner is stopped and the stored off list is dropped.
		if (mMap.getCameraPosition().zoom > context.getResources().getInteger(
				R.integer.MAX_ZOOM_GOWEXOFF)) {
			LatLng visibleRegionCenter = mMap.getCameraPosition().target;
			LatLng bounds = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
			DaltatorUtils.distance(visibleRegionCenter.latitude,
					visibleRegionCenter.longitude, bounds.latitude,
					bounds.longitude);
			prgBarLoadingMap.startAnimation(progressAnimation);
			prgBarLoadingMap.setVisibility(View.VISIBLE);
			// Existing off markers are removed before the new request is sent.
			eraseAllGowexoffPoints();
			try {
				// The request is centred on the camera target; encoding or resource errors are
				// only printed.
				requestOffHotspots(mMap.getCameraPosition().target);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			prgBarLoadingMap.clearAnimation();
			prgBarLoadingMap.setVisibility(View.INVISIBLE);
			offHotspotsToShow = null;
		}

	}

	public void requestOffHotspots(LatLng mapCenter)
			throws Resources.NotFoundException, UnsupportedEncodingException {
		System.currentTimeMillis();

		final double latitude = mapCenter.latitude;
		final double longitude = mapCenter.longitude;
		// The distance from the centre to the north-east corner is sent as the search radius, so
		// the query covers the whole visible rectangle.
		LatLng bounds = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
		double distance = DaltatorUtils.distance(latitude, longitude,
				bounds.latitude, bounds.longitude);

		// The URL is built from the base resource, the formatted latitude, longitude, radius and
		// maximum result count, followed by the URL-encoded extra resource string.
		String offUrl = context.getString(R.string.hotspotsDaltatorOffUrl)
				+ String.format(context
						.getString(R.string.hotspotsDaltatorOffParams),
						String.valueOf(latitude), String.valueOf(longitude),
						String.valueOf(distance), String.valueOf(context
								.getResources().getInteger(
										R.integer.MAX_GOWEXOFF_HOTSPOTS)))
				+ URLEncoder
						.encode(String.format(context
								.getString(R.string.hotspotsDaltatorOffExtra)),
								"utf-8");

		// Asynchronous; the handler runs later, when the answer arrives.
		Network.sendRequestGet(offUrl, context,
				new GsonResponseHandler(RoamingHotspotsFullResponse.class) {

					@Override
					public void onSuccess(Object objResponse) {
						RoamingHotspotsFullResponse response = (RoamingHotspotsFullResponse) objResponse;
						ArrayList<HotspotsOriginalModel> roamingList = response
								.getResponse().getDocs();
						// One Hotspot per returned document, in the same order.
						offHotspotsToShow = getHotspotsFromIncomingList(roamingList);
						for (Hotspot hp : offHotspotsToShow) {
							// Type 2 falls to the default case of the dialog's switch, which gives
							// the off pin and off text.
							hp.setType(2);
						}
						// Plots the answer once it has arrived.
						if (mMap != null && offMarkers != null) {
							addDALTATOROffMarkerList(offHotspotsToShow);
						}
					}

					@Override
					public void onFailure(int statusCode, int serverErrorCode) {
					}
				});
		// The spinner is hidden as soon as the request is sent; the response handler does not
		// touch it.
		prgBarLoadingMap.clearAnimation();
		prgBarLoadingMap.setVisibility(View.INVISIBLE);

	}

	/**
	 * Erase all off markers in the map.
	 */
	private void eraseAllGowexoffPoints() {

		if (offMarkers == null || offMarkers.isEmpty())
			return;

		for (Map.Entry<Marker, Hotspot> entry : offMarkers.entrySet()) {
			// Each marker is removed from the map before the collection is cleared, so no marker
			// is left behind without an entry.
			entry.getKey().remove();
		}
		offMarkers.clear();

	}

	/**
	 * Erase all clustered markers in the map.
	 */
	private void eraseAllDaltatorClusteredPoints() {
		// Clustered markers are only erased while clusteringActive is true, and
		// eraseAllDaltatorPoints only runs while it is false. Callers must flip the flag after the
		// matching erase, never before.
		if (!clusteringActive || clusteredHotspotsMarkers == null
				|| clusteredHotspotsMarkers.isEmpty()) {
			return;
		}
		// Removes each marker from the map. These markers also sit in visibleMarkers under their
		// id-and-type keys, and those entries are not touched here.
		for (Map.Entry<Marker, Hotspot> entry : clusteredHotspotsMarkers
				.entrySet()) {
			entry.getKey().remove();
		}
		clusteredHotspotsMarkers.clear();

	}

	/**
	 * Erase all DALTATOR/ROAMING hotspot markers in the map.
	 */
	private void eraseAllDaltatorPoints() {

		// A no-op while clustering, when the map shows clustered markers instead.
		if (clusteringActive || visibleMarkers == null
				|| visibleMarkers.isEmpty())
			return;

		// Markers are removed through visibleMarkers. The three collections are then cleared
		// together so they stay consistent.
		for (Map.Entry<String, Marker> entry : visibleMarkers.entrySet()) {
			entry.getValue().remove();
		}
		visibleMarkers.clear();
		visibleHotspots.clear();
		visibleMarkersAndHotspots.clear();

	}

	/**
	 * This method builds the marker for each item passed as a parameter.
	 * 
	 * @param item
	 * @return The marker to be shown.
	 */
	private MarkerOptions getMarkerForItem(Hotspot item,
			BitmapDescriptor markerIcon) {
		// No snippet is set here. Markers built only by this method (the clustered ones) therefore
		// have a null snippet, which onMarkerClick treats as a default network.
		return new MarkerOptions().position(item.getLatLng())
				.title(item.getSsid()).icon(markerIcon);
	}

	/**
	 * This method add hotspot markers to the map.
	 * */
	public void addClusteredDALTATORMarkers(List<Hotspot> hotspotsToAdd) {
		// Does nothing until the map exists.
		if (getGoogleMap() != null) {
			BitmapDescriptor markBitmap = getDaltatorDefaultPinDescriptor();

			// Only acts when clustering was already on, clearing clustered markers from an earlier
			// switch.
			eraseAllDaltatorClusteredPoints();

			for (Hotspot hotspot : hotspotsToAdd) {
				Marker marker = mMap.addMarker(getMarkerForItem(hotspot,
						markBitmap));
				// Each clustered marker is recorded both by id-and-type and in the clustered
				// marker map.
				visibleMarkers.put(hotspot.getIdAndType(), marker);
				clusteredHotspotsMarkers.put(marker, hotspot);
			}
		}
	}

	/**
	 * This method add hotspot markers to the map.
	 * */
	private void addDALTATOROffMarkerList(List<Hotspot> hotspotsToAdd) {
		// A null list, for example after a failed conversion, adds nothing.
		if (getGoogleMap() != null && hotspotsToAdd != null) {
			BitmapDescriptor markBitmap = getDaltatorOffPinDescriptor();
			for (Hotspot hotspot : hotspotsToAdd) {
				Marker marker = mMap.addMarker(getMarkerForItem(hotspot,
						markBitmap));
				// The id-and-type snippet is what onMarkerClick uses to route this marker to
				// offMarkers.
				marker.setSnippet(hotspot.getIdAndType());
				// HOTSPOT ASOCIATION
				offMarkers.put(marker, hotspot);

			}
		}
	}

	/**
	 * Created once and cached in the static field for every later call and instance.
	 */
	public final static BitmapDescriptor getDaltatorDefaultPinDescriptor() {
		if (daltator_default_pin == null) {
			daltator_default_pin = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_clustered);
		}
		return daltator_default_pin;
	}

	public final static BitmapDescriptor getDaltatorOffPinDescriptor() {
		if (daltatorOff_pin == null) {
			daltatorOff_pin = BitmapDescriptorFactory
					.fromResource(R.drawable.map_pin_daltator_off_s);
		}
		return daltatorOff_pin;
	}

	/**
	 * This method is used to obtain the current hotspots being shown in the
	 * map.
	 * 
	 * @return
	 */
	public List<Hotspot> getShownHotspots() {
		// Builds a new list each call: plotted hotspots first, then off hotspots. Off hotspots are
		// added only if the stored off filter is on now, not the snapshot.
		List<Hotspot> listToShow = new ArrayList<Hotspot>();
		if (visibleHotspots != null) {
			listToShow.addAll(visibleHotspots);
		}
		if (DaltatorPreferencesManager
				.getBooleanValue("filter_OFF_enabled")) {
			if (offHotspotsToShow != null) {
				listToShow.addAll(offHotspotsToShow);
			}
		}

		return listToShow;
	}

	/**
	 * Removes the map fragment with id R.id.map when the view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops database notifications before the view goes away.
		daltatorDataBaseManager.removeListener(this);
		try {
			// Looks up a fragment with id map in the parent fragment manager and removes it if
			// present. Any exception here is ignored.
			Fragment fragment = (getFragmentManager()
					.findFragmentById(R.id.map));
			if (fragment != null) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager()
						.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		} catch (Exception e) {
		}
		System.gc();

	}

	/**
	 * Returns the current camera position, or null when there is no map.
	 * 
	 * @return
	 */
	public CameraPosition getCameraPosition() {
		return (mMap != null) ? mMap.getCameraPosition() : null;
	}

	public void saveLastMapLocation() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The camera is only stored once the map exists.
		super.onSaveInstanceState(savedInstanceState);
		// The camera is stored only once the map exists.
		if (mMap != null) {
			CameraPosition camPos = mMap.getCameraPosition();
			savedInstanceState.putDouble(BUNDLE_LAT, camPos.target.latitude);
			savedInstanceState.putDouble(BUNDLE_LON, camPos.target.longitude);
			savedInstanceState.putFloat(BUNDLE_ZOOM, camPos.zoom);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Completes map setup if onViewCreated could not get the map yet.
		setUpMapIfNeeded();
		boolean currentFilterRoamingValue = DaltatorPreferencesManager
				.getBooleanValue("filter_ROAMING_enabled");
		boolean currentFilterOffValue = DaltatorPreferencesManager
				.getBooleanValue("filter_OFF_enabled");

		// If something changed while activity was paused
		if (currentFilterOffValue != lastFilterOffValue
				|| currentFilterRoamingValue != lastFilterRoamingValue) {
			notifyFiltersChanged();
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix is kept for the route link and distance, even when there is no map yet.
		currentLocation = location;
		if (mMap != null) {
			// Keeps a single user marker on the map.
			if (currentLocationMarker != null) {
				currentLocationMarker.remove();
			}
			currentLocationMarker = mMap
					.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_user_localization_on_map))
							.position(
									new LatLng(currentLocation.getLatitude(),
											currentLocation.getLongitude()))
							.draggable(false));
		}
		// Only before any camera position has been stored, so the first fix centres the map and
		// later fixes do not move it.
		if (lastLatLong == null) {
			animateCameraToLocation(location);
		}
	}

	private void animateCameraToLocation(Location location) {
		try {
			// The camera animates to zoom 15 on the fix. If mMap is null the exception is caught
			// and logged before removeUpdates runs, so updates stay registered.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()),
					15);
			mMap.animateCamera(cameraUpdate);
			// Only this first centring needs updates; onDestroy removes them again in any case.
			locationManager.removeUpdates(this);
		} catch (Exception e) {
			Ln.e(e, "Error animating the camera to the location.");
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters in case the first-fix path never ran.
		locationManager.removeUpdates(this);
		if (advertFragment != null) {
			advertFragment = null;
		}
	}

	/**
	 * Converts the incoming list of hotspot models into hotspots.
	 * 
	 * @param roamingHotspots
	 *            - The incoming hotspot models.
	 */
	private ArrayList<Hotspot> getHotspotsFromIncomingList(
			ArrayList<HotspotsOriginalModel> roamingHotspots) {
		ArrayList<Hotspot> toReturn = new ArrayList<Hotspot>();
		// One Hotspot per model, in the same order; an empty list gives an empty result.
		for (int i = 0; i < roamingHotspots.size(); i++) {
			Hotspot hp = convertOriginalHotspotModelToHotspot(roamingHotspots
					.get(i));
			toReturn.add(hp);
		}
		return toReturn;
	}

	private Hotspot convertOriginalHotspotModelToHotspot(
			HotspotsOriginalModel roamingPoint) {
		// Every converted hotspot is marked active. Its type is left for the caller to set.
		Hotspot hp = new Hotspot(roamingPoint.getLatitude(),
				roamingPoint.getLongitude());
		hp.setActive(true);
		hp.setAddress(roamingPoint.getAddress());
		// Stored as longitude then latitude. For example, latitude 40.5 and longitude -3.7 give
		// "-3.7,40.5".
		hp.setCoordenadas(roamingPoint.getLongitude() + ","
				+ roamingPoint.getLatitude());
		hp.setHostname(roamingPoint.getHostname());
		hp.setId(roamingPoint.getId());
		hp.setLatitude(roamingPoint.getLatitude());
		hp.setLongitude(roamingPoint.getLongitude());
		hp.setSsid(roamingPoint.getSsid());
		return hp;
	}

	// Listener for map behavior
	@Override
	public void onCameraChange(CameraPosition camPos) {

		// The visible area center
		lastLatLong = camPos.target;
		// Stored statically, so a new instance reopens at the same place and zoom through
		// initCameraLocation.
		lastZoom = camPos.zoom;

		// Each camera change cancels any task in progress and plots again for the new view.
		setUpMapIfNeeded();
		prepareAndSetHotspots();
	}

	/**
	 * Chooses the dialog from the marker's snippet. Markers without a snippet come from
	 * addClusteredDALTATORMarkers and open the default-network dialog. Snippets starting "0-" or "1-"
	 * are looked up in visibleMarkersAndHotspots, "2-" in offMarkers, and anything else falls back
	 * to the clustered map. Returning true consumes the click, so the map does not run its own
	 * centre-and-info-window behaviour.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {

		// The search-result marker only shows its title; no dialog is built.
		if (marker.equals(addressFoundMarker)) {
			addressFoundMarker.showInfoWindow();
		} else {
			final Hotspot dialogHotspot;
			boolean defaultNetwork = false;
			// Null snippet means a marker built by addClusteredDALTATORMarkers.
			if (marker.getSnippet() == null) {
				dialogHotspot = clusteredHotspotsMarkers.get(marker);
				defaultNetwork = true;
			} else if (marker.getSnippet().startsWith("0-")
					|| marker.getSnippet().startsWith("1-")) {
				dialogHotspot = visibleMarkersAndHotspots.get(marker);
			} else if (marker.getSnippet().startsWith("2-")) {
				dialogHotspot = offMarkers.get(marker);
			} else {
				defaultNetwork = true;
				dialogHotspot = clusteredHotspotsMarkers.get(marker);
			}

			// A new dialog is built for each tap.
			final AlertDialogFragment hotspotDialogFragment = new AlertDialogFragment(
					context);

			// An unknown marker consumes the click and shows nothing.
			if (dialogHotspot == null) {
				hotspotDialogFragment
						.setPositiveButton(android.R.string.ok, null);
				return true;
			}

			// Hotspot markers get the full dialog with share, route, SSID, address, distance and
			// type. Default-network markers get a short fixed dialog.
			if (!defaultNetwork) {

				View.OnClickListener hotspotDialogFragmentListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final int id = v.getId();
						// Opens a directions link from the current location to the hotspot. It
						// does nothing when no location is known.
						if (id == R.id.hotspotDialogRoute) {
							if (currentLocation != null) {
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW, Uri
												.parse("http://maps.google.com/maps?saddr="
														+ currentLocation
																.getLatitude()
														+ ","
														+ currentLocation
																.getLongitude()
														+ "&daddr="
														+ dialogHotspot
																.getLatitude()
														+ ","
														+ dialogHotspot
																.getLongitude()));
								startActivity(intent);
							}
						} else if (id == R.id.dialogTitleImageButton) {
							Intent i = new Intent(getActivity(),
									ShareDialogActivity.class);
							// A hotspot without an address is shared with a generic text instead.
							String address = dialogHotspot.getAddress();
							if (address == null) {
								address = getString(R.string.friendHotspot);
							}
							i.putExtra(
									android.content.Intent.EXTRA_TEXT,
									getActivity().getString(
											R.string.shareHotspotPre)
											+ " "
											+ address
											+ " "
											+ getActivity()
													.getString(
															R.string.shareHotspotPost));
							startActivity(i);
						}
					}
				};
				hotspotDialogFragment.setIcon(R.drawable.icon_wifi_blue);
				hotspotDialogFragment
						.setTitleImageButton(R.drawable.icon_share,
								hotspotDialogFragmentListener);

				View layout = View.inflate(context,
						R.layout.map_hotspot_dialog, null);
				hotspotDialogFragment.setContentView(layout);
				String address = dialogHotspot.getAddress();
				if (address != null && !address.equals("")) {
					TextView addressTextView = (TextView) layout
							.findViewById(R.id.hotspotDialogDescription);
					addressTextView.setText("(" + address + ")");
				}

				String ssid = dialogHotspot.getSsid();
				if (ssid != null && !ssid.equals("")) {
					TextView ssidTextView = (TextView) layout
							.findViewById(R.id.hotspotSSID);
					ssidTextView.setText("\"" + ssid + "\"");
				}

				int hotspotType = dialogHotspot.getType();
				TextView typeTextView = (TextView) layout
						.findViewById(R.id.hotspotDialogType);
				TextView distanceTextView = (TextView) layout
						.findViewById(R.id.hotspotDialogDistance);
				if (currentLocation != null) {
					// At 1 km or more the distance shows as "%.2f km", for example 2.5 gives "2.50
					// km". Below 1 km it is converted to whole metres by truncation, for example
					// 0.4567 gives "456 m".
					double distanceToHotspot = DaltatorUtils.distance(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(),
							dialogHotspot.getLatitude(),
							dialogHotspot.getLongitude());
					// The km and metre branches assume the helper returns kilometres.
					if (distanceToHotspot >= 1) {
						distanceTextView.setText(String.format("%.2f",
								distanceToHotspot) + " km");
					} else {
						distanceTextView
								.setText(((int) (distanceToHotspot * 1000))
										+ " m");
					}
					distanceTextView.setVisibility(View.VISIBLE);
				} else {
					distanceTextView.setVisibility(View.GONE);
				}
				layout.findViewById(R.id.hotspotDialogRoute).setOnClickListener(
						hotspotDialogFragmentListener);
				hotspotDialogFragment.setTitle(R.string.hotspot);

				// Types 0 and 1 share the DALTATOR text and style and differ only in pin. Type 3
				// sets only the clustered pin and leaves the type text unchanged. Any other type,
				// including the 2 given to off hotspots, shows the off pin and text.
				switch (hotspotType) {
				case 0:
					((ImageView) layout.findViewById(R.id.hotspotDialogLogo))
							.setImageResource(R.drawable.map_pin);
					typeTextView.setTextAppearance(context,
							R.style.hotspotDialogType_daltator);
					typeTextView.setText(getResources().getString(
							R.string.hotspotTypeMessage_daltator));
					break;
				case 1:
					((ImageView) layout.findViewById(R.id.hotspotDialogLogo))
							.setImageResource(R.drawable.map_pin_daltator_roaming);
					typeTextView.setTextAppearance(context,
							R.style.hotspotDialogType_daltator);
					typeTextView.setText(getResources().getString(
							R.string.hotspotTypeMessage_daltator));
					break;
				case 3:
					((ImageView) layout.findViewById(R.id.hotspotDialogLogo))
							.setImageResource(R.drawable.map_pin_clustered);
					break;
				default:
					((ImageView) layout.findViewById(R.id.hotspotDialogLogo))
							.setImageResource(R.drawable.map_pin_daltator_off_s);
					typeTextView.setTextAppearance(context,
							R.style.hotspotDialogType_off);
					typeTextView.setText(getResources().getString(
							R.string.hotspotTypeMessage_off));
					break;
				}
			} else {

				View layout = View.inflate(context,
						R.layout.map_default_network_dialog, null);
				hotspotDialogFragment.setContentView(layout);
				hotspotDialogFragment
						.setIcon(R.drawable.map_pin_clustered);
				hotspotDialogFragment.setTitle(R.string.defaul_network);
			}
			hotspotDialogFragment.show(getActivity());
			hotspotDialogFragment
					.setPositiveButton(android.R.string.ok, null);
		}

		// Always consumed, so the map never runs its default marker behaviour.
		return true;
	}

	public GoogleMap getGoogleMap() {
		return mMap;
	}

	// DALTATOR Data base Listener implementation
	@Override
	public void notifyDefaultHotspotsChanged() {
		Ln.d("daltatorDataBaseManager.getNumDefaultHotspots(): "
				+ daltatorDataBaseManager.getNumHotspots());

		// Replots only when default hotspots exist; otherwise the current markers stay as they
		// are.
		if (daltatorDataBaseManager.getNumDefaultHotspots() > 0) {
			prepareAndSetHotspots();
		}
	}
}

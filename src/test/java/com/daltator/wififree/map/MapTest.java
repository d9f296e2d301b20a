/*
 * Drives the app end to end under Robolectric: the splash screen imports the shipped hotspot
 * assets into the database, HomeActivity opens on the map fragment, and each test pans the camera
 * or clicks markers, buttons, menu items and settings rows, then reads the map's markers by their
 * pin resource. Setup starts the servers the app talks to, places a GPS fix at SOL and resets the
 * preferences store, so each test begins as a returning user. Background work is awaited by
 * pumping the main looper in idle and waitUntil, which poll every 50 ms. The two shadow classes
 * make a name search answer and make a null location provider fail.
 */
package com.daltator.wififree.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.R;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.home.CustomMapFragment;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.HotspotsListFragment;
import com.daltator.wififree.home.Splash2Activity;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.popups.FiltersActivity;
import com.daltator.wififree.popups.ShareDialogActivity;
import com.daltator.wififree.request.Network;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/** The map jobs, each from the splash's import to HomeActivity's map as the user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { MapTest.HostGeocoder.class, MapTest.HostLocationManager.class })
public class MapTest {

	// SOL is the user's fix from setup and the usual camera target; CIBELES is the only place the
	// geocoder shadow finds.
	static final LatLng SOL = new LatLng(40.4169, -3.70345);
	static final LatLng CIBELES = new LatLng(40.4193, -3.6930);

	// Set by device; home, its controller, the map fragment and the map are set by openHome and
	// read again by mapOnScreen once content_frame holds a new fragment.
	Context app;
	ActivityController<HomeActivity> homeController;
	HomeActivity home;
	CustomMapFragment mapFragment;
	GoogleMap map;

	/** The host's geocoding service (Robolectric's own shadow leaves the blocking name search out). */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Makes Geocoder.isPresent() true under this shadow.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Answers through the listener form of the call: only the exact name Cibeles yields one
		 * address at CIBELES, and any other name yields an empty list; the bounds are ignored.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
				Geocoder.GeocodeListener listener) {
			List<Address> found = new ArrayList<Address>();
			if (name.equals("Cibeles")) {
				Address address = new Address(Locale.US);
				address.setAddressLine(0, "Plaza de Cibeles");
				address.setLocality("Madrid");
				address.setLatitude(CIBELES.latitude);
				address.setLongitude(CIBELES.longitude);
				found.add(address);
			}
			// The listener is called before getFromLocationName returns.
			listener.onGeocode(found);
		}
	}

	/** The host's location service, which (unlike Robolectric's shadow) rejects a null provider. */
	@Implements(LocationManager.class)
	public static class HostLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected Location getLastKnownLocation(String provider) {
			// A null provider throws here, so a test fails if the map asks for the last location
			// without choosing a provider.
			if (provider == null) throw new IllegalArgumentException("invalid null provider");
			return super.getLastKnownLocation(provider);
		}
	}

	@Before
	public void device() throws Exception {
		// Starts the servers before any app code makes requests.
		StandInServers.start();
		AppStart.device();
		app = RuntimeEnvironment.getApplication();
		// A GPS fix at SOL, stamped with the current time.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(SOL.latitude);
		here.setLongitude(SOL.longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// as in a new process, the manager's static store is this application's, and a returning user's
		for (String store : new String[] { "preferencesManager", "preferencesEditor" }) {
			// The manager keeps its preferences and editor in static fields that outlive a test;
			// clearing them makes initialize bind to this test's application.
			Field field = DaltatorPreferencesManager.class.getDeclaredField(store);
			field.setAccessible(true);
			field.set(null, null);
		}
		DaltatorPreferencesManager.initialize(app);
		DaltatorPreferencesManager.setBooleanValue("welcomeDone", true);
		// Clears earlier toasts, so waitForToast and getTextOfLatestToast see only this test's.
		ShadowToast.reset();
	}

	/** Where the import stamps its time (PreferenceManager's store). */
	long lastUpdate() {
		// 0 when nothing has been imported, so any import makes the value positive.
		return PreferenceManager.getDefaultSharedPreferences(app).getLong("hotspotsLastUpdate", 0);
	}

	@Test
	public void splashImportsShippedHotspotsAndOpensHome() throws Exception {
		// The splash runs its import by itself; the loop below polls until it starts the next
		// activity.
		final Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// on to the home screen (through the interstitial advert, which always leads on to it)
		assertTrue(next[0].getComponent().getClassName().matches(".*(HomeActivity|InterstitialWebView)"));
		DALTATORDataBaseManager db = DALTATORDataBaseManager.getInstance();
		// asset returns the docs array, so its length is the number of shipped hotspots, and every
		// one must be stored.
		assertEquals(asset("hotspots.json").length(), db.getNumHotspots());
		assertEquals(asset("default_hotspots.dat").length(), db.getNumDefaultHotspots());
		assertEquals("Puerta del Sol 1, 28013 Madrid", find(db.getAllHotspots(), "0-1001").getAddress());
		assertEquals(3, db.getAllDefaultHotspots().get(0).getType());
		assertTrue(lastUpdate() > 0);
	}

	@Test
	public void settingsRefreshDownloadsThenReportsAFailedDownload() throws Exception {
		openHome();
		home.openSettings();
		idle(300);
		long before = lastUpdate();
		ListView rows = (ListView) home.findViewById(android.R.id.list);
		rows.performItemClick(null, 0, 0); // logged out, the first row is "refresh hotspots"
		// The toast marks the end of the download, after which the progress dialog titled
		// hotspotsUpdate must be closed.
		waitForToast(R.string.hotspotsUpdateDone);
		assertDialogClosed(R.string.hotspotsUpdate);
		assertTrue(lastUpdate() > before);

		// The app's shared client; the interceptor rewrites every response to 503, so the next
		// refresh fails.
		DefaultHttpClient client = (DefaultHttpClient) Network.getClient().getHttpClient();
		HttpResponseInterceptor down = new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) {
				response.setStatusCode(503); // the server is down
			}
		};
		client.addResponseInterceptor(down);
		try {
			// Forgets the first dialog, so assertDialogClosed reads the one opened by this second
			// refresh.
			ShadowDialog.reset();
			rows.performItemClick(null, 0, 0);
			waitForToast(R.string.unknownNetworkError);
			assertDialogClosed(R.string.hotspotsUpdate);
		} finally {
			// Removed in finally, so the shared client works again for later tests.
			client.removeResponseInterceptorByClass(down.getClass());
		}
	}

	@Test
	public void afterARefreshBackAndTheMapButtonShowTheNewMapsPinsOnly() throws Exception {
		openHome();
		// The pins around SOL at zoom 16 are kept to compare with those after the refresh.
		moveCamera(SOL, 16);
		Set<String> near = markers(R.drawable.map_pin);
		refreshFromSettings();
		// Back leaves settings for a new map fragment, which mapOnScreen reads again.
		home.onBackPressed();
		idle(300);
		mapOnScreen();
		assertEquals(near, markers(R.drawable.map_pin));

		moveCamera(SOL, 10); // the whole city
		refreshFromSettings();
		// This time the map button returns, and at zoom 10 every default hotspot shows as a
		// clustered pin.
		home.channels_map_pressed(null);
		idle(300);
		mapOnScreen();
		assertEquals(asset("default_hotspots.dat").length(), markerList(R.drawable.map_pin_clustered).size());
		// Zooming back in drops the clustered pins and shows the same pins as before, so the
		// refresh left no old markers behind.
		moveCamera(SOL, 16);
		assertTrue(markers(R.drawable.map_pin_clustered).isEmpty());
		assertEquals(near, markers(R.drawable.map_pin));
	}

	@Test
	public void aLaunchImportsTheShippedHotspotsOnlyWhenTheLastUpdateIsOverThreeDaysOld() throws Exception {
		openHome();
		// openHome has just imported, so this stamp is fresh.
		long imported = lastUpdate();
		Robolectric.buildActivity(Splash2Activity.class).setup();
		// A launch within three days must not import, so after a second the stamp is unchanged.
		idle(1000);
		assertEquals(imported, lastUpdate());

		// Backdating by four days, 4 × 24 × 3600 × 1000 = 345,600,000 ms, makes the next launch
		// import again and stamp a time no earlier than before; the 1000L keeps the product in
		// long.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("hotspotsLastUpdate", imported - 4 * 24 * 3600 * 1000L).commit();
		Robolectric.buildActivity(Splash2Activity.class).setup();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastUpdate() >= imported;
			}
		});
	}

	@Test
	public void importedRoamingHotspotsInViewGetRoamingPins() throws Exception {
		// Empties the roaming table before the launch, so 1-4001 below has to come back through
		// openHome's import.
		DALTATORDataBaseManager.initialize(app);
		DALTATORDataBaseManager.getInstance().setRoamingHotspots(new ArrayList<Hotspot>());
		// Turns the roaming filter on before the map opens.
		DaltatorPreferencesManager.setBooleanValue("filter_ROAMING_enabled", true);
		openHome();
		moveCamera(new LatLng(40.42541, -3.68355), 16);
		assertTrue(markers(R.drawable.map_pin_daltator_roaming).contains("1-4001"));
	}

	@Test
	public void mapPlotsHotspotsInViewAndClustersOverTheLimit() throws Exception {
		openHome();
		// The banner that shows when the view holds too many hotspots.
		View alert = mapFragment.getView().findViewById(R.id.manyHotspotsAlert);
		moveCamera(SOL, 10); // all of Madrid: more than MAX_HOTSPOTS_IN_MAP
		assertEquals(View.VISIBLE, alert.getVisibility());
		// At zoom 10 every default hotspot becomes a clustered pin keyed by position, and no
		// ordinary pin is drawn.
		assertEquals(idsOf(asset("default_hotspots.dat"), 3, null), markers(R.drawable.map_pin_clustered));
		assertTrue(markers(R.drawable.map_pin).isEmpty());

		moveCamera(SOL, 16);
		assertEquals(View.GONE, alert.getVisibility());
		// The expected pins are the shipped type 0 hotspots inside the visible bounds, worked out
		// from the asset rather than from the database.
		Set<String> near = idsOf(asset("hotspots.json"), 0, map.getProjection().getVisibleRegion().latLngBounds);
		assertTrue(near.contains("0-1001") && near.size() < 10);
		assertEquals(near, markers(R.drawable.map_pin));
		assertTrue(markers(R.drawable.map_pin_clustered).isEmpty());

		moveCamera(new LatLng(40.4268, -3.6873), 16); // pan to Serrano
		Set<String> serrano = idsOf(asset("hotspots.json"), 0, map.getProjection().getVisibleRegion().latLngBounds);
		// Panning must remove the pin for 1001, not only add new pins.
		assertFalse(serrano.contains("0-1001"));
		assertEquals(serrano, markers(R.drawable.map_pin));
	}

	@Test
	public void filtersScreenTurnsOffHotspotsOnAndOff() throws Exception {
		openHome();
		moveCamera(SOL, 15);
		// Off hotspots stay hidden until the filter is turned on.
		assertTrue(markers(R.drawable.map_pin_daltator_off_s).isEmpty());
		setOffFilter(true);
		// The map loads off hotspots in the background, so the test polls rather than idling for a
		// fixed time.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !markers(R.drawable.map_pin_daltator_off_s).isEmpty();
			}
		});
		setOffFilter(false);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return markers(R.drawable.map_pin_daltator_off_s).isEmpty();
			}
		});
	}

	@Test
	public void zoomedInWithOffFilterTheMapAsksTheBackendForOffHotspotsAround() throws Exception {
		DaltatorPreferencesManager.setBooleanValue("filter_OFF_enabled", true);
		openHome();
		moveCamera(SOL, 10); // clustered: no off hotspots
		// At the zoom from MAX_ZOOM_GOWEXOFF no off pin shows yet, even with the filter on.
		moveCamera(SOL, app.getResources().getInteger(R.integer.MAX_ZOOM_GOWEXOFF));
		assertTrue(markers(R.drawable.map_pin_daltator_off_s).isEmpty());
		LatLng atocha = new LatLng(40.4075, -3.6920);
		// For each centre, the expected off pins are worked out by distance from the backend's
		// data file.
		for (LatLng centre : new LatLng[] { SOL, atocha }) {
			moveCamera(centre, 15);
			LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
			// The distance to the view's north-east corner is used as the search radius.
			float radius = metres(centre, view.northeast);
			final Set<String> near = new HashSet<String>();
			final Set<String> far = new HashSet<String>();
			// Fields are pipe-separated: 0 is the kind, 1 the id, and 6 and 7 the latitude and
			// longitude.
			for (String line : lines("stubs/data/hotspots.txt")) {
				String[] f = line.split("\\|");
				float d = metres(centre, new LatLng(Double.parseDouble(f[6]), Double.parseDouble(f[7])));
				// Off hotspots within 2% of the radius either way go into a throwaway set, so
				// rounding at the edge cannot fail the test; with a 1000 m radius, 970 m is near,
				// 985 m is ignored and 1030 m is far.
				if (f[0].equals("off")) (d < radius * 0.98 ? near : d > radius * 1.02 ? far : new HashSet<String>()).add("2-" + f[1]);
			}
			// Checks that the data still separates the two centres: 3002 is near Sol and far from
			// Atocha, and 3004 the reverse.
			assertTrue(near.contains(centre == SOL ? "2-3002" : "2-3004") && far.contains(centre == SOL ? "2-3004" : "2-3002"));
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					Set<String> shown = markers(R.drawable.map_pin_daltator_off_s);
					// Waits until every near off hotspot is shown and no far one is.
					return shown.containsAll(near) && Collections.disjoint(shown, far);
				}
			});
		}
		// The fragment's shown list holds the ordinary pins plus at least the two off hotspots.
		assertTrue(mapFragment.getShownHotspots().size() >= markers(R.drawable.map_pin).size() + 2);
	}

	@Test
	public void withLocationOffTheMapOpensAndLetsGoOfLocationAndDatabaseWhenClosed() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : location.getAllProviders()) {
			shadowOf(location).setProviderEnabled(provider, false); // location services off
		}
		openHome();
		assertTrue(mapFragment.isResumed());
		// Even with every provider off, the fragment registers for location updates.
		assertTrue(shadowOf(location).getLocationUpdateListeners().contains(mapFragment));
		// Closing home must unregister the fragment from location updates and from the manager's
		// private listener list, which is read by reflection.
		homeController.pause().stop().destroy();
		assertFalse(shadowOf(location).getLocationUpdateListeners().contains(mapFragment));
		Field listeners = DALTATORDataBaseManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(DALTATORDataBaseManager.getInstance())).contains(mapFragment));
	}

	static float metres(LatLng from, LatLng to) {
		float[] d = new float[1];
		// distanceBetween writes the distance in metres into the first element of the array.
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, d);
		return d[0];
	}

	@Test
	public void addressSearchAndCentreOnUser() throws Exception {
		openHome();
		moveCamera(SOL, 15);
		TextView search = (TextView) mapFragment.getView().findViewById(R.id.searchAddressEditText);
		search.setText("Cibeles");
		// The geocoder shadow answers Cibeles, so the camera centres there and a single address
		// marker opens its info window.
		mapFragment.getView().findViewById(R.id.searchAddressImageButton).performClick();
		idle(300);
		assertEquals(CIBELES, map.getCameraPosition().target);
		Marker found = only(markerList(R.drawable.icon_map_address_localization));
		assertTrue(found.getTitle().startsWith("Plaza de Cibeles"));
		assertTrue(found.isInfoWindowShown());

		// A name the shadow does not know gives an empty list and an error toast, which is read
		// without idling.
		search.setText("Nowhere at all");
		mapFragment.getView().findViewById(R.id.searchAddressImageButton).performClick();
		assertEquals(app.getString(R.string.error_message_unable_find_address), ShadowToast.getTextOfLatestToast());

		// The centre button moves the camera back to SOL, the fix from setup, and draws one user
		// marker there.
		mapFragment.getView().findViewById(R.id.centralizeMapToUserButton).performClick();
		idle(300);
		assertEquals(SOL, map.getCameraPosition().target);
		assertEquals(SOL, only(markerList(R.drawable.ic_user_localization_on_map)).getPosition());
	}

	@Test
	public void markerDialogsRouteShareAndDefaultNetwork() throws Exception {
		openHome();
		moveCamera(SOL, 15);
		// Marker snippets carry the type-id key, so 0-1002 finds that hotspot's pin.
		map.clickMarker(marker("0-1002"));
		idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("(Calle del Arenal 9, 28013 Madrid)", text(dialog, R.id.hotspotDialogDescription));
		assertEquals("\"DALTATOR WiFi Free\"", text(dialog, R.id.hotspotSSID));
		assertEquals(app.getString(R.string.hotspotTypeMessage_daltator), text(dialog, R.id.hotspotDialogType));
		// The distance from SOL to this hotspot shows as 200 to 299 metres.
		assertTrue(text(dialog, R.id.hotspotDialogDistance).matches("2[0-9][0-9] m"));

		dialog.findViewById(R.id.hotspotDialogRoute).performClick();
		Intent route = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route runs from the fix at SOL to the hotspot, whose coordinates may carry extra
		// digits from float storage.
		assertTrue(route.getDataString(), route.getDataString()
				.matches("http://maps\\.google\\.com/maps\\?saddr=40\\.4169,-3\\.70345&daddr=40\\.4175\\d*,-3\\.7062\\d*"));
		dialog.findViewById(R.id.dialogTitleImageButton).performClick();
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("Free WiFi at Calle del Arenal 9, 28013 Madrid with the WiFi Free app.",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// At zoom 10 a clustered pin opens a different dialog, titled with the default network.
		moveCamera(SOL, 10);
		map.clickMarker(markerList(R.drawable.map_pin_clustered).get(0));
		idle(100);
		Dialog network = ShadowDialog.getLatestDialog();
		assertTrue(network != dialog && network.isShowing());
		assertEquals(app.getString(R.string.defaul_network), text(network, R.id.dialogTitle));
	}

	@Test
	public void listButtonShowsMapHotspotsByDistanceAndMapButtonReturns() throws Exception {
		openHome();
		// Centred near Sol at zoom 16, so the list has a small set of visible pins to match.
		moveCamera(new LatLng(40.4175, -3.7045), 16);
		Set<String> shown = markers(R.drawable.map_pin);
		shadowOf(home).clickMenuItem(home.actionButtonShowList.getItemId());
		idle(300);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HotspotsListFragment);
		ListView list = (ListView) home.findViewById(R.id.hotspot_list);
		assertEquals(shown.size(), list.getAdapter().getCount());
		double last = -1;
		// The list must hold only the map's pins, by non-decreasing distance; last starts at -1,
		// so the first row passes.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Hotspot h = (Hotspot) list.getAdapter().getItem(i);
			assertTrue(shown.contains(h.getIdAndType()) && h.getDistance() >= last);
			last = h.getDistance();
		}
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Puerta del Sol 1, 28013 Madrid", ((TextView) first.findViewById(R.id.hotspotrow_location_text)).getText());
		// A row click opens the same hotspot dialog as a marker does.
		list.performItemClick(first, 0, 0);
		idle(100);
		assertEquals("(Puerta del Sol 1, 28013 Madrid)", text(ShadowDialog.getLatestDialog(), R.id.hotspotDialogDescription));

		shadowOf(home).clickMenuItem(home.actionButtonShowMap.getItemId());
		idle(300);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CustomMapFragment);
	}

	// ------------------------------------------------------------------ helpers

	/** As the app starts: the splash imports the shipped data, then HomeActivity opens on the map. */
	void openHome() throws Exception {
		// Taken before the splash starts, so lastUpdate reaching it proves that this launch's
		// import ran.
		final long started = System.currentTimeMillis();
		Robolectric.buildActivity(Splash2Activity.class).setup();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastUpdate() >= started;
			}
		});
		// HomeActivity is built directly rather than through the splash's intent.
		homeController = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeController.get();
		mapFragment = (CustomMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		map = mapFragment.getGoogleMap();
		idle(300);
	}

	// Refreshes from settings and waits for the done toast; the caller decides how to return to
	// the map.
	void refreshFromSettings() throws Exception {
		home.openSettings();
		idle(300);
		// Clears toasts, so the wait matches this refresh's toast and not an earlier one.
		ShadowToast.reset();
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 0, 0); // logged out: "refresh hotspots"
		waitForToast(R.string.hotspotsUpdateDone);
	}

	/** The map screen that content_frame shows now. */
	void mapOnScreen() {
		// Needed after back or the map button, which place a new fragment and map in
		// content_frame.
		mapFragment = (CustomMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		map = mapFragment.getGoogleMap();
	}

	/** The user pans and zooms; the map's plotting task runs until its spinner stops. */
	void moveCamera(LatLng target, float zoom) throws Exception {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
		// Delivers the camera change before the spinner is checked.
		ShadowLooper.idleMainLooper();
		final View spinner = mapFragment.getView().findViewById(R.id.prgBarLoadingMap);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return spinner.getVisibility() != View.VISIBLE;
			}
		});
	}

	void setOffFilter(boolean on) throws Exception {
		mapFragment.getView().findViewById(R.id.filterButton).performClick();
		// The filter button starts FiltersActivity; the test builds that activity from the intent
		// and pauses home, as a switch between screens does.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FiltersActivity.class.getName(), intent.getComponent().getClassName());
		homeController.pause();
		ActivityController<FiltersActivity> filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup();
		CheckBox box = (CheckBox) filters.get().findViewById(R.id.points_off).findViewById(R.id.filterCheckBox);
		// The box starts in the opposite state, so one click sets it to the wanted one.
		assertEquals(!on, box.isChecked());
		box.performClick();
		assertEquals(on, DaltatorPreferencesManager.getBooleanValue("filter_OFF_enabled"));
		filters.get().findViewById(R.id.closeFiltersButton).performClick();
		assertTrue(filters.get().isFinishing());
		// Resuming home lets the map apply the new filter.
		homeController.resume();
		idle(300);
	}

	/** The markers drawn with this pin, by snippet (clustered ones carry none: by position). */
	Set<String> markers(int pin) {
		Set<String> ids = new HashSet<String>();
		for (Marker m : markerList(pin)) {
			// Clustered markers have no snippet, so they are keyed by position through place,
			// matching idsOf for type 3.
			ids.add(m.getSnippet() != null ? m.getSnippet() : place(m.getPosition()));
		}
		return ids;
	}

	List<Marker> markerList(int pin) {
		List<Marker> found = new ArrayList<Marker>();
		for (Marker m : map.getMarkers()) {
			// Markers are told apart only by the resource id of their icon.
			if (m.getIcon().getResourceId() == pin) found.add(m);
		}
		return found;
	}

	Marker marker(String snippet) {
		for (Marker m : map.getMarkers()) {
			if (snippet.equals(m.getSnippet())) return m;
		}
		throw new AssertionError("no marker " + snippet);
	}

	/** The database keeps coordinates to float precision. */
	static String place(LatLng at) {
		// Five decimals, so SOL gives 40.41690,-3.70345, and a double from the asset and a float
		// from the database meet on one key.
		return String.format(Locale.US, "%.5f,%.5f", at.latitude, at.longitude);
	}

	static Marker only(List<Marker> markers) {
		assertEquals(1, markers.size());
		return markers.get(0);
	}

	static Hotspot find(List<Hotspot> list, String idAndType) {
		for (Hotspot h : list) {
			if (h.getIdAndType().equals(idAndType)) return h;
		}
		throw new AssertionError("no hotspot " + idAndType);
	}

	/** Keys (as markers(pin) gives them) of the asset's docs inside the bounds (all with null bounds). */
	static Set<String> idsOf(JSONArray docs, int type, LatLngBounds bounds) throws Exception {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < docs.length(); i++) {
			JSONObject doc = docs.getJSONObject(i);
			LatLng at = new LatLng(doc.getDouble("latitude"), doc.getDouble("longitude"));
			// Type 3 keys by position, as clustered markers carry no snippet; other types use
			// type-id.
			if (bounds == null || bounds.contains(at)) ids.add(type == 3 ? place(at) : type + "-" + doc.getString("id"));
		}
		return ids;
	}

	JSONArray asset(String name) throws Exception {
		InputStream in = app.getAssets().open(name);
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// Returns the asset's response.docs array.
		return new JSONObject(text).getJSONObject("response").getJSONArray("docs");
	}

	/** The stand-in backend's data lines. */
	static List<String> lines(String file) throws Exception {
		List<String> out = new ArrayList<String>();
		// The path is relative to the working directory of the test run; lines starting with # are
		// skipped.
		for (String line : java.nio.file.Files.readAllLines(new java.io.File(file).toPath())) {
			if (!line.startsWith("#")) out.add(line);
		}
		return out;
	}

	void assertDialogClosed(int title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must carry this title and must be closed.
		assertEquals(app.getString(title), text(dialog, R.id.dialogTitle));
		assertFalse(dialog.isShowing());
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	void waitForToast(final int text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void idle(long millis) throws InterruptedException {
		// Pumps the main looper every 50 ms for about millis, so background threads can post back,
		// then once more at the end.
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, about ten seconds; the last call fails with "timed
		// out" if the condition never held.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}
}

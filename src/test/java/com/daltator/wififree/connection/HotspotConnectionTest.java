package com.daltator.wififree.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.R;
import com.daltator.wififree.connectors.DaltatorService;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.Splash2Activity;
import com.daltator.wififree.library.callback.RequestBooleanCallback;
import com.daltator.wififree.library.callback.RequestIntegerCallback;
import com.daltator.wififree.library.connectors.ConnectionListener;
import com.daltator.wififree.library.connectors.Connector;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBase;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.library.wispr.WISPrLogger;
import com.daltator.wififree.popups.ConnectDialogActivity;
import com.daltator.wififree.popups.LoginDialogActivity;
import com.daltator.wififree.stubs.CaptivePortal;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** The hotspot jobs, each from where the app starts it, against the stand-in captive portal. */
@RunWith(RobolectricTestRunner.class)
public class HotspotConnectionTest {

	/**
	 * USER carries the realm; the login dialog and partner login build it from "demo" and the
	 * operator.
	 */
	static final String USER = "demo@es.daltator.com";
	static final String PASS = "wifi1234";
	static final String LOGOFF_URL = "http://127.0.0.1/wispr/logoff";

	private Application app;
	private CaptivePortal portal;

	/**
	 * freshProcess must follow the portal reset and precede AppStart.device(), so the app starts
	 * from cleared statics.
	 */
	@Before
	public void freshDevice() throws Exception {
		StandInServers.start();
		portal = StandInServers.portal();
		portal.reset();
		freshProcess();
		app = RuntimeEnvironment.getApplication();
		AppStart.device();
	}

	/** Robolectric keeps the app's static singletons between tests: clear them as a new process would. */
	static void freshProcess() throws Exception {
		Class<?>[] singletons = { Connector.class, WISPrLogger.class, ConnectionPreferencesManager.class,
				DaltatorPreferencesManager.class, GOWEXSSIDsDataBaseManager.class, GOWEXSSIDsDataBase.class,
				DALTATORDataBaseManager.class };
		for (Class<?> c : singletons) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Static non-final fields are reset: int ones to 0 and the others to null; fields
				// declared as plain Object are left as they are.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() != Object.class) {
					f.setAccessible(true);
					f.set(null, f.getType() == int.class ? (Object) 0 : null);
				}
			}
		}
		// Two instance fields are cleared by name on the instance getInstance returns after the
		// statics were cleared.
		for (String name : new String[] { "wisprXML", "WisprLoginResponseData" }) {
			Field f = WISPrLogger.class.getDeclaredField(name);
			f.setAccessible(true);
			// The field is set on the instance returned by getInstance, not on the class.
			f.set(WISPrLogger.getInstance(), null);
		}
	}

	/** Host: the device's Wi-Fi joined to ssid (null: Wi-Fi on but not connected). */
	static void wifi(String ssid) {
		Context c = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A null ssid gives a DISCONNECTED supplicant and leaves the SSID unset; otherwise the
		// state is COMPLETED.
		shadowOf(info).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
		if (ssid != null) shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The last argument marks the network as connected only when an SSID is given.
		NetworkInfo net = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED
				: NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		// With no SSID there is no active network at all, not just a disconnected one.
		shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : net);
	}

	static void loggedInUser() {
		DaltatorPreferencesManager.initialize(RuntimeEnvironment.getApplication());
		// Marks the user as logged in and stores the credentials that the auto login and check
		// list read.
		DaltatorPreferencesManager.setBooleanValue("userLoggedIn", true);
		DaltatorPreferencesManager.setStringValue("username", USER);
		DaltatorPreferencesManager.setStringValue("password", PASS);
	}

	/** Lets the app's threads and main looper run until done (at most 15 s). */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round idles the main looper for 100 ms of looper time, checks done, then sleeps 100
		// ms of real time; 150 rounds make the 15 s bound.
		for (int i = 0; i < 150; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (done.call()) return;
			Thread.sleep(100);
		}
		// Reached only when done stayed false through every round.
		throw new AssertionError("timed out");
	}

	/** The host's web engine: a page load goes over the network, follows redirects and finishes where it lands. */
	@Implements(WebView.class)
	public static class BrowserWebView extends ShadowWebView {
		@RealObject
		private WebView real;

		@Implementation
		@Override
		protected void loadUrl(final String url) {
			super.loadUrl(url);
			// The handler is created on the calling thread so the finish callback is posted back
			// to the main looper.
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread() {
				public void run() {
					String landed = url;
					try {
						// The request runs on its own thread; getResponseCode makes the request,
						// and getURL then gives the address the connection ended on after
						// following redirects.
						HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
						c.getResponseCode();
						landed = c.getURL().toString();
						c.disconnect();
					} catch (Exception e) {
						// a page that does not load finishes where it was asked
					}
					final String finished = landed;
					// onPageFinished is posted rather than called, so it runs only when the test
					// idles the main looper, e.g. inside waitFor.
					main.post(new Runnable() {
						public void run() {
							getWebViewClient().onPageFinished(real, finished);
						}
					});
				}
			}.start();
		}
	}

	static class Recorder implements ConnectionListener {
		/**
		 * Volatile because connection callbacks may come from other threads while the test polls
		 * the field.
		 */
		volatile String last = "";
		public void notifyConnectionProgress(int percent, String msg) {}
		public void notifyConnectionSuccessful() { last = "connected"; }
		public void notifyConnectionError(int errorCode) { last = "error " + errorCode; }
		public void notifyDisconnectSuccessful() { last = "disconnected"; }
		public void notifyDisconnectError(int errorCode) { last = "disconnect error " + errorCode; }
	}

	private boolean connected() {
		// The answer is read right after isConnected returns, so it is true only if the callback
		// already ran by then.
		final boolean[] result = new boolean[1];
		Connector.getInstance().isConnected(new RequestBooleanCallback() {
			public void done(boolean isConnected) { result[0] = isConnected; }
		});
		return result[0];
	}

	private Notification notification() {
		// Reads the notification posted with id 1.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private HomeActivity home() {
		// The database manager is initialized before HomeActivity is built.
		DALTATORDataBaseManager.initialize(app);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** HomeActivity's receiver wakes the service on a Wi-Fi change; the host then runs the service. */
	private void wifiChangeAtHome(String expectedAction) throws Exception {
		HomeActivity home = home();
		// The broadcast goes through HomeActivity's registered receiver; idling the main looper
		// delivers it.
		home.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(expectedAction, started.getAction());
		// The service is built from the intent the receiver started, then created and started with
		// start id 1.
		Robolectric.buildService(DaltatorService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void splashStoresTheServedSsidList() throws Exception {
		Robolectric.buildActivity(Splash2Activity.class).setup();
		waitFor(new Callable<Boolean>() {
			// The wait ends once a 32-character MD5 is stored for the SSID list.
			public Boolean call() { return ConnectionPreferencesManager.getStringValue("ssidmd5").length() == 32; }
		});
		assertTrue(ConnectorUtils.isSSIDSupported("DALTATOR Metro", app));
		// After the splash, the table holds the 5 served SSIDs.
		assertEquals(5, GOWEXSSIDsDataBaseManager.getSSIDs().size());
	}

	@Test
	public void wisprLoginRefusesAnUnsupportedSsidAndAWrongPasswordThenConnects() throws Exception {
		DaltatorPreferencesManager.initialize(app);
		DaltatorPreferencesManager.setStringValue("operator", "es.daltator.com");
		wifi("Cafe Libre");
		Connector.initialize(app);
		final Recorder listener = new Recorder();
		Connector.getInstance().connect(app, USER, PASS, listener);
		// An unsupported SSID is refused before connect returns, so no wait is needed.
		assertEquals("error " + Connector.CONNECTION_RESULT_ERROR_NO_VALID_SSID, listener.last);

		wifi("DALTATOR WiFi Free");
		// Cleared so that the wait below sees only the new outcome.
		listener.last = "";
		Connector.getInstance().connect(app, USER, "wrong", listener);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return listener.last.startsWith("error"); }
		});
		// A wrong password reports the WISPr login-error code and leaves the portal without a
		// user.
		assertEquals("error " + WISPrLogger.RESPONSE_CODE_LOGIN_ERR, listener.last);
		assertNull(portal.getLoggedInUser());
		assertFalse(connected());

		// A partner network: its user name pattern {user}@{realm} takes the realm from the operator.
		wifi("PartnerNet Madrid");
		// The same USER is passed, and it reaches the portal unchanged.
		Connector.getInstance().connect(app, USER, PASS, listener);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return listener.last.equals("connected"); }
		});
		assertEquals(USER, portal.getLoggedInUser());
		assertTrue(connected());
		// A successful login keeps the portal's logoff URL for a later disconnect.
		assertEquals(LOGOFF_URL, WISPrLogger.getInstance().getLogoffUrl());
	}

	@Test
	public void settingsLogoutWhileConnectedLogsOffThePortal() throws Exception {
		wifi("DALTATOR WiFi Free");
		loggedInUser();
		Connector.initialize(app);
		final Recorder listener = new Recorder();
		Connector.getInstance().connect(app, USER, PASS, listener);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return listener.last.equals("connected"); }
		});
		HomeActivity home = home();
		home.openSettings();
		ShadowLooper.idleMainLooper();
		ListView rows = (ListView) home.findViewById(android.R.id.list);
		// The first settings row is clicked; the wait expects it to log off through the Connector
		// listener.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return listener.last.equals("disconnected"); }
		});
		assertNull(portal.getLoggedInUser());
		assertFalse(connected());
		// The logout also clears the stored logged-in flag.
		assertFalse(DaltatorPreferencesManager.getBooleanValue("userLoggedIn"));
	}

	@Test
	@Config(shadows = BrowserWebView.class)
	public void dialogLoginBehindThePortalLeavesNoListenerToUndoALaterLogin() throws Exception {
		DaltatorPreferencesManager.initialize(app);
		wifi("DALTATOR WiFi Free");
		ActivityController<LoginDialogActivity> dialog = Robolectric.buildActivity(LoginDialogActivity.class).setup();
		final LoginDialogActivity login = dialog.get();
		((TextView) login.findViewById(R.id.buttonNetwork)).setText("@es.daltator.com");
		((TextView) login.findViewById(R.id.username)).setText("demo");
		((TextView) login.findViewById(R.id.password)).setText("wifi123");
		login.findViewById(R.id.login_accept_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.showedToast(app.getString(R.string.loginWrongUserOrPassword)); }
		});
		assertNull(portal.getLoggedInUser());

		// Clears the earlier toasts, so the checks below see only toasts from the second attempt.
		ShadowToast.reset();
		((TextView) login.findViewById(R.id.password)).setText(PASS);
		login.findViewById(R.id.login_accept_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return login.isFinishing(); }
		});
		assertEquals(USER, portal.getLoggedInUser());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.loginOk)));
		// The dialog goes through its whole teardown before the next hotspot, so anything it left
		// registered would act on the later login.
		dialog.pause().stop().destroy();

		// the next supported hotspot: the service logs in at its portal
		portal.reset();
		wifi("DALTATOR SmartZone");
		wifiChangeAtHome(DaltatorService.ACTION_WIFI_CONNECTED);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return notification() != null; }
		});
		// About one more second of pumping after the notification lets any late callback run
		// before the checks.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(USER, portal.getLoggedInUser());
		// No wrong-password toast may appear from the earlier dialog, and the user must still be
		// logged in.
		assertFalse(ShadowToast.showedToast(app.getString(R.string.loginWrongUserOrPassword)));
		assertTrue(DaltatorPreferencesManager.getBooleanValue("userLoggedIn"));
	}

	@Test
	public void autoLoginOnJoiningASupportedHotspot() throws Exception {
		loggedInUser();
		wifi("DALTATOR SmartZone");
		wifiChangeAtHome(DaltatorService.ACTION_WIFI_CONNECTED);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return notification() != null; }
		});
		// The notification title marks a finished auto login.
		assertEquals(app.getString(R.string.autologin_connected), shadowOf(notification()).getContentTitle());
		assertEquals(USER, portal.getLoggedInUser());
	}

	@Test
	public void serviceStoppedAndDestroyedTwiceStartsNoCheckWhenTheSsidListIsUpdated() throws Exception {
		loggedInUser();
		wifi("Cafe Libre");
		// Two runs, each with its own start id, on an unsupported SSID; each waits until the
		// service stops itself and then destroys it.
		for (int start = 1; start <= 2; start++) {
			ServiceController<DaltatorService> controller = Robolectric.buildService(DaltatorService.class,
					new Intent(DaltatorService.ACTION_WIFI_CONNECTED)).create().startCommand(0, start);
			final DaltatorService service = controller.get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return shadowOf(service).isStoppedBySelf(); }
			});
			controller.destroy();
		}
		// off Wi-Fi, a supported hotspot in range; the splash stores the served SSID list
		wifi(null);
		ScanResult inRange = new ScanResult();
		inRange.SSID = "DALTATOR WiFi Free";
		List<ScanResult> scan = new ArrayList<ScanResult>();
		scan.add(inRange);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setScanResults(scan);
		Robolectric.buildActivity(Splash2Activity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ConnectionPreferencesManager.getStringValue("ssidmd5").length() == 32; }
		});
		// Extra pumping gives any check started by the list update time to act before the
		// assertions.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		// No network was enabled and no notification was posted after the list update.
		assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
		assertNull(notification());
	}

	@Test
	public void twoCallersAskingTheStateWhileTheFirstHotspotCheckRunsBothGetIt() throws Exception {
		wifi("DALTATOR SmartZone");
		final List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks handed to the executor are queued instead of run, which holds the first
		// hotspot check.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable check) { synchronized (held) { held.add(check); } }
		});
		// Connector.initialize runs on its own thread so the test can go on while the check is
		// held; the thread is joined at the end for up to 15 s.
		Thread starting = new Thread() {
			public void run() { Connector.initialize(app); }
		};
		starting.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { synchronized (held) { return !held.isEmpty(); } }
		});
		// The executor is restored once the first check is held, so later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		final int[] states = { -1, -1 };
		// Both callers ask for the state while the first check is still held.
		for (int i = 0; i < 2; i++) {
			final int caller = i;
			Connector.getInstance().getConnectionState(new RequestIntegerCallback() {
				public void done(int connectionState) { states[caller] = connectionState; }
			});
		}
		// Running the held check lets it complete, and both callbacks are expected to get
		// DISCONNECTED.
		held.get(0).run();
		starting.join(15000);
		assertEquals(Connector.CONNECTION_STATE_DISCONNECTED, states[0]);
		assertEquals(Connector.CONNECTION_STATE_DISCONNECTED, states[1]);
	}

	@Test
	public void scanJoinsASupportedHotspotAndItsNotificationOpensTheCheckList() throws Exception {
		loggedInUser();
		wifi(null);
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (String ssid : new String[] { "Cafe Libre", "DALTATOR WiFi Free" }) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			scan.add(r);
		}
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setScanResults(scan);
		// The broadcast is expected to start the service with the scan action, because Wi-Fi is
		// not joined.
		wifiChangeAtHome(DaltatorService.ACTION_WIFI_SCAN);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return notification() != null; }
		});
		assertEquals(app.getString(R.string.autologin_hotspot_detected), shadowOf(notification()).getContentTitle());
		// The last enabled network's id is used to look up its configuration, whose SSID is
		// quoted.
		int joined = shadowOf(wifiManager).getLastEnabledNetwork().first;
		assertEquals("\"DALTATOR WiFi Free\"", shadowOf(wifiManager).getWifiConfiguration(joined).SSID);

		// Tapping the notification opens the connection check list.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(ConnectDialogActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void checkListConnectsOrShowsTheSolutionOfTheFailingStep() throws Exception {
		loggedInUser();
		wifi("DALTATOR WiFi Free");
		// On a supported hotspot with a logged-in user, the check list logs in and finishes.
		final Activity checkList = Robolectric.buildActivity(ConnectDialogActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return checkList.isFinishing(); }
		});
		assertEquals(View.VISIBLE, checkList.findViewById(R.id.checklist_connect_check).getVisibility());
		assertEquals(USER, portal.getLoggedInUser());

		portal.reset();
		// With the flag cleared, the check list stops at the login step.
		DaltatorPreferencesManager.setBooleanValue("userLoggedIn", false);
		final Activity notLoggedIn = Robolectric.buildActivity(ConnectDialogActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return notLoggedIn.findViewById(R.id.checklist_login_solutions_panel).getVisibility() == View.VISIBLE; }
		});
		// The SSID panel is gone when the login step fails.
		assertEquals(View.GONE, notLoggedIn.findViewById(R.id.checklist_SSID_Panel).getVisibility());

		DaltatorPreferencesManager.setBooleanValue("userLoggedIn", true);
		// Flag restored, but an unsupported SSID now fails the SSID step.
		wifi("Cafe Libre");
		final Activity unsupported = Robolectric.buildActivity(ConnectDialogActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return unsupported.findViewById(R.id.checklist_SSID_solutions_panel).getVisibility() == View.VISIBLE; }
		});
		assertEquals(View.VISIBLE, unsupported.findViewById(R.id.checlist_ssid_problem_nogowex).getVisibility());
		// The connecting panel is gone and the portal has no user, so no login was tried.
		assertEquals(View.GONE, unsupported.findViewById(R.id.checklist_Connecting_panel).getVisibility());
		assertNull(portal.getLoggedInUser());
	}
}

package com.daltator.wififree.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.xml.sax.SAXException;

import com.daltator.wififree.library.connectors.Connector;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.models.SSIDSRoamingData;
import com.daltator.wififree.library.ssids.SSIDRoamingParser;
import com.daltator.wififree.library.ssids.SSIDsRequestTask;
import com.daltator.wififree.library.utils.ConnectionChecker;
import com.daltator.wififree.library.utils.ConnectionCheckerListener;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.library.wispr.WISPrLogger;
import com.daltator.wififree.library.wispr.WISPrXMLInfoParser;
import com.daltator.wififree.library.wispr.WISPrXMLLoginResponseParser;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.WebChecker;

/** The rules the hotspot jobs rest on: WISPr replies, NAS names, SSID support and the SSID list. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

	/**
	 * Opening tag of a WISPr block; each test appends the inner elements and, where the XML must
	 * be complete, the closing tag.
	 */
	private static final String GATEWAY = "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

	private Application app;

	/**
	 * The order matters: the servers run and the portal is reset before the singletons are
	 * cleared, and the application is fetched last.
	 */
	@Before
	public void freshDevice() throws Exception {
		StandInServers.start();
		StandInServers.portal().reset();
		HotspotConnectionTest.freshProcess();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void wisprParsersReadRedirectAndAuthenticationReplyAndRejectBrokenXml() throws Exception {
		WISPrLogger logger = WISPrLogger.getInstance();
		// The WISPr XML sits inside an HTML comment after an XML declaration; getWISPrXML has to
		// extract it from the page.
		String page = "<html><body><!--\n<?xml version=\"1.0\"?>\n" + GATEWAY + "<Redirect>"
				+ "<AccessLocation>isocc=fr,network=DALTATOR,DALTATOR_SmartZone_APP_FR</AccessLocation>"
				+ "<LoginURL>http://gw.example/login?nas=APP_FR&res=x</LoginURL><MessageType>100</MessageType>"
				+ "</Redirect></WISPAccessGatewayParam>\n--></body></html>";
		WISPrXMLInfoParser redirect = new WISPrXMLInfoParser();
		Xml.parse(logger.getWISPrXML(page), redirect);
		// A raw ampersand in the LoginURL comes back unchanged.
		assertEquals("http://gw.example/login?nas=APP_FR&res=x", redirect.getLoginURL());
		assertEquals("isocc=fr,network=DALTATOR,DALTATOR_SmartZone_APP_FR", redirect.getAccessLocation());

		WISPrXMLLoginResponseParser reply = new WISPrXMLLoginResponseParser();
		Xml.parse(logger.getWISPrXML(GATEWAY + "<AuthenticationReply><MessageType>120</MessageType>"
				+ "<ResponseCode>50</ResponseCode><LogoffURL>http://gw.example/logoff</LogoffURL>"
				+ "</AuthenticationReply></WISPAccessGatewayParam>"), reply);
		// ResponseCode 50 in the reply is expected to equal RESPONSE_CODE_LOGIN_OK.
		assertEquals(WISPrLogger.RESPONSE_CODE_LOGIN_OK, reply.getResponseCode());
		assertEquals("http://gw.example/logoff", reply.getLogoffURL());

		// One case has a non-numeric ResponseCode and the other an unclosed ResponseCode element;
		// each has to end in a SAXException.
		String[] broken = { GATEWAY + "<AuthenticationReply><ResponseCode>fifty</ResponseCode></AuthenticationReply></WISPAccessGatewayParam>",
				GATEWAY + "<AuthenticationReply><ResponseCode>50</AuthenticationReply></WISPAccessGatewayParam>" };
		for (String xml : broken) {
			try {
				Xml.parse(logger.getWISPrXML(xml), new WISPrXMLLoginResponseParser());
				// Reached only when parsing did not throw.
				fail("parsed " + xml);
			} catch (SAXException expected) {
			}
		}
		// A page without a gateway block gives an empty string, not null.
		assertEquals("", logger.getWISPrXML("<html><body>No gateway here</body></html>"));
	}

	@Test
	public void wisprXmlKeepsEscapedAmpersandsAndAGatewayWithoutEndGivesNothing() throws Exception {
		WISPrLogger logger = WISPrLogger.getInstance();
		WISPrXMLInfoParser redirect = new WISPrXMLInfoParser();
		// The escaped &amp; is read as a single ampersand.
		Xml.parse(logger.getWISPrXML(GATEWAY + "<Redirect><LoginURL>http://gw.example/login?nas=APP_FR&amp;res=x</LoginURL>"
				+ "</Redirect></WISPAccessGatewayParam>"), redirect);
		assertEquals("http://gw.example/login?nas=APP_FR&res=x", redirect.getLoginURL());
		// A gateway block that never closes WISPAccessGatewayParam also gives an empty string.
		assertEquals("", logger.getWISPrXML("<html><head><title>Welcome to the hotspot</title></head><body>" + GATEWAY
				+ "<AuthenticationReply><ResponseCode>50</ResponseCode></AuthenticationReply></body></html>"));
	}

	@Test
	public void partnerLoginTakesAUserWithoutNetworkAndALogoffWithoutUrlAnswers() throws Exception {
		DaltatorPreferencesManager.initialize(app);
		// The partner login takes the realm from this operator value, since the user name is
		// passed without one.
		DaltatorPreferencesManager.setStringValue("operator", "es.daltator.com");
		HotspotConnectionTest.wifi("PartnerNet Madrid");
		Connector.initialize(app);
		final HotspotConnectionTest.Recorder listener = new HotspotConnectionTest.Recorder();
		// The bare name "demo" is expected to reach the portal as USER, i.e. with the operator's
		// realm appended.
		Connector.getInstance().connect(app, "demo", HotspotConnectionTest.PASS, listener);
		// Waits for any outcome, so an error also ends the wait and fails on the next assertion.
		HotspotConnectionTest.waitFor(new Callable<Boolean>() {
			public Boolean call() { return !listener.last.equals(""); }
		});
		assertEquals("connected", listener.last);
		assertEquals(HotspotConnectionTest.USER, StandInServers.portal().getLoggedInUser());

		// No logoff URL known, as Connector leaves it after a logoff: the disconnect answers at once.
		WISPrLogger.getInstance().setLogoffUrl("");
		WISPrLogger.getInstance().disconnect(Connector.getInstance());
		// The disconnect reports through the listener given to connect, which now holds the
		// disconnect error code.
		assertEquals("disconnect error " + Connector.CONNECTION_RESULT_ERROR_WHILE_DISCONNECTING, listener.last);
	}

	/** The host's web engine: offline a load fails and still finishes on its URL; online it finishes on the normalized URL. */
	@Implements(WebView.class)
	public static class HostWebView extends ShadowWebView {
		/**
		 * Static, so the test can switch it between loads; it affects every shadowed WebView.
		 */
		static boolean offline;
		@RealObject
		private WebView real;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			WebViewClient client = getWebViewClient();
			// The client callbacks run synchronously inside loadUrl, so the results arrive in call
			// order without idling a looper.
			client.onPageStarted(real, url, null);
			if (offline) client.onReceivedError(real, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
			client.onPageFinished(real, offline || !url.matches("https?://[^/]+") ? url : url + "/");
		}
	}

	@Test
	@Config(shadows = HostWebView.class)
	public void webChecksReportAFailedLoadAsBlockedAndALoadedPageAsLoaded() {
		final List<Object> results = new ArrayList<Object>();
		HostWebView.offline = true;
		// Expected to add false to results, since loads fail while offline is set.
		new ConnectionChecker(app).checkWebAccessible(new ConnectionCheckerListener() {
			public void notifyUnblockedConnection(boolean unblocked) { results.add(unblocked); }
		});
		WebChecker.WebClientListener pages = new WebChecker.WebClientListener() {
			public void notifyWebPageLoaded(int state) { results.add(state); }
		};
		// Setting the listener is where this checker's page load is expected to report, once
		// offline and then online.
		new WebChecker(app).setListener(pages);
		HostWebView.offline = false;
		new WebChecker(app).setListener(pages);
		assertEquals(Arrays.<Object>asList(false, WebChecker.PAGE_LOAD_FAILED, WebChecker.PAGE_LOAD_SUCCESS), results);
	}

	@Test
	public void ssidLookupFindsNothingWhenTheTableCannotBeRead() {
		GOWEXSSIDsDataBaseManager.initIfRequired(app);
		// Opens the app's SSID database directly and drops its table so that later reads fail.
		SQLiteDatabase db = app.openOrCreateDatabase("daltator_ssids.db", 0, null);
		db.execSQL("DROP TABLE ssid");
		db.close();
		// Forcing the cache to be rebuilt makes the lookup read the missing table instead of
		// earlier cached rows.
		GOWEXSSIDsDataBaseManager.forceRegenerateSSIDsCache();
		// A failed read gives null rather than an exception.
		assertNull(GOWEXSSIDsDataBaseManager.getSSID("DALTATOR WiFi Free"));
	}

	@Test
	public void nasNameFollowsTheSmartZonePrefixOfTheAccessLocation() throws Exception {
		// The SmartZone prefix is matched with or without the underscore inside it; a location
		// without it gives null.
		String[][] cases = { { "isocc=es,network=DALTATOR,DALTATOR_SmartZone_APP_ES", "APP_ES" },
				{ "isocc=fr,DALTATOR_Smart_Zone_APP_FR", "APP_FR" }, { "isocc=es,network=OTHER", null } };
		for (String[] c : cases) {
			// The location string serves as the failure message, and both utility classes must
			// give the same answer.
			assertEquals(c[0], c[1], ConnectorUtils.getNasFromAccessLocationString(c[0]));
			assertEquals(c[0], c[1], DaltatorUtils.getNasFromAccessLocationString(c[0]));
		}
		// On a hotspot, from the captive portal's Redirect (stubs/data/portal.properties).
		HotspotConnectionTest.wifi("DALTATOR WiFi Free");
		assertEquals("APP_ES", ConnectorUtils.getGOWEXADNasName(app));
		// The portal's NAS name is returned even though another default is passed in.
		assertEquals("APP_ES", ConnectorUtils.getSignUpNasName(app, "APP_INTERNATIONAL"));
	}

	@Test
	public void ssidSupportIgnoresCaseAndQuotes() {
		GOWEXSSIDsDataBaseManager.initIfRequired(app);
		assertTrue(ConnectorUtils.isSSIDSupported("DALTATOR WiFi Free", app));
		assertTrue(ConnectorUtils.isSSIDSupported("daltator smartzone", app));
		assertTrue(ConnectorUtils.isSSIDSupported("\"PartnerNet Madrid\"", app));
		assertFalse(ConnectorUtils.isSSIDSupported("Cafe Libre", app));
		// An empty SSID is unsupported.
		assertFalse(ConnectorUtils.isSSIDSupported("", app));
		// The current-hotspot check also matches the SSID without regard to case.
		HotspotConnectionTest.wifi("Daltator WiFi FREE");
		assertTrue(ConnectorUtils.isCurrentHotspotSupported(app));
	}

	@Test
	public void ssidListIsKeptWhenTheServerSaysItIsCurrent() throws Exception {
		SSIDRoamingParser parser = new SSIDRoamingParser();
		// An empty JSON object, with or without surrounding whitespace, parses to null.
		assertNull(parser.parseSSIDsRoaming("{}"));
		assertNull(parser.parseSSIDsRoaming(" {} \n"));
		InputStream in = new URL(StandInServers.start().baseUrl() + "/ssids").openStream();
		// The \A delimiter makes the Scanner return the whole response as one token.
		SSIDSRoamingData served = parser.parseSSIDsRoaming(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// The served list has 5 SSIDs, while the default list checked below has 4.
		assertEquals(5, served.ssids.size());

		// The device holds the default list under the served list's MD5: nothing is stored.
		DaltatorPreferencesManager.initialize(app);
		GOWEXSSIDsDataBaseManager.initIfRequired(app);
		// Storing the served MD5 makes the device look current.
		ConnectionPreferencesManager.setStringValue(ConnectionPreferencesManager.SSIDS_MD5, served.ssidsMD5);
		SSIDsRequestTask task = new SSIDsRequestTask(app);
		task.startTask();
		// get waits for the task's result for up to 20 s, and idling the main looper then lets any
		// posted follow-up run.
		assertEquals(SSIDsRequestTask.STATUS_NO_UPDATE_NEEDED, (int) task.get(20, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
		assertEquals(4, GOWEXSSIDsDataBaseManager.getSSIDs().size());
		// "DALTATOR Metro" is absent from the table, so the served list was not stored.
		assertFalse(ConnectorUtils.isSSIDSupported("DALTATOR Metro", app));
		assertEquals(served.ssidsMD5, ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.SSIDS_MD5));
	}
}

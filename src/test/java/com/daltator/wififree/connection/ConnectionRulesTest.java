package com.daltator.wififree.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Xml;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.SAXException;

import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.models.SSIDSRoamingData;
import com.daltator.wififree.library.ssids.SSIDRoamingParser;
import com.daltator.wififree.library.ssids.SSIDsRequestTask;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.library.wispr.WISPrLogger;
import com.daltator.wififree.library.wispr.WISPrXMLInfoParser;
import com.daltator.wififree.library.wispr.WISPrXMLLoginResponseParser;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;

/** The rules the hotspot jobs rest on: WISPr replies, NAS names, SSID support and the SSID list. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

	private static final String GATEWAY = "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

	private Application app;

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
		String page = "<html><body><!--\n<?xml version=\"1.0\"?>\n" + GATEWAY + "<Redirect>"
				+ "<AccessLocation>isocc=fr,network=DALTATOR,DALTATOR_SmartZone_APP_FR</AccessLocation>"
				+ "<LoginURL>http://gw.example/login?nas=APP_FR&res=x</LoginURL><MessageType>100</MessageType>"
				+ "</Redirect></WISPAccessGatewayParam>\n--></body></html>";
		WISPrXMLInfoParser redirect = new WISPrXMLInfoParser();
		Xml.parse(logger.getWISPrXML(page), redirect);
		assertEquals("http://gw.example/login?nas=APP_FR&res=x", redirect.getLoginURL());
		assertEquals("isocc=fr,network=DALTATOR,DALTATOR_SmartZone_APP_FR", redirect.getAccessLocation());

		WISPrXMLLoginResponseParser reply = new WISPrXMLLoginResponseParser();
		Xml.parse(logger.getWISPrXML(GATEWAY + "<AuthenticationReply><MessageType>120</MessageType>"
				+ "<ResponseCode>50</ResponseCode><LogoffURL>http://gw.example/logoff</LogoffURL>"
				+ "</AuthenticationReply></WISPAccessGatewayParam>"), reply);
		assertEquals(WISPrLogger.RESPONSE_CODE_LOGIN_OK, reply.getResponseCode());
		assertEquals("http://gw.example/logoff", reply.getLogoffURL());

		String[] broken = { GATEWAY + "<AuthenticationReply><ResponseCode>fifty</ResponseCode></AuthenticationReply></WISPAccessGatewayParam>",
				GATEWAY + "<AuthenticationReply><ResponseCode>50</AuthenticationReply></WISPAccessGatewayParam>" };
		for (String xml : broken) {
			try {
				Xml.parse(logger.getWISPrXML(xml), new WISPrXMLLoginResponseParser());
				fail("parsed " + xml);
			} catch (SAXException expected) {
			}
		}
		assertEquals("", logger.getWISPrXML("<html><body>No gateway here</body></html>"));
	}

	@Test
	public void nasNameFollowsTheSmartZonePrefixOfTheAccessLocation() throws Exception {
		String[][] cases = { { "isocc=es,network=DALTATOR,DALTATOR_SmartZone_APP_ES", "APP_ES" },
				{ "isocc=fr,DALTATOR_Smart_Zone_APP_FR", "APP_FR" }, { "isocc=es,network=OTHER", null } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], ConnectorUtils.getNasFromAccessLocationString(c[0]));
			assertEquals(c[0], c[1], DaltatorUtils.getNasFromAccessLocationString(c[0]));
		}
		// On a hotspot, from the captive portal's Redirect (stubs/data/portal.properties).
		HotspotConnectionTest.wifi("DALTATOR WiFi Free");
		assertEquals("APP_ES", ConnectorUtils.getGOWEXADNasName(app));
		assertEquals("APP_ES", ConnectorUtils.getSignUpNasName(app, "APP_INTERNATIONAL"));
	}

	@Test
	public void ssidSupportIgnoresCaseAndQuotes() {
		GOWEXSSIDsDataBaseManager.initIfRequired(app);
		assertTrue(ConnectorUtils.isSSIDSupported("DALTATOR WiFi Free", app));
		assertTrue(ConnectorUtils.isSSIDSupported("daltator smartzone", app));
		assertTrue(ConnectorUtils.isSSIDSupported("\"PartnerNet Madrid\"", app));
		assertFalse(ConnectorUtils.isSSIDSupported("Cafe Libre", app));
		assertFalse(ConnectorUtils.isSSIDSupported("", app));
		HotspotConnectionTest.wifi("Daltator WiFi FREE");
		assertTrue(ConnectorUtils.isCurrentHotspotSupported(app));
	}

	@Test
	public void ssidListIsKeptWhenTheServerSaysItIsCurrent() throws Exception {
		SSIDRoamingParser parser = new SSIDRoamingParser();
		assertNull(parser.parseSSIDsRoaming("{}"));
		assertNull(parser.parseSSIDsRoaming(" {} \n"));
		InputStream in = new URL(StandInServers.start().baseUrl() + "/ssids").openStream();
		SSIDSRoamingData served = parser.parseSSIDsRoaming(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		assertEquals(5, served.ssids.size());

		// The device holds the default list under the served list's MD5: nothing is stored.
		DaltatorPreferencesManager.initialize(app);
		GOWEXSSIDsDataBaseManager.initIfRequired(app);
		ConnectionPreferencesManager.setStringValue(ConnectionPreferencesManager.SSIDS_MD5, served.ssidsMD5);
		SSIDsRequestTask task = new SSIDsRequestTask(app);
		task.startTask();
		assertEquals(SSIDsRequestTask.STATUS_NO_UPDATE_NEEDED, (int) task.get(20, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
		assertEquals(4, GOWEXSSIDsDataBaseManager.getSSIDs().size());
		assertFalse(ConnectorUtils.isSSIDSupported("DALTATOR Metro", app));
		assertEquals(served.ssidsMD5, ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.SSIDS_MD5));
	}
}

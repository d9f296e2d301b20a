/*
 * Exercises the advert banners under Robolectric, with every WebView replaced by the WebEngine
 * shadow: each page load reports success, and getTitle re-reads the last loaded page to find its
 * title. Each test starts from Idle.freshDevice, and the After hook turns the banner campaign back
 * on after the first test switches it off. The first test follows the splash banner through its
 * reload and a tap, then checks the map banner with the campaign off. The other two check
 * AdParser's text handling and the size key that each screen width adds to the advert URL. Waits
 * poll Idle.step in loops of at most 50 steps instead of assuming when background loads finish.
 */
package com.daltator.wififree.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import com.daltator.wififree.R;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.Splash2Activity;
import com.daltator.wififree.popups.AdvertFragment;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.utils.AdParser;
import com.flurry.android.FlurryAgent;

/** Banner adverts on the splash and the map, and the screen size key their URL carries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerTest.WebEngine.class, qualifiers = "w360dp-h640dp-xhdpi")
public class BannerTest {

	/** The host's web engine: every page loads, and its title is the served page's own. */
	@Implements(WebView.class)
	public static class WebEngine extends ShadowWebView {
		public WebEngine() {
			// Firing the success callbacks in the constructor makes every shadowed WebView report
			// each load as finished, so the app's client code sees completed loads without a real
			// engine.
			performSuccessfulPageLoadClientCallbacks();
		}

		@Implementation
		protected String getTitle() {
			// Opens the last loaded URL again and lazily matches the first title element; the
			// "\\A" delimiter makes Scanner return the whole body as one token. A page without a
			// title gives "", and any failure gives null: a null URL, an unreachable host, or an
			// empty body that makes next() throw.
			try {
				InputStream in = new URL(getLastLoadedUrl()).openStream();
				Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				in.close();
				return m.find() ? m.group(1) : "";
			} catch (Exception e) {
				return null;
			}
		}
	}

	private Backend backend;

	@Before
	public void device() {
		backend = Idle.freshDevice();
	}

	@After
	public void campaign() {
		// Runs after every test and turns the campaign back on, undoing the switch-off in the
		// first test.
		backend.setBannerCampaign(true);
	}

	@Test
	public void bannerShownWhenTitledAppBannerHiddenOtherwise() throws Exception {
		Splash2Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		WebView banner = (WebView) ((ViewGroup) splash.getSupportFragmentManager().findFragmentById(R.id.advert).getView()).getChildAt(0);
		// Stops at the first reload it sees, or after 50 steps, so the next assertion, that
		// exactly one reload happened, also rules out extra reloads.
		for (int i = 0; i < 50 && shadowOf(banner).getReloadInvocations() == 0; i++) Idle.step();
		assertTrue(shadowOf(banner).getLastLoadedUrl().contains("placement=91"));
		assertEquals(1, shadowOf(banner).getReloadInvocations());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getSettings().getJavaScriptEnabled());
		// Takes the "Banner" count before a DOWN and an UP at (20,20), 50 ms apart, so the check
		// needs only a rise of one, whatever earlier steps logged.
		int taps = banners();
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
		assertEquals(taps + 1, banners()); // a tap on the banner is recorded
		Idle.next(splash); // its timer hands on here, not in a later test

		backend.setBannerCampaign(false);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebView mapBanner = (WebView) ((ViewGroup) home.findViewById(R.id.advertLayout)).getChildAt(0);
		// With the campaign off, the map banner is expected to hide itself; the loop waits while
		// it is still visible, for at most 50 steps.
		for (int i = 0; i < 50 && mapBanner.getVisibility() == View.VISIBLE; i++) Idle.step();
		assertTrue(shadowOf(mapBanner).getLastLoadedUrl().contains("placement=90"));
		assertEquals(View.GONE, mapBanner.getVisibility());
		assertFalse(mapBanner.getSettings().getJavaScriptEnabled());
	}

	/**
	 * Scans FlurryAgent's logged events and counts those named "Banner"; gives 0 when none were
	 * logged.
	 */
	private static int banners() {
		int n = 0;
		for (FlurryAgent.Event event : FlurryAgent.getLoggedEvents()) if (event.name.equals("Banner")) n++;
		return n;
	}

	@Test
	public void advertSettingsKeepTextGivenInPieces() throws Exception {
		AdParser ad = new AdParser();
		// The &amp; entity can make the parser deliver the URL's text in several pieces, so the
		// expected "a=1&b=2" checks that the pieces are joined rather than only the last one kept.
		Xml.parse("<ad><hostname>ads.example.com</hostname><url>http://ads.example.com/go?a=1&amp;b=2</url>"
				+ "<caducidadfin>2030-01-01</caducidadfin></ad>", ad);
		assertEquals("ads.example.com", ad.getHostname());
		assertEquals("http://ads.example.com/go?a=1&b=2", ad.getUrl());
		assertEquals("2030-01-01", ad.getCaducidadFin());
	}

	@Test
	public void sizeKeyFollowsScreenWidth() throws Exception {
		// Each pair is a width in dp and the key the URL must end with: 320 gives L, 480 gives M,
		// 481 gives H, so the last two pin the boundary between M and H.
		String[][] widthAndKey = { { "320", "L" }, { "480", "M" }, { "481", "H" } };
		for (String[] wk : widthAndKey) {
			// The qualifiers are set before each fragment is built so its view sees the new width;
			// at mdpi one dp equals one pixel.
			RuntimeEnvironment.setQualifiers("w" + wk[0] + "dp-h800dp-mdpi");
			AdvertFragment advert = new AdvertFragment();
			// onCreateView is called directly, with no container and no saved state, so the
			// fragment is never attached; the URL is read from the WebView it returns.
			WebView page = (WebView) advert.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
			advert.showAdvertForPlacement(RuntimeEnvironment.getApplication(), AdvertFragment.PLACEMENT_MAPS);
			for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) Idle.step();
			// On failure the message names the width and the URL that was loaded.
			assertTrue(wk[0] + " " + shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("size=" + wk[1]));
		}
	}
}

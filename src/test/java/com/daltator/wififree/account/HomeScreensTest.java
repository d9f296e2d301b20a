/*
 * Drives the welcome walkthrough and HomeActivity's account and settings screens through the
 * Screens helpers: clicks that idle the main looper, taps on laid-out views, and polling for
 * fragments that appear later. When a click starts another activity, the test reads the queued
 * intent from the shadow instead of launching it. Native graphics mode is needed because
 * filledDots reads pixels from the drawn page indicator. Prefs start empty, so each test stores
 * its own operator or login state.
 */
package com.daltator.wififree.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.daltator.wififree.R;
import com.daltator.wififree.home.AccountFragment;
import com.daltator.wififree.home.CustomMapFragment;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.SettingsFragment;
import com.daltator.wififree.home.WelcomeActivity;
import com.daltator.wififree.popups.LoginDialogActivity;
import com.daltator.wififree.popups.SignUpDialogActivity;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.WebViewActivity;

/** Welcome, and the menu's account and settings screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreensTest extends Screens {

	@Test
	public void welcomeDotsFollowTheWalkthroughAndButtonsLeadOn() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		// Page 0 fills only the first dot; after moving to page 2 only the third dot is filled.
		assertEquals("0", filledDots(welcome.findViewById(R.id.pageDots)));
		pager.setCurrentItem(2);
		assertEquals("2", filledDots(welcome.findViewById(R.id.pageDots)));
		// Each intent is read with next() before the following click, so every assertion sees the
		// intent its own click started; finishing and welcomeDone are checked after the tour
		// button, the last click.
		click(welcome, R.id.buttonRegister);
		assertEquals(SignUpDialogActivity.class.getName(), next(welcome).getComponent().getClassName());
		click(welcome, R.id.buttonLogin);
		assertEquals(LoginDialogActivity.class.getName(), next(welcome).getComponent().getClassName());
		click(welcome, R.id.buttonTour);
		assertEquals(HomeActivity.class.getName(), next(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		assertTrue(DaltatorPreferencesManager.getBooleanValue("welcomeDone"));
	}

	@Test
	public void accountPagesAndSupportFollowTheOperator() throws Exception {
		// Stored before Home opens; it decides the support phone, the user-zone, news and support
		// mail below.
		DaltatorPreferencesManager.setStringValue("operator", "fr.daltator.com");
		HomeActivity home = openFromMenu(R.string.menu_account);
		assertTrue(content(home) instanceof AccountFragment);
		assertEquals("Call support: +33 800 100 100", text(home, R.id.accountSupportPhoneButton));
		click(home, R.id.accountFaqButton);
		// FAQ and terms open as fragments inside Home under their tags, not as activities; their
		// lang stays en while the operator is French.
		assertTrue(loaded(home, HomeActivity.tagFAQAccount).startsWith("http://127.0.0.1:8089/pages/faq?lang=en"));
		home.onBackPressed();
		click(home, R.id.accountTermsButton);
		assertTrue(loaded(home, HomeActivity.tagTERMSAccount).startsWith("http://127.0.0.1:8089/pages/legal?lang=en"));
		home.onBackPressed();
		// Lets the pending back-stack pop run before the user-zone button is looked up and
		// clicked.
		ShadowLooper.idleMainLooper();
		click(home, R.id.accountUserZoneButton);
		// User zone and news start WebViewActivity with the page in its URL extra; the phone and
		// mail buttons start intents carrying the operator's support contact.
		Intent page = next(home);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/pages/userzone/fr.daltator.com", page.getStringExtra(WebViewActivity.URL));
		click(home, R.id.accountNewsButton);
		assertEquals("http://127.0.0.1:8089/pages/news/fr.daltator.com/en", next(home).getStringExtra(WebViewActivity.URL));
		click(home, R.id.accountSupportPhoneButton);
		assertEquals("tel:+33 800 100 100", next(home).getData().toString());
		click(home, R.id.accountSupportEmailButton);
		assertArrayEquals(new String[] { "support@fr.daltator.com" }, next(home).getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void settingsRowsFollowLoginAndLogoutClearsIt() throws Exception {
		HomeActivity home = openFromMenu(R.string.menu_settings);
		assertTrue(content(home) instanceof SettingsFragment);
		// Logged out, the list has 3 rows; -1 only lays out and returns it. Row 2 leads to the
		// welcome screen, row 1 to the feedback page.
		assertEquals(3, tapRow(home, -1).getCount());
		tapRow(home, 2);
		assertEquals(WelcomeActivity.class.getName(), next(home).getComponent().getClassName());
		tapRow(home, 1);
		assertEquals(home.getString(R.string.feedbackUrl), loaded(home, "tagFeedback"));

		// logged in while the feedback page shows: back on settings, the two login rows are there
		LoginTest.login("pro", "@daltator.com", "premium99");
		home.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Logged in, the list grows to 5 rows and positions shift: row 1 becomes the autologin row
		// and row 0 the logout row.
		assertEquals(5, tapRow(home, -1).getCount());
		// The box starts unchecked, and the pref read with default true gives false, so login
		// stored autologin as false; one tap stores true.
		CheckBox autologin = (CheckBox) tapRow(home, 1).getChildAt(1).findViewById(R.id.checkbox_right);
		assertFalse(autologin.isChecked());
		assertFalse(DaltatorPreferencesManager.getBooleanValue("autologin", true));
		tapRow(home, 1);
		assertTrue(DaltatorPreferencesManager.getBooleanValue("autologin", false));

		tapRow(home, 0);
		assertEquals(home.getString(R.string.logoutDone), ShadowToast.getTextOfLatestToast());
		// Every key must be absent, not merely emptied, since contains is checked; afterwards the
		// content frame shows the map again.
		for (String key : new String[] { "userLoggedIn", "premium", "username", "password", "operator",
				"LAST_USER_LOGGED_IN", "LAST_PASS_LOGGED_IN", "LAST_NETWORK_LOGGED_IN" }) {
			assertFalse(key, DaltatorPreferencesManager.getPreferencesManager(home).contains(key));
		}
		assertTrue(content(home) instanceof CustomMapFragment);
	}

	/**
	 * Takes the oldest started intent not yet read; each call consumes one, so calls must follow
	 * click order.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The sliding menu is toggled open first, then the row showing that string is tapped.
	 */
	private static HomeActivity openFromMenu(int item) {
		HomeActivity home = home();
		home.getSlidingMenu().toggle();
		tap(home, home.getString(item));
		return home;
	}

	private static Fragment content(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Lays the screen out, taps that row of the settings list (none if -1); returns the list. */
	private static ListView tapRow(HomeActivity home, int position) {
		// Layout first, so the list has child rows; performItemClick needs a real view from
		// getChildAt(position).
		layout(home);
		ListView list = (ListView) content(home).getView().findViewById(android.R.id.list);
		if (position >= 0) {
			// The row's id equals its position; idling lets the click's work, such as replacing
			// the fragment or starting an activity, finish before the caller checks.
			list.performItemClick(list.getChildAt(position), position, position);
			ShadowLooper.idleMainLooper();
		}
		return list;
	}

	/** The URL loaded by the web page shown under that tag, once it shows. */
	private static String loaded(final HomeActivity home, final String tag) throws Exception {
		until(tag, new Callable<Boolean>() {
			public Boolean call() {
				// Both sides can be null before the page shows, so a non-null content is required;
				// the tag match ensures the shown fragment is the new page, not the one it
				// replaced.
				return content(home) != null && content(home) == home.getSupportFragmentManager().findFragmentByTag(tag);
			}
		});
		// The page's first WebView; its shadow records the last URL passed to loadUrl.
		return shadowOf(find(content(home).getView(), WebView.class, null)).getLastLoadedUrl();
	}

	/** Draws the indicator; returns the dots whose centres are filled, e.g. "2". */
	private static String filledDots(View dots) {
		// Exact 400 by 40 pixels, so the indicator's centre is at x=200 and y=20.
		dots.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		dots.layout(0, 0, 400, 40);
		Bitmap bitmap = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
		dots.draw(new Canvas(bitmap));
		float d = dots.getResources().getDisplayMetrics().density; // 4 dots: radius 4dp, 8dp apart
		String filled = "";
		for (int i = 0; i < 4; i++) {
			// Four 8dp dots with 8dp gaps span 56dp, so the first dot starts 28dp left of the
			// centre, its centre is 4dp further, and each next centre is 16dp on. At density 1 the
			// probes are x=176, 192, 208 and 224; a pixel with any alpha there counts as filled.
			filled += Color.alpha(bitmap.getPixel((int) (200 - 28 * d + 4 * d + i * 16 * d), 20)) > 0 ? i : "";
		}
		return filled;
	}
}

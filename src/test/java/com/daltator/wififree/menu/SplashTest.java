/*
 * Runs Splash2Activity against the backend's app versions, which the After hook resets to "1.0"
 * and "1.0". The upgrade test sets three version pairs in turn: a forced update dialog, an
 * optional one whose Continue moves on to WelcomeActivity, and a matching reply that opens the
 * next screen with no new dialog. The other tests check that Back during the splash opens nothing,
 * that a later launch goes through InterstitialWebView to Home, and how
 * UpgradeResponseModelWrapper parses replies. Waits go through Idle.step and Idle.next, at most 80
 * steps each.
 */
package com.daltator.wififree.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.daltator.wififree.R;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.InterstitialWebView;
import com.daltator.wififree.home.Splash2Activity;
import com.daltator.wififree.home.WelcomeActivity;
import com.daltator.wififree.models.UpgradeResponseModel;
import com.daltator.wififree.models.UpgradeResponseModelWrapper;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** The splash's upgrade check and its hand-off to Home through the interstitial advert. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Backend backend;

	@Before
	public void device() {
		backend = Idle.freshDevice();
	}

	@After
	public void currentVersion() {
		backend.setAppVersions("1.0", "1.0");
	}

	@Test
	public void upgradeCheckForcesOffersOrGoesOn() throws Exception {
		// The app is 1.0: below the minimum the update is forced, Upgrade and Close
		backend.setAppVersions("2.0", "1.5");
		Dialog forced = upgradeDialogOf(Robolectric.buildActivity(Splash2Activity.class).setup().get());
		// The dialog text carries the newest version, "2.0".
		assertTrue(((TextView) forced.findViewById(R.id.upgradeText)).getText().toString().contains("2.0"));
		assertEquals(View.VISIBLE, forced.findViewById(R.id.upgradeButton).getVisibility());
		assertEquals(View.VISIBLE, forced.findViewById(R.id.upgradeCloseButton).getVisibility());
		assertEquals(View.GONE, forced.findViewById(R.id.upgradeContinueButton).getVisibility());
		// A dismissed dialog is no longer showing, so the next search cannot pick it up again.
		forced.dismiss();

		// above it the update is offered: Upgrade and Continue, which goes on
		backend.setAppVersions("2.0", "1.0");
		// With the minimum now at 1.0, equal to the app's version, the update is only offered.
		Splash2Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		Dialog optional = upgradeDialogOf(splash);
		assertEquals(View.VISIBLE, optional.findViewById(R.id.upgradeButton).getVisibility());
		assertEquals(View.GONE, optional.findViewById(R.id.upgradeCloseButton).getVisibility());
		optional.findViewById(R.id.upgradeContinueButton).performClick();
		assertEquals(WelcomeActivity.class.getName(), Idle.next(splash).getComponent().getClassName());
		optional.dismiss();

		// "ok": straight on, no dialog
		backend.setAppVersions("1.0", "1.0");
		// Counting the dialogs shown so far lets the check below prove that no new one appeared,
		// whatever earlier parts of the test showed.
		int shown = ShadowDialog.getShownDialogs().size();
		splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		assertNotNull(Idle.next(splash));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static Dialog upgradeDialogOf(Splash2Activity splash) throws InterruptedException {
		// Steps up to 80 times, about 8 s of sleeps, until the latest dialog is showing, has a
		// context but no owner activity, and holds upgradeText. The splash must not be finishing
		// at that point.
		for (int i = 0; i < 80; i++) {
			Idle.step();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == null
					&& dialog.getContext() != null && dialog.findViewById(R.id.upgradeText) != null) {
				assertFalse(splash.isFinishing());
				return dialog;
			}
		}
		fail("no upgrade dialog");
		// Never reached, since fail throws.
		return null;
	}

	@Test
	public void backDuringSplashOpensNoScreenLater() throws Exception {
		ActivityController<Splash2Activity> splash = Robolectric.buildActivity(Splash2Activity.class).setup();
		// Back right after setup finishes the splash; the controller then destroys it, and
		// Idle.next waits all 80 steps to confirm that no pending timer starts another screen.
		splash.get().onBackPressed();
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		assertNull(Idle.next(splash.get()));
	}

	@Test
	public void laterLaunchShowsInterstitialAdvertThenHome() throws Exception {
		// With welcomeDone set, the splash goes to the interstitial instead of the welcome screen,
		// and it records interstitial_shown.
		DaltatorPreferencesManager.setBooleanValue("welcomeDone", true);
		Splash2Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		Intent next = Idle.next(splash);
		assertEquals(InterstitialWebView.class.getName(), next.getComponent().getClassName());
		assertTrue(DaltatorPreferencesManager.getBooleanValue("interstitial_shown"));

		InterstitialWebView advert = Robolectric.buildActivity(InterstitialWebView.class, next).setup().get();
		WebView page = (WebView) ((ViewGroup) advert.findViewById(R.id.advertLayout)).getChildAt(0);
		for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) Idle.step();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("placement=152"));

		// The close button starts Home and finishes the advert screen.
		advert.findViewById(R.id.closeInterstitialButton).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(advert).getNextStartedActivity().getComponent().getClassName());
		assertTrue(advert.isFinishing());
	}

	@Test
	public void upgradeReplyParsing() throws Exception {
		// The same parser instance handles all three replies in turn.
		UpgradeResponseModelWrapper parser = new UpgradeResponseModelWrapper();
		parser.parseUpgradeResponse("{\"status\":\"ok\"}");
		// An "ok" status is a version match, and the model reports no error.
		assertTrue(parser.getVersionMatchesServer());
		assertEquals("ok", parser.getResponseM().getStatus());
		assertFalse(parser.getResponseM().isError());

		// An "update" status fills the message, the update URL and the force flag from the nested
		// info object.
		parser.parseUpgradeResponse("{\"status\":\"update\",\"info\":{\"message\":\"New\",\"urlToUpdate\":\"market://x\",\"forceUpdate\":false}}");
		UpgradeResponseModel update = parser.getResponseM();
		assertFalse(parser.getVersionMatchesServer());
		assertEquals("update", update.getStatus());
		assertEquals("New", update.getMessage());
		assertEquals("market://x", update.getUrlToUpdate());
		assertFalse(update.isForceUpdate());

		// not "ok" and no info: the reply is refused
		try {
			parser.parseUpgradeResponse("{\"status\":\"update\"}");
			fail();
		} catch (JSONException expected) {
			// The version flag still reads false after the refused reply.
			assertFalse(parser.getVersionMatchesServer());
		}
	}
}

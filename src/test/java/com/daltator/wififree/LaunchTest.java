/*
 * Runs the launcher intent twice through AppStart.run, with StandInServers started before the
 * test. The first run must end on the welcome walkthrough with its four pages and must store
 * welcomeDone. The second run, made after that flag is stored, must end on the interstitial
 * instead. Closing the interstitial only records a started intent, which AppStart.run then follows
 * to HomeActivity, where both the content and the menu frames must hold fragments.
 */
package com.daltator.wififree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltator.wififree.home.CustomMapFragment;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.InterstitialWebView;
import com.daltator.wififree.home.WelcomeActivity;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void servers() {
		StandInServers.start();
	}

	@Test
	public void firstLaunchShowsWelcomeWalkthroughThenLaterLaunchOpensHome() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity first = AppStart.run(launcher);
		assertEquals(WelcomeActivity.class, first.getClass());
		ViewPager pager = (ViewPager) first.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(DaltatorPreferencesManager.getBooleanValue("welcomeDone"));

		// Same intent as the first launch; only the stored welcomeDone flag differs, and it must
		// lead to another screen.
		Activity later = AppStart.run(launcher);
		assertEquals(InterstitialWebView.class, later.getClass());
		later.findViewById(R.id.closeInterstitialButton).performClick();
		// The close click only queues the intent; run builds it and keeps following until a screen
		// waits.
		HomeActivity home = (HomeActivity) AppStart.run(shadowOf(later).getNextStartedActivity());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CustomMapFragment);
		assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame));
	}
}

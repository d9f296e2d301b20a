/*
 * Checks HomeActivity's sliding menu on phone and tablet layouts, Back from each kind of content,
 * the rebuild after recreate, and the share dialog. startHome keeps the ActivityController so a
 * test can recreate the activity later. press fills in the menu list's rows, clicks the view whose
 * text matches a string resource, then flushes fragment transactions and steps the looper so the
 * new content is in place. content() reads content_frame without flushing, so callers flush first
 * whenever a change is pending.
 */
package com.daltator.wififree.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.actionbarsherlock.app.ActionBar;
import com.daltator.wififree.R;
import com.daltator.wififree.home.AccountFragment;
import com.daltator.wififree.home.ChannelsFragment;
import com.daltator.wififree.home.CustomMapFragment;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.PassWallet;
import com.daltator.wififree.home.SettingsFragment;
import com.daltator.wififree.messages.MessagesFragment;
import com.daltator.wififree.popups.ShareDialogActivity;
import com.daltator.wififree.utils.WebViewFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/** HomeActivity's sliding menu, its buttons, Back, and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	private HomeActivity home;
	private ActivityController<HomeActivity> controller;

	@Before
	public void device() throws Exception {
		Idle.freshDevice();
	}

	private HomeActivity startHome() throws InterruptedException {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		// One step after setup lets the work that the start posted run before any assertion.
		Idle.step();
		return home;
	}

	private Fragment content() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void press(int menuText) throws InterruptedException {
		// populateItems makes the ListView build its row views, so the recursive text search can
		// reach buttons that live in list rows.
		shadowOf((ListView) home.findViewById(R.id.channelList)).populateItems();
		View button = Idle.withText(home.getSlidingMenu().getMenu(), menuText);
		button.performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		Idle.step();
	}

	@Test
	public void homeButtonSlidesMenuWhoseButtonsOpenTheirScreens() throws Exception {
		startHome();
		SlidingMenu menu = home.getSlidingMenu();
		assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertFalse(menu.isMenuShowing());
		// Each click on the home item toggles the menu: the first shows it, the second hides it.
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(menu.isMenuShowing());
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertFalse(menu.isMenuShowing());

		// The two arrays pair up by index: each button's string must open the screen class at the
		// same position, and the menu must be closed after every press.
		int[] buttons = { R.string.menu_messages, R.string.menu_account, R.string.menu_settings, R.string.menu_wallet, R.string.menu_map };
		Class<?>[] screens = { MessagesFragment.class, AccountFragment.class, SettingsFragment.class, PassWallet.class, CustomMapFragment.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.showMenu();
			press(buttons[i]);
			assertEquals(screens[i], content().getClass());
			assertFalse(menu.isMenuShowing());
		}
		// Ending on the map leaves the back stack empty.
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsMenuFixedBesideContent() throws Exception {
		startHome();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof ChannelsFragment);
		assertTrue(home.findViewById(R.id.menu_frame).isShown());
		assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertNull(home.getSlidingMenu().getParent());
		// The search runs inside menu_frame, since on this layout the menu buttons are shown in
		// place there.
		View settings = Idle.withText(home.findViewById(R.id.menu_frame), home.getString(R.string.menu_settings));
		settings.performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(content() instanceof SettingsFragment);
	}

	@Test
	public void backClosesMenuPopsContentReturnsToMapAndFinishesOnMap() throws Exception {
		startHome();
		home.getSlidingMenu().showMenu();
		// The first Back only closes the open menu.
		home.onBackPressed();
		assertFalse(home.getSlidingMenu().isMenuShowing());
		assertFalse(home.isFinishing());

		// content kept out of the back stack (a channel's): Back builds the map again
		ListView channels = (ListView) home.findViewById(R.id.channelList);
		// Row 2 is a channel, since row 0 is the header.
		channels.performItemClick(null, 2, 2);
		home.getSupportFragmentManager().executePendingTransactions();
		assertFalse(content() instanceof CustomMapFragment);
		home.onBackPressed();
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(content() instanceof CustomMapFragment);
		assertFalse(home.isFinishing());

		home.getSlidingMenu().showMenu();
		press(R.string.menu_settings);
		// Settings adds one back stack entry, so Back pops it, the map returns with the list
		// action visible and the map action hidden, and the activity stays open.
		assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
		home.onBackPressed();
		home.getSupportFragmentManager().executePendingTransactions();
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(content() instanceof CustomMapFragment);
		assertTrue(home.actionButtonShowList.isVisible());
		assertFalse(home.actionButtonShowMap.isVisible());
		assertFalse(home.isFinishing());

		// With the map shown and the back stack empty, Back finishes the activity.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void recreatedHomeKeepsOneMenuItsContentAndBackStack() throws Exception {
		startHome();
		home.getSlidingMenu().showMenu();
		press(R.string.menu_settings);
		// recreate tears the activity down and builds a new one from saved state, so get() must be
		// called again; the old reference points at the destroyed instance.
		controller.recreate();
		home = controller.get();
		Idle.step();

		int menus = 0;
		// Counting ChannelsFragment instances among all fragments shows that the restore left
		// exactly one menu.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChannelsFragment) menus++;
		}
		assertEquals(1, menus);
		// the restored settings stay shown and still open their screens (row 1 logged out: feedback)
		assertTrue(content() instanceof SettingsFragment);
		((ListView) content().getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(content() instanceof WebViewFragment);

		// The first Back pops the web page and the second pops settings, which leaves the map
		// without finishing.
		home.onBackPressed();
		home.onBackPressed();
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(content() instanceof CustomMapFragment);
		assertFalse(home.isFinishing());
	}

	@Test
	public void shareListsTextAppsAndSendsToTheChosenOne() throws Exception {
		// Registers a single activity that accepts ACTION_SEND of text/plain, labelled "Notes", so
		// the share list is expected to hold exactly one entry.
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NewNote");
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
		info.nonLocalizedLabel = "Notes";
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, filter);

		startHome();
		home.getSlidingMenu().showMenu();
		press(R.string.menu_share);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), started.getComponent().getClassName());

		// Robolectric only records started intents, so the share screen is built by hand from the
		// captured intent.
		ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, started).setup().get();
		// The app list is the first child of dialogContent.
		ListView apps = (ListView) ((android.view.ViewGroup) share.findViewById(R.id.dialogContent)).getChildAt(0);
		assertEquals(1, apps.getAdapter().getCount());
		shadowOf(apps).populateItems();
		assertTrue(Idle.withText(apps, "Notes") != null);
		// Clicking row 0 sends ACTION_SEND to the Notes component, with the shareApp string as its
		// text.
		apps.performItemClick(null, 0, 0);
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(notes, sent.getComponent());
		assertEquals(home.getString(R.string.shareApp), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}

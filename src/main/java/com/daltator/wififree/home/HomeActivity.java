/*
 * Hosts the app's screens. content_frame holds one main screen at a time (map, hotspot list,
 * messages, account, settings, wallet and their details), and menu_frame holds the
 * ChannelsFragment menu. On phones the menu sits in a sliding drawer; on tablets no drawer is
 * attached, so the menu is locked. Every content change goes through setContentFragment, which
 * works out appState from the fragment's class. appState then decides which action-bar button is
 * shown and what Back does. onCreate starts a messages fetch and registers a wifi state receiver,
 * which onDestroy unregisters; fragments get this activity as their HomeController on creation or
 * in onAttachFragment.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.daltator.wififree.R;
import com.daltator.wififree.connectors.DaltatorWifiReceiver;
import com.daltator.wififree.db.GOWEXDDBBListener;
import com.daltator.wififree.messages.Message;
import com.daltator.wififree.messages.MessageController;
import com.daltator.wififree.messages.MessagesDBHelper;
import com.daltator.wififree.messages.MessagesFragment;
import com.daltator.wififree.messages.MessagesGetterTask;
import com.daltator.wififree.popups.ShareDialogActivity;
import com.daltator.wififree.task.TaskObserver;
import com.daltator.wififree.utils.Constants;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HomeActivity extends SherlockFragmentActivity implements TaskObserver, HomeController,
MessagesGetterTask.MensajesUpdateCallback, GOWEXDDBBListener, MessageController {
	private ChannelsFragment channels_menu;
	/**
	 * The fragment last put in content_frame. replaceContent compares against it so that
	 * re-opening the screen already shown adds no transaction or back stack entry.
	 */
	private Fragment contentFragment;
	private SlidingMenu slideMenu;
	private FragmentManager fragmentManager;
	/**
	 * True on tablets, where the sliding menu is never attached; every toggle of the menu and
	 * every isMenuShowing query checks it first.
	 */
	private boolean isMenuLocked = true;
	private boolean isTablet = true;
	private PassWallet pass_wallet;
	private ActionBarManager actionBarManager;
	private static final String TAG_SETTINGS = "tagSettings";
	private static final String TAG_MENU_FRAGMENT = "tagMenuFragment";
	/**
	 * Public tags let other screens look fragments up through findFragmentByTag; the coupon detail
	 * finds the wallet by the literal value of tagPassWallet, so the two must stay equal.
	 */
	public static final String tagMap = "tagMap";
	public static final String tagMapList = "tagMapList";
	public static final String tagTERMSAccount = "taTERMSAccount";
	public static final String tagFAQAccount = "tagFAQAccount";
	public static final String tagMessages = "tagMessages";
	public static final String tagMessageDetail = "messageDetail";
	public static final String tagCouponDetail = "couponDetail";
	public static final String tagPassWallet = "tagPassWallet";
	public static final String tagFeedback = "tagFeedback";
	private static final String TAG_ACCOUNT = "tagAccount";
	/**
	 * Key under which onSaveInstanceState stores appState.
	 */
	private static final String SAVESTATE_STATE = "CurrentState";
	private HotspotsListFragment hotspotsListFragment;
	/**
	 * Set while the hotspot list is shown through the list button, and cleared by the map button
	 * and by returnToHome.
	 */
	public boolean showMapAsList = false;

	/**
	 * Ids of the two action-bar items; onOptionsItemSelected switches on them beside
	 * android.R.id.home.
	 */
	private static final int ACTION_BUTTON_SHOW_LIST_ID = 10000;
	private static final int ACTION_BUTTON_SHOW_MAP_ID = 10001;

	/**
	 * Static, so one thread serves every HomeActivity instance; messages fetches queued by
	 * successive onCreate calls run one at a time in submission order.
	 */
	private static final ScheduledExecutorService worker =
			Executors.newSingleThreadScheduledExecutor();
	/**
	 * Holds one of the HomeController STATE_ values; setContentFragment and returnToHome write it,
	 * and prepareActionButtons and onBackPressed read it.
	 */
	public int appState = HomeController.STATE_SHOWING_MAP;

	private DaltatorWifiReceiver broadcastReceiver;
	
	/**
	 * These stay null until onCreateOptionsMenu has run, and prepareActionButtons dereferences the
	 * list and map items.
	 */
	public MenuItem actionButtonShowList;
	public MenuItem actionButtonShowMap;
	public MenuItem actionButtonOpenWallet;
	public MenuItem actionButtonShare;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Process-wide AQuery settings, set before super.onCreate: a network request limit of 8
		// and bitmap caches of 20 icons and 40 images in RAM.
		AjaxCallback.setNetworkLimit(8);

		// CACHE Control. ************************************************
		BitmapAjaxCallback.setIconCacheLimit(20); // Internal CACHE in RAM (number of Bitmap stored)
		BitmapAjaxCallback.setCacheLimit(40); // Internal CACHE in RAM (number of Bitmap stored)
		BitmapAjaxCallback.setPixelLimit(160000);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		super.onCreate(savedInstanceState);

		// ActionBar manager
		actionBarManager = new ActionBarManager(this);

		// Initialize the preferences manager
		DaltatorPreferencesManager.initialize(this);

		/*
		 * First we create the slidingmenu of the layout
		 */
		slideMenu = new SlidingMenu(this);
		// The sliding menu is created on both kinds of device, but only the phone branch attaches
		// it to the window.
		slideMenu.setMode(SlidingMenu.LEFT);
		fragmentManager = getSupportFragmentManager();
		// A pop (Back, or a screen leaving itself) shows what content_frame holds now.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// This keeps contentFragment and appState in step after pops made outside
				// replaceContent, such as Back or the coupon detail's popBackStack after a delete.
				setContentFragment(fragmentManager.findFragmentById(R.id.content_frame));
			}
		});

		/*
		 * We try to set the content view, depending of the screensize
		 */

		if (DaltatorUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			setContentView(R.layout.content_frame);
			isMenuLocked = true;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.content_frame);
			isMenuLocked = false;
			// Phone: the drawer wraps the whole window and inflates menu_frame. TOUCHMODE_NONE
			// means swipes over the content do not open it, so the home button toggles it through
			// openPreferences.
			slideMenu.attachToActivity(this,
					SlidingMenu.SLIDING_WINDOW);
			slideMenu.setMenu(R.layout.menu_frame);
			getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.slide_shadow);
			getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu()
			.setBehindWidthRes(R.dimen.slidingmenu_offset);
			getSlidingMenu().setSlidingEnabled(true);

		}

		// A recreated activity gets its menu fragment back from the framework; only a first start adds one.
		channels_menu = (ChannelsFragment) fragmentManager.findFragmentByTag(TAG_MENU_FRAGMENT);
		if (channels_menu == null) {
			channels_menu = new ChannelsFragment();
			channels_menu.setHomeController(this);
			fragmentManager.beginTransaction()
			.add(R.id.menu_frame, channels_menu, TAG_MENU_FRAGMENT).commit();
		}
		// Runs on every onCreate, recreations included. The URL is the base messages URL followed
		// by the notifications path, and the device id comes from preferences; this activity is
		// passed as both task observer and callback.
		new MessagesGetterTask(false, this, this, DaltatorPreferencesManager.getStringValue("DEVICE_UDID")).executeOnExecutor(worker, getString(R.string.messagesURL) + getString(R.string.URL_GET_NOTIFICATIONS));

		/*
		 * Show map fragment
		 */
		CustomMapFragment customMapFragment = (CustomMapFragment) fragmentManager.findFragmentByTag(tagMap);
		// The map fragment restored under its tag is reused; a new one is only put on screen on a
		// first start.
		if (customMapFragment == null) {
			customMapFragment = new CustomMapFragment();
			customMapFragment.setHomeController(this);
		}

		if (savedInstanceState == null) {
			appState = HomeController.STATE_SHOWING_MAP;

			// A first start shows the map; nothing has been restored into content_frame.
			fragmentManager.beginTransaction().replace(R.id.content_frame, customMapFragment, tagMap).commit();
		} else {
			// A recreated activity keeps the content and back stack the framework has restored.
			setContentFragment(fragmentManager.findFragmentById(R.id.content_frame));
		}
		// On phones this closes the drawer if it is open.
		showContent();

		// Start the broadcast receiver to manage the connection and disconnection of daltator wifi
		try {
			// The receiver hears wifi network state changes while this activity lives; a failure
			// to register is only logged.
			broadcastReceiver = new DaltatorWifiReceiver();
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			registerReceiver(broadcastReceiver, intentFilter);
		} catch (final Exception e) {
			Ln.e(e, "HomeActivity: Error while starting Broadcast Receiver");
		}
	}

	@Override
	public void onAttachFragment(final Fragment fragment) {
		super.onAttachFragment(fragment);
		// Fragments the framework restores after a recreation get this activity as their controller.
		if (fragment instanceof HomeFragment) {
			((HomeFragment) fragment).setHomeController(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// appState is written as an int under SAVESTATE_STATE.
		outState.putInt(SAVESTATE_STATE, appState);
	}

	@Override
	public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy. AQuery's disk cache is trimmed in
		// the background only when this activity is the task root: once it grows past
		// MAX_IMAGE_CACHE_SIZE it is cut down to TARGET_IMAGE_CACHE_SIZE.
		actionBarManager.finalize();
		if(broadcastReceiver!=null){
			unregisterReceiver(broadcastReceiver);
		}

		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this, Constants.MAX_IMAGE_CACHE_SIZE, Constants.TARGET_IMAGE_CACHE_SIZE);
		}

		super.onDestroy();

	}

	@Override
	public void onLowMemory() {
		// This drops AQuery's in-memory bitmap caches; images are fetched again the next time they
		// are used.
		BitmapAjaxCallback.clearCache();
	}

	@Override
	protected void onResume() {
		// The action bar manager is told before super.onResume runs.
		actionBarManager.onHomeActivityResumed();
		super.onResume();
	}

	/**
	 * The View parameter lets this method serve as a click handler for the menu entries.
	 */
	public void channels_map_pressed(final View v) {
		returnToHome();
	}

	public void channels_msgs_pressed(final View v) {
		// The tagged instance is reused when one exists; a new one gets this activity as its
		// controller. The two-argument replaceContent pushes a back stack entry named by the tag.
		MessagesFragment messagesFragment = (MessagesFragment) fragmentManager
				.findFragmentByTag(tagMessages);
		if (messagesFragment == null) {
			messagesFragment = new MessagesFragment();
			messagesFragment.setHomeController(this);
		}
		replaceContent(messagesFragment, tagMessages);
	}

	public void channels_account_pressed(final View v) {


		AccountFragment accountFragment = (AccountFragment) fragmentManager
				.findFragmentByTag(TAG_ACCOUNT);
		if (accountFragment == null) {
			accountFragment = new AccountFragment();
			accountFragment.setHomeController(this);
		}
		replaceContent(accountFragment, TAG_ACCOUNT);
	}

	public void channels_settings_pressed(final View v) {
		openSettings();
	}

	public void openPreferences() {
		Ln.v("OpenPreferences");
		// On tablets this only logs, because no drawer exists.
		if (!isMenuLocked) {
			getSlidingMenu().toggle();
		}
	}

	public void openShareAppPressed(final View v) {
		final Intent intent = new Intent(this, ShareDialogActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareApp));
		startActivity(intent);
	}

	/**
	 * Goes back to the map from anywhere. appState is set first so that prepareActionButtons shows
	 * the list button. The back stack is then emptied and a fresh map is added without a back
	 * stack entry, so Back on the map finishes the activity. For example, wallet then coupon
	 * detail leaves 2 entries; both are popped, then the map replaces the detail.
	 */
	public void returnToHome() {

		Ln.d("Return to home");
		System.gc();

		appState = HomeController.STATE_SHOWING_MAP;

		showMapAsList = false;

		prepareActionButtons();

		final CustomMapFragment customMapFragment = new CustomMapFragment();
		customMapFragment.setHomeController(this);

		cleanFullBackStack();

		replaceContent(customMapFragment, false, tagMap);
	}

	@Override
	public void openSettings() {
		// Same lookup-or-create pattern as the menu handlers, with a back stack entry under
		// TAG_SETTINGS.
		SettingsFragment settingsFragment = (SettingsFragment) fragmentManager
				.findFragmentByTag(TAG_SETTINGS);

		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
			settingsFragment.setHomeController(this);
		}

		replaceContent(settingsFragment, TAG_SETTINGS);
	}


	public void showContent() {
		if (!isMenuLocked && getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		}
	}

	/**
	 * This form always adds a back stack entry.
	 */
	public void replaceContent(final Fragment newFrg, final String tag) {
		this.replaceContent(newFrg, true, tag);
	}

	@SuppressLint("NewApi")
	public void replaceContent(final Fragment newFrg,
			final boolean addToBackstack, final String tag) {
		// A null fragment, or the one already shown, does nothing. For example, pressing Messages
		// twice finds the same tagged instance the second time, and no duplicate entry is pushed.
		if ((newFrg != null) && (contentFragment != newFrg)) {
			// appState is updated before the commit, so the prepareActionButtons call below
			// already sees the new screen even though commit runs later.
			setContentFragment(newFrg);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			// With a null tag the fragment is added untagged, so findFragmentByTag cannot return
			// it.
			if (tag != null) {
				transaction.replace(R.id.content_frame, contentFragment, tag);
			} else {
				transaction.replace(R.id.content_frame, contentFragment);
			}
			if (addToBackstack) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
			prepareActionButtons();
			showContent();
		}
	}

	private void setContentFragment(final Fragment newFrg) {
		contentFragment = newFrg;

		if (newFrg instanceof CustomMapFragment) {
			appState = HomeController.STATE_SHOWING_MAP;
		} else if (newFrg instanceof HotspotsListFragment) {
			appState = HomeController.STATE_SHOWING_HOTSPOT_LIST;
		} else {
			appState = HomeController.STATE_SHOWING_CONTENT;
		}
	}

	@SuppressLint({ "NewApi", "NewApi" })
	public void replaceFragment(final int fragmentID, final Fragment newFrag, final boolean addToBackstack,
			final String tag) {
		// Replaces into any container id; when that container is not in the current layout,
		// nothing happens. Unlike replaceContent, this leaves contentFragment and appState
		// untouched and pushes an unnamed back stack entry.
		View containerView = null;
		try {
			containerView = findViewById(fragmentID);
		} catch (final Exception e) {
			Ln.e(e, "Error replacing the fragment.");
		}
		if (containerView != null) {
			final FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(fragmentID, newFrag, tag);
			if (addToBackstack) {
				transaction.addToBackStack(null);
			}
			transaction.commit();

			showContent();
		}
	}

	public void replaceContentMenu(final Fragment newFrg,
			final boolean addToBackstack) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// The replacement takes TAG_MENU_FRAGMENT, so the lookup in onCreate finds it after a
		// recreation.
		transaction.replace(R.id.menu_frame, newFrg, TAG_MENU_FRAGMENT);
		if (addToBackstack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
		showContent();
		prepareActionButtons();
	}

	@Override
	public void updateMessages(final int numMessagesAdded) {
		// The badge shows the count of unopened messages read from the database, whatever
		// numMessagesAdded says.
		final MessagesDBHelper dbhelper = MessagesDBHelper.getInstance(this);
		final ArrayList<Message> mensajeList = dbhelper.getAllUnopenedMessages();
		final int numUnopenedMessages = mensajeList.size();

		Ln.d("Unopened messages = " + numUnopenedMessages);

		channels_menu.setNumMessagesText(numUnopenedMessages);
	}

	@Override
	public void refreshUnreadMessages(final int count) {
		// Sets the badge to the count given, with no database read.
		channels_menu.setNumMessagesText(count);
	}

	public void openPassWalletPressed(final View v) {

		Ln.d("Open PassWallet");

		PassWallet walletFragment = (PassWallet) fragmentManager
				.findFragmentByTag(tagPassWallet);
		if (walletFragment == null) {
			walletFragment = new PassWallet();
			walletFragment.setHomeController(this);
		}
		replaceContent(walletFragment, tagPassWallet);
	}

	public SlidingMenu getSlidingMenu() {
		return this.slideMenu;
	}

	@Override
	public void onBackPressed() {
		// There are three cases. An open phone drawer is closed. On any screen but the map, a back
		// stack entry is popped, or returnToHome runs when there is none, for example on the
		// hotspot list, which is added without an entry. On the map the activity finishes.
		if (!isMenuLocked && getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		} else if (appState != HomeController.STATE_SHOWING_MAP) {
			// Not on the map: go back, or return to the map if the back stack is empty
			final FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				// The support FragmentActivity pops immediately, so the back stack listener has
				// already updated appState before prepareActionButtons runs below.
				super.onBackPressed();
			} else {
				returnToHome();
			}
		} else {
			finish();
		}

		prepareActionButtons();
	}

	@Override
	public Fragment findFragmentByTag(final String tag) {
		// Fragments such as the coupon detail use this to reach other screens by tag.
		return fragmentManager.findFragmentByTag(tag);
	}

	@Override
	public void cleanBackStack(final int numFragmentsToLeave) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// With 0, entries are popped one at a time and at once until none are left; each pop runs
		// the back stack listener.
		if (numFragmentsToLeave == 0) {
			try {
				while (fragmentManager.getBackStackEntryCount() > numFragmentsToLeave) {
					fragmentManager.popBackStackImmediate();
				}
			} catch (final Exception e) {
				Ln.e(e, "Error cleaning the back stack.");
			}
		} else {
			try {
				// Each pass pops every entry above the bottom one, since flag 0 keeps the named
				// entry. With more than numFragmentsToLeave entries, one pass therefore leaves 1:
				// for example, 4 entries and a value of 2 end with 1.
				while (fragmentManager.getBackStackEntryCount() > numFragmentsToLeave) {
					fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(),
							0);
				}
			} catch (final Exception e) {
				Ln.e(e, "Error cleaning the back stack.");
			}
		}

	}

	@Override
	public void cleanFullBackStack() {
		// Used by returnToHome before it puts the map back.
		cleanBackStack(0);
	}

	@Override
	public void notifyDefaultHotspotsChanged() {
	}

	public ActionBarManager getActionBarManager() {
		return actionBarManager;
	}

	@Override
	public void changeAppState(final int newState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The list item starts visible and the map item hidden; prepareActionButtons then matches
		// them to appState.
		actionButtonShowList = menu.add(
				Menu.NONE, ACTION_BUTTON_SHOW_LIST_ID, Menu.NONE, getResources().getString(R.string.actionbar_button_list_mode));
		actionButtonShowList.setIcon(R.drawable.icon_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		actionButtonShowList.setVisible(true);

		actionButtonShowMap = menu.add(
				Menu.NONE, ACTION_BUTTON_SHOW_MAP_ID, 1, getResources().getString(R.string.actionbar_button_map_mode));
		actionButtonShowMap.setIcon(R.drawable.icon_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		actionButtonShowMap.setVisible(false);

		prepareActionButtons();

		return super.onCreateOptionsMenu(menu);
	}

	private void prepareActionButtons() {

		// The map shows the list button; any other screen, the hotspot list included, shows the
		// map button.
		if(appState == HomeController.STATE_SHOWING_MAP) {
			actionButtonShowList.setVisible(true);
			actionButtonShowMap.setVisible(false);
		} else {
			actionButtonShowList.setVisible(false);
			actionButtonShowMap.setVisible(true);
		}

		// The home connection is set to false on tablets and true on phones.
		if(isMenuLocked) {
			// Tablet view
			getActionBarManager().setHomeConnection(false);
		} else {
			getActionBarManager().setHomeConnection(true);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		Ln.d("Menu Option Selected " + item);

		// The list branch needs the map's shown hotspots, so a map is looked up, or made, before
		// the switch.
		CustomMapFragment customMapFragment = (CustomMapFragment) fragmentManager.findFragmentByTag(tagMap);
		if (customMapFragment == null) {
			customMapFragment = new CustomMapFragment();
			customMapFragment.setHomeController(this);
		}

		switch (item.getItemId()) {

		/*
		 * Show menu
		 */
		case android.R.id.home:
			openPreferences();
			break;
		/*
		 * Show map as list
		 */
		case ACTION_BUTTON_SHOW_LIST_ID:

			hotspotsListFragment = (HotspotsListFragment) fragmentManager
					.findFragmentByTag(tagMapList);
			if (hotspotsListFragment == null) {
				hotspotsListFragment = new HotspotsListFragment();
				hotspotsListFragment.setHomeController(this);
			}

			// The list shows the hotspots the map currently has.
			hotspotsListFragment.setHotspotToShow(customMapFragment.getShownHotspots());
			actionButtonShowMap.setVisible(true);
			actionButtonShowList.setVisible(false);
			showMapAsList = true;
			// The list is added without a back stack entry and without a tag, so Back from it
			// finds no entry and calls returnToHome.
			replaceContent(hotspotsListFragment, false, null);

			break;

			/*
			 * Return to map
			 */
		case ACTION_BUTTON_SHOW_MAP_ID:

			actionButtonShowMap.setVisible(false);
			actionButtonShowList.setVisible(true);
			showMapAsList = false;
			// returnToHome builds a new map rather than reusing the tagged one.
			returnToHome();

			break;

		default:
			Ln.e("Error opening the options. Item id not recognized: "
					+ item.getItemId());
			break;

		}

		// False is returned for every item, handled or not.
		return false;
	}

	@Override
	public void taskCompleted(final AsyncTask<?, ?, ?> task, final Object result) {

	}

	@Override
	public void taskError(final AsyncTask<?, ?, ?> task, final int status, final Exception exception) {

	}

	@Override
	public void taskCancelled(final AsyncTask<?, ?, ?> task) {

	}

	@Override
	public void taskProgress(final AsyncTask<?, ?, ?> task, final int progress) {

	}
}

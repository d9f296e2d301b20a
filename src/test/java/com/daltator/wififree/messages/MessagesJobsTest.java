package com.daltator.wififree.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.daltator.wififree.R;
import com.daltator.wififree.home.CouponDetailFragment;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.PassWallet;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** The messages jobs as the user reaches them from HomeActivity's menu, on the backend's messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

	private Backend backend;
	private HomeActivity home;
	private MessagesDBHelper db;

	@Before
	public void device() throws Exception {
		MessagesDevice.fresh();
		backend = StandInServers.start();
		home = MessagesDevice.home();
		db = MessagesDBHelper.getInstance(home);
	}

	@After
	public void forgetStore() throws Exception {
		MessagesDevice.forget();
	}

	@Test
	public void startUpDownloadShowsUnreadBadge() throws Exception {
		TextView badge = (TextView) home.findViewById(R.id.numNewMessagesText);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
	}

	@Test
	public void badgeFollowsAMessageReadAndBackThenMessagesShowsTheListAgain() throws Exception {
		ListView list = openMessages();
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		home.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("2", ((TextView) home.findViewById(R.id.numNewMessagesText)).getText().toString());
		list = openMessages();
		assertTrue(list.isShown());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void downloadStoresChangesOnRefreshAndAfterRefreshMinutes() throws Exception {
		assertEquals("S", status(35));
		assertEquals("S", status(31));
		ShadowToast.reset();
		ListView list = openMessages();
		assertEquals(3, list.getAdapter().getCount());
		home.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(home.getString(R.string.no_new_messages), toast());
		assertEquals("no automatic refresh within MINUTES_TO_REFRESH", 1, ShadowToast.shownToastCount());

		MessagesDevice.serverStatus(35, Message.STATE_READ);
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MINUTE, -home.getResources().getInteger(R.integer.MINUTES_TO_REFRESH) - 1);
		DaltatorPreferencesManager.setStringValue("lastRequest", String.format("%tF %<tT", before));
		home.channels_map_pressed(null);
		ShadowToast.reset();
		openMessages();
		assertTrue(toast().endsWith(" " + home.getString(R.string.updated_messages)));
		assertEquals("R", status(35));
	}

	@Test
	public void listMarksReadDeletesOpensDetailAndQueuesMarks() throws Exception {
		ListView list = openMessages();
		home.findViewById(R.id.buttonEdit).performClick();
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 0);
		home.findViewById(R.id.buttonRead).performClick();
		assertEquals("R", status(14));
		assertEquals("S", status(22));
		assertEquals("R", status(35));
		list.performItemClick(null, 2, 0);
		home.findViewById(R.id.buttonTrash).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("D", status(35));
		home.findViewById(R.id.buttonDone).performClick();

		list.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		MessagesDetailFragment detail = (MessagesDetailFragment) home.findFragmentByTag("messageDetail");
		assertEquals("New hotspots in Malasana", ((TextView) detail.getView().findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("R", status(22));
		assertEquals(4, db.getAllUpdateRequests().size());
		assertEquals("S", backend.getMessageStatus(22));

		home.channels_map_pressed(null);
		list = openMessages();
		assertEquals(2, list.getAdapter().getCount());
		ShadowToast.reset();
		home.findViewById(R.id.buttonRefresh).performClick();
		toast();
		assertEquals(0, db.getAllUpdateRequests().size());
		assertEquals("R", backend.getMessageStatus(14));
		assertEquals("R", backend.getMessageStatus(22));
		assertEquals("D", backend.getMessageStatus(35));
	}

	@Test
	public void afterADeleteRowsStillActOnTheMessageShown() throws Exception {
		ListView list = openMessages();
		home.findViewById(R.id.buttonEdit).performClick();
		list.performItemClick(null, 0, 0);
		home.findViewById(R.id.buttonTrash).performClick();
		list.performItemClick(null, 1, 0);
		home.findViewById(R.id.buttonRead).performClick();
		assertEquals("S", status(22));
		assertEquals("R", status(35));
		home.findViewById(R.id.buttonDone).performClick();

		assertEquals("New hotspots in Malasana", MessagesDevice.rowTitle(list, 0));
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		MessagesDetailFragment detail = (MessagesDetailFragment) home.findFragmentByTag("messageDetail");
		assertEquals("New hotspots in Malasana", ((TextView) detail.getView().findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("R", status(22));
		assertEquals("D", status(14));
	}

	@Test
	public void walletOpensCouponAndDeletesIt() throws Exception {
		home.openPassWalletPressed(null);
		final ListView coupons = walletList(2);
		assertEquals("Cafe Central: 2x1 coffee", ((Message) coupons.getAdapter().getItem(1)).title);

		coupons.performItemClick(null, 1, 31);
		ShadowLooper.idleMainLooper();
		final CouponDetailFragment detail = (CouponDetailFragment) home.findFragmentByTag("couponDetail");
		View v = detail.getView();
		assertEquals("Cafe Central: 2x1 coffee", ((TextView) v.findViewById(R.id.couponTitle)).getText().toString());
		WebView description = (WebView) v.findViewById(R.id.couponDescription);
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Plaza del Angel"));
		final ImageView header = (ImageView) v.findViewById(R.id.background);
		MessagesDevice.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return header.getDrawable() != null;
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "geo:40.414,-3.700"));
		assertTrue(detail.isResumed()); // no app for the link: the coupon stays shown

		v.findViewById(R.id.deleteButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.delete_coupon_detail), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("D", status(31));
		ListView left = walletList(1);
		assertEquals("DALTATOR", ((Message) left.getAdapter().getItem(0)).title);
		assertEquals("D", backend.getMessageStatus(31));
		home.onBackPressed(); // the deleted coupon's detail is not behind the wallet
		ShadowLooper.idleMainLooper();
		assertTrue(home.findFragmentByTag("couponDetail") == null || !home.findFragmentByTag("couponDetail").isAdded());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void couponDeletedOnATabletLeavesTheWalletList() throws Exception {
		home.openPassWalletPressed(null);
		ListView coupons = walletList(2);
		coupons.performItemClick(null, 1, 31);
		ShadowLooper.idleMainLooper();
		CouponDetailFragment detail = (CouponDetailFragment) home.findFragmentByTag("couponDetail");
		detail.getView().findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("DALTATOR", ((Message) walletList(1).getAdapter().getItem(0)).title);
		assertFalse(detail.isAdded());
	}

	private ListView openMessages() throws Exception {
		home.channels_msgs_pressed(null);
		ShadowLooper.idleMainLooper();
		return (ListView) home.findViewById(R.id.listView1);
	}

	private ListView walletList(final int count) throws Exception {
		MessagesDevice.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PassWallet wallet = (PassWallet) home.findFragmentByTag("tagPassWallet");
				return wallet.isResumed() && wallet.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		});
		ListView list = (ListView) home.findViewById(R.id.couponsList);
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	/** The toast shown since the last ShadowToast.reset(), once the task has shown it. */
	private String toast() throws Exception {
		MessagesDevice.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	private String status(long token) {
		ArrayList<Message> all = db.getAllMessages();
		all.addAll(db.getAllCoupons());
		for (Message m : all) {
			if (m.idNotificationToken == token) {
				return m.getStatus();
			}
		}
		return null;
	}
}

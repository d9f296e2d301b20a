/*
 * Logs in through LoginDialogActivity against StandInServers: after a first launch, with mistakes
 * before the right password; as the premium account; and across pause, resume and recreate. The
 * network comes from the dialog's chooser, a DialogFragment tagged alertDialog listing networks by
 * position, or from the device country when no operator is stored. Results arrive after background
 * work, so toasts, prefs and the server's push token are awaited with Screens.until. login() is
 * also used by HomeScreensTest to reach the logged-in state.
 */
package com.daltator.wififree.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.R;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.WelcomeActivity;
import com.daltator.wififree.popups.LoginDialogActivity;
import com.daltator.wififree.popups.WebViewDialogActivity;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

public class LoginTest extends Screens {

	@Test
	public void loginFromFirstLaunchRefusesMistakesThenReachesHome() throws Exception {
		// The Backend handle lets the test read the push token that the server received.
		final Backend backend = StandInServers.start();
		final Activity welcome = AppStart.run(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		assertEquals(WelcomeActivity.class, welcome.getClass());
		click(welcome, R.id.buttonLogin);
		// The welcome click only queues the intent; the dialog is built from it here.
		final LoginDialogActivity login = Robolectric.buildActivity(LoginDialogActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();

		click(login, R.id.buttonNetwork);
		DialogFragment chooser = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("alertDialog");
		ListView networks = find(chooser.getDialog().getWindow().getDecorView(), ListView.class, null);
		// Position 3 is Spain; picking it shows only its domain part on the network button.
		assertEquals("Spain (@es.daltator.com)", networks.getAdapter().getItem(3));
		shadowOf(networks).performItemClick(3);
		assertEquals("@es.daltator.com", text(login, R.id.buttonNetwork));

		type(login, R.id.password, "wifi1234");
		click(login, R.id.login_accept_button);
		// With no user name the refusal toast is checked right after the click, with no wait for a
		// server reply; the wrong password below needs untilToast.
		assertEquals(login.getString(R.string.loginInsufficientData), ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "demo");
		type(login, R.id.password, "wifi123");
		click(login, R.id.login_accept_button);
		untilToast(login.getString(R.string.loginWrongUserOrPassword));
		assertFalse(DaltatorPreferencesManager.getBooleanValue("userLoggedIn"));

		type(login, R.id.password, "wifi1234");
		click(login, R.id.login_accept_button);
		untilToast(login.getString(R.string.loginOk));
		// Only the short name was typed: the stored username has the chosen network appended, and
		// the password is stored as typed.
		assertTrue(DaltatorPreferencesManager.getBooleanValue("userLoggedIn"));
		assertEquals("demo@es.daltator.com", DaltatorPreferencesManager.getStringValue("username"));
		assertEquals("wifi1234", DaltatorPreferencesManager.getStringValue("password"));
		assertFalse(DaltatorPreferencesManager.getBooleanValue("premium"));
		until("home", new Callable<Boolean>() { // ACTION_LOGIN closes the dialog, Welcome moves on
			public Boolean call() {
				return welcome.isFinishing() && login.isFinishing();
			}
		});
		// The login dialog intent was consumed earlier, so the next one welcome started is the
		// move to Home.
		assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		until("push token", new Callable<Boolean>() { // the splash's push token, sent for this user
			public Boolean call() {
				return backend.getToken("demo@es.daltator.com") != null;
			}
		});
		// The token the server holds for this user must equal the one kept in the GCM_TOKEN pref.
		assertEquals(DaltatorPreferencesManager.getStringValue("GCM_TOKEN"), backend.getToken("demo@es.daltator.com"));
	}

	@Test
	public void premiumLoginAndForgotPasswordPage() throws Exception {
		Activity login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		// no operator stored: the device's country (US) picks the network and its pages
		assertEquals("@us.daltator.com", text(login, R.id.buttonNetwork));
		// Forgot password starts a dialog activity whose url extra is the recovery page of the
		// current network.
		click(login, R.id.buttonForgotPassword);
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8089/pages/recover/us.daltator.com", page.getStringExtra("url"));
		assertEquals(WebViewDialogActivity.class.getName(), page.getComponent().getClassName());
		click(login, R.id.buttonNetwork); // France picked in the chooser: its page
		DialogFragment chooser = (DialogFragment) ((LoginDialogActivity) login).getSupportFragmentManager().findFragmentByTag("alertDialog");
		// Position 2 is France; the next forgot-password click must use this new choice.
		shadowOf(find(chooser.getDialog().getWindow().getDecorView(), ListView.class, null)).performItemClick(2);
		click(login, R.id.buttonForgotPassword);
		assertEquals("http://127.0.0.1:8089/pages/recover/fr.daltator.com", shadowOf(login).getNextStartedActivity().getStringExtra("url"));

		// login() types the network into the button instead of using the chooser; this account
		// comes back with the premium pref set.
		login("pro", "@daltator.com", "premium99");
		assertTrue(DaltatorPreferencesManager.getBooleanValue("premium"));
		assertEquals("pro@daltator.com", DaltatorPreferencesManager.getStringValue("username"));
	}

	@Test
	public void typedPasswordStaysOnScreenOnlyThroughPauseAndRotation() throws Exception {
		// The controller is kept so the same dialog can be paused, resumed and recreated.
		ActivityController<LoginDialogActivity> controller = Robolectric.buildActivity(LoginDialogActivity.class).setup();
		LoginDialogActivity login = controller.get();
		type(login, R.id.username, "demo");
		type(login, R.id.password, "wifi123");
		click(login, R.id.login_accept_button);
		untilToast(login.getString(R.string.loginWrongUserOrPassword));
		// After a failed login and a pause, the password is still in the field, yet no pref holds
		// it.
		controller.pause().resume();
		assertEquals("wifi123", text(login, R.id.password));
		assertFalse(DaltatorPreferencesManager.getPreferencesManager(login).getAll().containsValue("wifi123"));

		click(login, R.id.buttonNetwork); // the network chooser open as the screen turns: it closes
		// recreate builds a new instance, so login is rebound; the open chooser is not restored,
		// while the typed password returns.
		login = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertNull(login.getSupportFragmentManager().findFragmentByTag("alertDialog"));
		assertEquals("wifi123", text(login, R.id.password));
		assertFalse(DaltatorPreferencesManager.getPreferencesManager(login).getAll().containsValue("wifi123"));
		// After the recreate, a new chooser must still open and show.
		click(login, R.id.buttonNetwork);
		assertTrue(((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("alertDialog")).getDialog().isShowing());
	}

	/** Logs in through the login dialog; returns it. */
	static Activity login(String user, String network, String password) throws Exception {
		// Returns only once the loginOk toast shows, so the login prefs are stored by then.
		Activity login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		type(login, R.id.buttonNetwork, network);
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		click(login, R.id.login_accept_button);
		untilToast(login.getString(R.string.loginOk));
		return login;
	}
}

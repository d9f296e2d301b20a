package com.daltator.wififree.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.daltator.wififree.R;
import com.daltator.wififree.home.WelcomeActivity;
import com.daltator.wififree.popups.LoginDialogActivity;
import com.daltator.wififree.popups.SignUpDialogActivity;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.WebViewActivity;

public class SignUpTest extends Screens {

	@Test
	public void signUpRefusesTooYoungThenRegistersAnAccountReadyToLogIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, R.id.buttonRegister);
		SignUpDialogActivity signUp = Robolectric.buildActivity(SignUpDialogActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		String user = "marta" + System.currentTimeMillis() % 1000000;
		fill(signUp, user, user + "+wifi@example.com");
		// fill selects spinner position 3, and here the operator is expected in upper case, while
		// the login screen later shows the same realm in lower case.
		assertEquals("@ES.DALTATOR.COM", text(signUp, R.id.operator));
		pickBirthDate(signUp, 10);
		// The age is refused as soon as the date dialog is accepted, before any register click.
		assertEquals(signUp.getString(R.string.msg_error_invalid_age), ShadowToast.getTextOfLatestToast());
		// Register is pressed while the refused date is still set, so the invalid-data toast is
		// expected instead of a request.
		click(signUp, R.id.registerButton);
		assertTrue(ShadowToast.showedToast(signUp.getString(R.string.msg_error_invalid_data)));

		// A second pick overwrites the refused date without filling the form again.
		pickBirthDate(signUp, 20);
		click(signUp, R.id.registerButton);
		untilToast(signUp.getString(R.string.msg_login_ok, "Hélène"));
		assertTrue(signUp.isFinishing());
		String[] account = StandInServers.start().getAccount(user + "@es.daltator.com");
		assertEquals("Hélène Dupré " + user + "+wifi@example.com", account[3] + " " + account[4] + " " + account[5]);
		// The push token is saved asynchronously after sign-up, so the test polls until it is
		// non-empty.
		until("push registration", new Callable<Boolean>() {
			public Boolean call() {
				return DaltatorPreferencesManager.getStringValue("GCM_TOKEN").length() > 0;
			}
		});
		// the login screen comes filled in with the new account, which the server accepts
		Activity login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		// The login screen shows the bare user name; the realm is on the network button.
		assertEquals(user, text(login, R.id.username));
		assertEquals("@es.daltator.com", text(login, R.id.buttonNetwork));
		click(login, R.id.login_accept_button);
		untilToast(login.getString(R.string.loginOk));
	}

	@Test
	public void serverRefusalIsShownAndTermsOpen() throws Exception {
		SignUpDialogActivity signUp = Robolectric.buildActivity(SignUpDialogActivity.class).setup().get();
		fill(signUp, "lucia" + System.currentTimeMillis() % 1000000, "lucia.garcia@example.com");
		pickBirthDate(signUp, 30);
		click(signUp, R.id.registerButton);
		// The refusal message is entry 1 of the sign-up strings array.
		untilToast(signUp.getResources().getStringArray(R.array.sugnup_strings)[1]);
		// After a refusal the dialog stays open so the form can be corrected.
		assertFalse(signUp.isFinishing());

		signUp.openTerms(null); // the UI thread does not wait for the page's address
		assertNull(shadowOf(signUp).peekNextStartedActivity());
		final SignUpDialogActivity screen = signUp;
		until("terms", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(screen).peekNextStartedActivity() != null;
			}
		});
		Intent terms = shadowOf(signUp).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.getStringExtra("url").startsWith("http://127.0.0.1:8089/pages/legal?lang=en"));
	}

	/** A valid form for Spain, but for the birth date. */
	static void fill(SignUpDialogActivity signUp, String user, String mail) {
		type(signUp, R.id.signUp_userName, user);
		type(signUp, R.id.signUp_email, mail);
		type(signUp, R.id.signUp_name, "Hélène");
		type(signUp, R.id.signUp_surname, "Dupré");
		type(signUp, R.id.signUp_telephone_prefix, "+34");
		type(signUp, R.id.signUp_telephone, "612345678");
		((CheckBox) signUp.findViewById(R.id.check_terms)).setChecked(true);
		((Spinner) signUp.findViewById(R.id.countrySpinner)).setSelection(3);
		// Lets main-looper work posted by the text, checkbox and spinner changes run before the
		// caller goes on.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Counts back from today, e.g. yearsAgo 10 gives today's day and month ten years earlier.
	 */
	static void pickBirthDate(Activity signUp, int yearsAgo) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, -yearsAgo);
		pickBirthDate(signUp, date);
	}

	/** Opens the date dialog, sets the date and accepts it. */
	static void pickBirthDate(Activity signUp, Calendar date) {
		// Clicking the birthday field opens the date dialog, which is then taken as the latest
		// dialog shown.
		click(signUp, R.id.signUp_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// Pressing the positive button hands the date to the screen, and idling the main looper
		// lets its age check run.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}

/*
 * Checks account rules without launching the app: sign-up refusals and the minimum age, how the
 * operator index and its URLs come from the stored operator or else the default locale, the
 * password hash helpers, and SignUpParser on a refusal and on a created account. Screens empties
 * the prefs and resets toasts before each test. The default locale is kept before each test and
 * restored after it, because the operator test changes it and later tests would otherwise run
 * under that locale.
 */
package com.daltator.wififree.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.daltator.wififree.R;
import com.daltator.wififree.models.DaltatorOperatorManager;
import com.daltator.wififree.models.SignUpResultData;
import com.daltator.wififree.parsers.SignUpParser;
import com.daltator.wififree.popups.SignUpDialogActivity;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;

public class AccountRulesTest extends Screens {

	/**
	 * Default locale captured before the test, so a test that calls Locale.setDefault does not
	 * leak it into the next one.
	 */
	private Locale locale;

	@Before
	public void keepLocale() {
		locale = Locale.getDefault();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void signUpRefusesEachMissingOrBadFieldAndAnyoneUnder14() {
		SignUpDialogActivity signUp = Robolectric.buildActivity(SignUpDialogActivity.class).setup().get();
		// Parallel arrays: round i writes mistakes[i] into fields[i]. The phone field appears
		// twice so that two different refused numbers are tried; for check_terms the text is
		// unused and the box is unticked instead.
		int[] fields = { R.id.signUp_telephone, R.id.signUp_telephone, R.id.signUp_userName, R.id.signUp_email,
				R.id.signUp_surname, R.id.signUp_telephone_prefix, R.id.check_terms };
		String[] mistakes = { "61234567", "61234567a", "", "", "", "", "" };
		for (int i = 0; i < fields.length; i++) {
			// Each round starts from a filled, valid form and a birth date 20 years back, so the
			// one broken field is the only cause of the refusal.
			SignUpTest.fill(signUp, "nadie", "nadie@example.com");
			SignUpTest.pickBirthDate(signUp, 20);
			if (fields[i] == R.id.check_terms) {
				((CheckBox) signUp.findViewById(R.id.check_terms)).setChecked(false);
			} else {
				type(signUp, fields[i], mistakes[i]);
			}
			// Cleared each round, so the toast found comes from this click and not from an earlier
			// round.
			ShadowToast.reset();
			click(signUp, R.id.registerButton);
			assertTrue(i + " " + mistakes[i], ShadowToast.showedToast(signUp.getString(R.string.msg_error_invalid_data)));
		}
		// 14 today is old enough, 14 tomorrow is not
		String tooYoung = signUp.getString(R.string.msg_error_invalid_age);
		// Picking the date is enough to raise the age toast; no register click follows. The
		// calendar starts at exactly 14 years before now.
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -14);
		ShadowToast.reset();
		SignUpTest.pickBirthDate(signUp, birth);
		assertFalse(ShadowToast.showedToast(tooYoung));
		birth.add(Calendar.DAY_OF_MONTH, 1);
		SignUpTest.pickBirthDate(signUp, birth);
		assertTrue(ShadowToast.showedToast(tooYoung));
	}

	@Test
	public void operatorIndexComesFromTheStoredOperatorElseTheCountry() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The stored operator wins over the locale: the Spanish operator, stored in upper case,
		// gives index 3 under a French locale, and the login URL uses it lower-cased.
		DaltatorPreferencesManager.setStringValue("operator", "ES.daltator.com");
		Locale.setDefault(Locale.FRANCE);
		assertEquals(3, DaltatorOperatorManager.getOperatorIndex(app));
		assertEquals("http://127.0.0.1:8089/login/es.daltator.com", DaltatorOperatorManager.getLoginUrl(app));
		// An unknown operator gives 0 and does not fall back to the French locale, whose network
		// sits at position 2 in the login chooser.
		DaltatorPreferencesManager.setStringValue("operator", "unknown.net");
		assertEquals(0, DaltatorOperatorManager.getOperatorIndex(app));
		DaltatorPreferencesManager.setStringValue("operator", "daltator.com");
		assertEquals(2, DaltatorOperatorManager.getOperatorIndex(app));
		// Only an empty operator lets the locale decide: Chile gives 7 and its support mail, and a
		// country with no operator gives 0.
		DaltatorPreferencesManager.setStringValue("operator", "");
		Locale.setDefault(new Locale("es", "CL"));
		assertEquals(7, DaltatorOperatorManager.getOperatorIndex(app));
		assertEquals("support@cl.daltator.com", DaltatorOperatorManager.getSupportEmail(app));
		Locale.setDefault(Locale.GERMANY);
		assertEquals(0, DaltatorOperatorManager.getOperatorIndex(app));
	}

	@Test
	public void passwordHashIsSha1InLowerCaseHexOfTheKeyedPassword() throws Exception {
		// Pins the plain digest format, 40 lower-case hex characters.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DaltatorUtils.sha1HashString("abc"));
		// the hash the server keeps for demo@es.daltator.com's password wifi1234
		assertEquals("64cecbd43afa2a8bfeee7a0787cfd86ca0979446", DaltatorUtils.daltatorGetHashString("wifi1234"));
	}

	@Test
	public void signUpParserReadsErrorsAndTheNewAccount() throws Exception {
		// Two errors are kept in document order, each with its code and description; the account
		// fields such as name stay null.
		SignUpResultData refused = new SignUpParser().parse(stream("<?xml version=\"1.0\"?><signup><errors>"
				+ "<error><code>E02</code><description>mail taken</description></error>"
				+ "<error><code>E04</code><description>bad phone</description></error></errors></signup>"));
		assertTrue(refused.areThereErrors());
		assertEquals(2, refused.getErrors().size());
		assertEquals("E02", refused.getErrors().get(0).code);
		assertEquals("bad phone", refused.getErrors().get(1).description);
		assertNull(refused.name);

		// No operator element is sent here; the expected operator equals the userName after its @,
		// so it must be taken from there. nombre, apellidos and value map to name, surname and
		// password.
		SignUpResultData created = new SignUpParser().parse(stream("<signup><id>7</id><userName>marta@es.daltator.com</userName>"
				+ "<nombre>Marta</nombre><apellidos>Ruiz</apellidos><value>k3m9p2qx</value></signup>"));
		assertFalse(created.areThereErrors());
		assertEquals("7", created.id);
		assertEquals("marta@es.daltator.com", created.userName);
		assertEquals("es.daltator.com", created.operator);
		assertEquals("Marta", created.name);
		assertEquals("Ruiz", created.surname);
		assertEquals("k3m9p2qx", created.password);
	}

	private static ByteArrayInputStream stream(String xml) throws Exception {
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}
}

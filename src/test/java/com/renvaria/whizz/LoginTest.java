/*
 * Runs the login screen of WhizzMainActivity against SignInServer, which is started once for the
 * class, and checks each answer the app can get. logIn types a user and password and clicks the
 * button. It then checks at once that the progress shows in place of the button, and waits while
 * the retained state is still authenticating. The tests cover a successful login that connects
 * with a sign-on parameter, and repeated failed logins leading to password recovery in a browser.
 * They also cover accounts that offer a mail to the contact address, and statuses that only show a
 * message.
 */
package com.renvaria.whizz;

import static com.renvaria.whizz.WhizzMainActivityTest.idle;
import static com.renvaria.whizz.WhizzMainActivityTest.latestDialog;
import static com.renvaria.whizz.WhizzMainActivityTest.message;
import static com.renvaria.whizz.WhizzMainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.renvaria.ShadowConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login jobs, against the sign-in stand-in and its accounts in stubs/accounts.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LoginTest {

	private WhizzMainActivity activity;
	private WhizzMainActivity.WhizzRetained retained;

	/**
	 * Static and run once, so every test here shares one SignInServer.
	 */
	@BeforeClass
	public static void startSignInService() throws Exception {
		SignInServer.start();
	}

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(WhizzMainActivity.class).setup().get();
		// The retained field is typed as the base class; the cast reaches isAuthenticating and the
		// connection.
		retained = (WhizzMainActivity.WhizzRetained) activity.retained;
		idle();
	}

	private void logIn(final String user, final String password) throws InterruptedException {
		((EditText) activity.findViewById(R.id.login_user_edit_text)).setText(user);
		((EditText) activity.findViewById(R.id.login_password_edit_text)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		// Checked right after the click, before any waiting, so the progress must appear at once.
		assertTrue(shown(activity, R.id.login_progress));
		assertFalse(shown(activity, R.id.login_button));
		// Ends when authentication finishes or after about 10 seconds; the idle after the loop
		// delivers work posted at the end.
		for (int i = 0; i < 1000 && retained.isAuthenticating; i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	@Test
	public void goodAccountConnectsWithItsSignOn() throws Exception {
		logIn("ada", "lovelace1");
		assertTrue(retained.lcConnection.isConnected());
		// The sign-on is sent as the connection's custom "signon" parameter; only its start is
		// checked, since the token follows.
		final String signOn = ShadowConnection.customParams(retained.lcConnection).get("signon");
		assertTrue(signOn, signOn.startsWith("{\"user\":\"ada\",\"token\":"));
		assertFalse(shown(activity, R.id.login_view));
	}

	@Test
	public void secondWrongPasswordOffersPasswordRecovery() throws Exception {
		logIn("ada", "wrong");
		AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals(activity.getString(R.string.whizz_auth_failure_incorrect_login_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.whizz_auth_failure_incorrect_login_message), message(dialog));
		// After a failure the button is back, so the user can try again.
		assertTrue(shown(activity, R.id.login_button));
		// A second failed login brings the recovery message instead of the first dialog's.
		logIn("ada", "");
		dialog = (AlertDialog) latestDialog();
		assertEquals(activity.getString(R.string.whizz_auth_failure_recover_password_message), message(dialog));
		// The positive button opens the recovery URL with ACTION_VIEW.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.whizz_password_recovery_url), browser.getDataString());
	}

	/**
	 * The positive button must start a chooser around an ACTION_SEND whose first recipient is the
	 * contact address.
	 */
	private void assertContactDialog(final int titleId) {
		final AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals(activity.getString(titleId), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.whizz_contact_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void notActivatedAndComingSoonOfferContact() throws Exception {
		logIn("newbie", "welcome1");
		assertContactDialog(R.string.whizz_auth_failure_not_activated_title);
		logIn("early", "bird2026");
		assertContactDialog(R.string.whizz_auth_failure_coming_soon_title);
	}

	@Test
	public void unavailableAndOtherStatusesShowTheirMessages() throws Exception {
		// Each account here gets its own status; a status the app does not single out falls to the
		// default message.
		logIn("closed", "shop1");
		assertEquals(activity.getString(R.string.whizz_auth_failure_unavailable_message), message(latestDialog()));
		logIn("broken", "server1");
		assertEquals(activity.getString(R.string.whizz_auth_failure_default_message), message(latestDialog()));
	}
}

/*
 * Tests the login screen end to end. Each test starts the in-process server and builds
 * LoginActivity with auto-login off, then types into fields or uses social sign-in or find
 * password. It checks the started intent, toasts, alert titles, the current user and the
 * walkiecalkie preferences. tearDown clears the sign-in account and disconnects, so neither
 * carries into the next test. next polls the application for the next started activity, and
 * firstButton searches a dialog's views for the button to click.
 */
package com.valtarix.mobietalkie.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.social.signin.SignInService;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.Robo;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3 login, J4 social sign-in, J8 find password, through the login screen against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private Context app;

	@Before
	public void setUp() {
		Robo.server();
		app = RuntimeEnvironment.getApplication();
		// Reset before each test, so a value left by an earlier test cannot change how the screen
		// starts.
		LoginActivity.autoLogin = false;
	}

	@After
	public void tearDown() {
		// With the account cleared, a later sign-in finds none; aSignInWithoutAnAccountFails
		// relies on this.
		SignInService.setAccount(null, null, null, null);
		ClientSession.disconnect(app);
	}

	/**
	 * A null intent starts the screen as a plain launch, while
	 * theNameIsFilledInAfterRegistrationOrWhenRemembered passes registration extras.
	 */
	private LoginActivity login(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Polls until an activity start is recorded or millis pass; the one-element array carries the
	 * value out of the lambda, and null means nothing started.
	 */
	private Intent next(long millis) {
		Intent[] next = new Intent[1];
		Robo.settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/**
	 * The screen names the failed check in the title of its latest alert.
	 */
	private static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private User currentUser() {
		return ((MainApplication) app).getCurrentUser();
	}

	@Test
	public void loginOpensMainAndRemembersTheUser() {
		Robo.register("loginjmain", "pw123");
		LoginActivity screen = login(null);
		type(screen, R.id.username, "loginjmain");
		type(screen, R.id.password, "pw123");
		// Ticking auto-login is what makes the password and rememberPwd get saved;
		// aLoginWithoutAutoLoginStoresNoPassword checks the opposite.
		screen.findViewById(R.id.chkAutoLogin).performClick();
		screen.findViewById(R.id.btnLogin).performClick();

		Intent main = next(5000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The main screen learns from the state extra that it came from a login.
		assertEquals("login", main.getStringExtra("state"));
		assertTrue(screen.isFinishing());
		assertEquals("loginjmain", currentUser().getUsername());
		// Mode 0 opens walkiecalkie as a private preferences file, the one the screen writes.
		SharedPreferences prefs = app.getSharedPreferences("walkiecalkie", 0);
		assertEquals("loginjmain", prefs.getString("username", null));
		assertEquals("pw123", prefs.getString("password", null));
		assertTrue(prefs.getBoolean("rememberPwd", false));
	}

	@Test
	public void aLoginWithoutAutoLoginStoresNoPassword() {
		Robo.register("loginjplain", "pw123");
		LoginActivity screen = login(null);
		type(screen, R.id.username, "loginjplain");
		type(screen, R.id.password, "pw123");
		screen.findViewById(R.id.btnLogin).performClick();

		assertEquals(MainActivity.class.getName(), next(5000).getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("walkiecalkie", 0);
		assertEquals("loginjplain", prefs.getString("username", null));
		// Without auto-login only the name is kept: the password is absent, and rememberPwd reads
		// false even with a true default, proving false was written.
		assertNull(prefs.getString("password", null));
		assertFalse(prefs.getBoolean("rememberPwd", true));
	}

	@Test
	public void theSessionConnectsAgainAfterTheServerWasUnreachable() {
		// Port 1 makes the first connect fail, and finally restores the real port even if the
		// assertion throws, so the retry and later tests use it.
		int port = ClientSession.serverPort;
		ClientSession.serverPort = 1;
		try {
			assertFalse(ClientSession.connect(app));
		} finally {
			ClientSession.serverPort = port;
		}
		// The next connect must succeed, so a failed attempt leaves nothing that blocks
		// reconnecting.
		assertTrue(ClientSession.connect(app));
		assertTrue(ClientSession.socket.isConnected());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() {
		Robo.register("loginjwrong", "pw123");
		LoginActivity screen = login(null);
		// The empty form is checked name first, then password, each failure with its own alert
		// title.
		screen.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.login_checkusername), alertTitle());
		type(screen, R.id.username, "loginjwrong");
		screen.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.login_checkpassword), alertTitle());

		type(screen, R.id.password, "pw124");
		screen.findViewById(R.id.btnLogin).performClick();
		// A wrong password starts nothing within a second and leaves the screen open.
		assertNull(next(1000));
		assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theNameIsFilledInAfterRegistrationOrWhenRemembered() {
		// These are the extras the register screen sends after success: code "0" and the new name.
		Intent registered = new Intent().putExtra("code", "0").putExtra("username", "loginjnew");
		assertEquals("loginjnew", ((EditText) login(registered).findViewById(R.id.username)).getText().toString());

		SharedPreferences prefs = app.getSharedPreferences("walkiecalkie", 0);
		// commit writes synchronously, so the screen built next reads the remembered name.
		prefs.edit().putString("username", "loginjold").putBoolean("remuser", true).commit();
		LoginActivity screen = login(null);
		assertEquals("loginjold", ((EditText) screen.findViewById(R.id.username)).getText().toString());
		// Unticking remember-name clears remuser, and a screen built afterwards leaves the name
		// empty.
		screen.findViewById(R.id.chkRemUser).performClick();
		assertFalse(prefs.getBoolean("remuser", true));
		assertEquals("", ((EditText) login(null).findViewById(R.id.username)).getText().toString());
	}

	/** Clicks the confirm button of the sign-in dialog that the social login button opens. */
	private void signIn(LoginActivity screen) {
		screen.findViewById(R.id.btnfacebooklogin).performClick();
		// Waits up to two seconds for the dialog to be showing before searching it.
		Robo.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
		Dialog signIn = ShadowDialog.getLatestDialog();
		firstButton(signIn.getWindow().getDecorView()).performClick();
	}

	/**
	 * Depth-first search that returns the first Button met, or null when the tree has none; for a
	 * view that is not a ViewGroup the loop does not run.
	 */
	private static Button firstButton(View view) {
		if (view instanceof Button)
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = firstButton(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aSocialAccountIsRegisteredOnceAndLogsInEachTime() {
		// These account fields are what the assertions below expect on the current user.
		SignInService.setAccount("loginjsocial", "Social Name", "male", "loginjsocial@mail.example");
		signIn(login(null));
		assertEquals(MainActivity.class.getName(), next(5000).getComponent().getClassName());
		assertEquals("loginjsocial", currentUser().getUsername());
		assertEquals("Social Name", currentUser().getNickname());
		// The gender male is stored as "0".
		assertEquals("0", currentUser().getGender());

		// the account exists now: the registration is refused, the login goes on
		((MainApplication) app).setCurrentUser(null);
		signIn(login(null));
		assertEquals(MainActivity.class.getName(), next(5000).getComponent().getClassName());
		assertEquals("loginjsocial", currentUser().getUsername());
	}

	@Test
	public void aSignInWithoutAnAccountFails() {
		LoginActivity screen = login(null);
		signIn(screen);
		// With no account set, nothing starts and login_fail is shown as a toast.
		assertNull(next(1000));
		assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPasswordMailGoesOnlyToAKnownValidAddress() {
		Robo.register("loginjmail", "pw123");
		login(null).findViewById(R.id.findPassword).performClick();
		Activity find = Robo.follow(1000);
		assertEquals(FindPasswordActivity.class, find.getClass());
		View ok = find.findViewById(R.id.btn_findpassword_ok);

		// The cases run in order: an empty address, one without mail form, an unknown one and a
		// known one, each with its own message.
		ok.performClick();
		assertEquals(app.getString(R.string.register_emailnotnull), alertTitle());
		type(find, R.id.et_findpassword_email, "loginjmail");
		ok.performClick();
		assertEquals(app.getString(R.string.register_emailinvalid), alertTitle());
		type(find, R.id.et_findpassword_email, "nobody@mail.example");
		// Reset so the wait below ends only on the toast from this click.
		ShadowToast.reset();
		ok.performClick();
		Robo.settle(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
		assertEquals(app.getString(R.string.userprofile_mailerror), ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_findpassword_email, "loginjmail@mail.example");
		ShadowToast.reset();
		ok.performClick();
		Robo.settle(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
		assertEquals(app.getString(R.string.findpassword_reminder), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Drives the launcher screen under Robolectric against the in-process server started by
 * Robo.server, checking where a start leads (main, login or voice screen) and how the version
 * check offers and downloads an update. Each test builds WelcomeActivity through start(), then
 * polls with next() for the next started activity or with dialog() for a showing alert, both
 * bounded by Robo.settle time limits. The mobietalkie.* system properties steer the server's
 * version answer and update package, and tearDown clears them with the session so one test's setup
 * does not reach the next. An ExitGuard security manager takes the app's System.exit, and quits()
 * reads the status it records.
 */
package com.valtarix.mobietalkie.act;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.Robo;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start and routing, J2 version check and update, from the launcher screen against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private Context app;
	private SharedPreferences prefs;
	/**
	 * Installed in setUp; quits() reads its status field and resets it.
	 */
	private Robo.ExitGuard guard;

	@Before
	public void setUp() {
		Robo.server();
		// Installed before any activity starts, so a System.exit reached during a test lands in
		// the guard instead of ending the JVM.
		System.setSecurityManager(guard = new Robo.ExitGuard());
		app = RuntimeEnvironment.getApplication();
		// The preferences file the app reads; tests seed login data here and read back what the
		// app stored (location, country, skipped version).
		prefs = app.getSharedPreferences("walkiecalkie", 0);
	}

	@After
	public void tearDown() {
		// A leftover serverVersion would make a later test meet an update offer instead of its
		// routing.
		System.clearProperty("mobietalkie.serverVersion");
		System.clearProperty("mobietalkie.mandatoryUpdate");
		System.clearProperty("mobietalkie.apk");
		ClientSession.disconnect(app);
		System.setSecurityManager(null);
	}

	private WelcomeActivity start() {
		// setup() runs the lifecycle through resume, so the start-up checks are already under way
		// when the test begins polling.
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/** The next screen the app starts within millis, or null. */
	private Intent next(long millis) {
		// One-element array so the polling lambda can hand back the intent it found.
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes what it returns, so successive calls see successive
		// starts; null when nothing started within millis.
		Robo.settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	private AlertDialog dialog(long millis) {
		// Requires isShowing because the latest dialog may be an older one already dismissed,
		// which the do-not-show-again test relies on.
		Robo.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), millis);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void remember(String username, String password) {
		// commit writes synchronously, so the activity started next already sees the three keys.
		prefs.edit().putString("username", username).putString("password", password).putBoolean("rememberPwd", true).commit();
	}

	@Test
	public void aRememberedLoginGoesStraightToMainAndKeepsTheLocation() {
		Robo.register("startjmain", "pw123");
		remember("startjmain", "pw123");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		// Every provider reports the same fix, so the app finds it whichever provider it asks.
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setLastKnownLocation(provider, here);

		start();
		Intent next = next(8000);

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("startjmain", ((MainApplication) app).getCurrentUser().getUsername());
		assertEquals("1.0", ClientSession.appVersion);
		// Coordinates are stored as strings; 48.5 and 2.25 come back exactly as set.
		assertEquals("48.5", prefs.getString("latitude", null));
		assertEquals("2.25", prefs.getString("longitude", null));
		assertEquals(Locale.getDefault().getCountry(), prefs.getString("country", null));
	}

	@Test
	public void aKnownUserIsSentToLoginAlsoAfterARefusedRememberedLogin() {
		// remuser alone, with no remembered password, leads to the login screen.
		prefs.edit().putBoolean("remuser", true).commit();
		start();
		assertEquals(LoginActivity.class.getName(), next(8000).getComponent().getClassName());

		Robo.register("startjold", "pw123");
		// The stored password does not match the registered one, so the server refuses the
		// remembered login.
		remember("startjold", "wrong");
		start();
		AlertDialog refused = dialog(8000);
		// The dialog shows the failure text followed by the login-error text, while the toast
		// shows the failure text alone.
		assertEquals(app.getString(R.string.login_fail) + app.getString(R.string.welcome_loginerror), shadowOf(refused).getMessage().toString());
		assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), next(1000).getComponent().getClassName());
	}

	@Test
	public void withoutANetworkItOnlyWarns() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// With both network types cleared the app only toasts and starts no screen, which the null
		// from next(2000) confirms.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		start();
		assertNull(next(2000));
		assertEquals(app.getString(R.string.voicing_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerVersionIsOfferedUntilTheUserTicksDoNotShowAgain() {
		// The server reports 2.0 against the app's 1.0, an optional newer version.
		System.setProperty("mobietalkie.serverVersion", "2.0");
		start();
		AlertDialog offer = dialog(8000);
		assertEquals(app.getString(R.string.voicing_version_small), shadowOf(offer).getMessage().toString());
		DialogShowRowLayout row = (DialogShowRowLayout) shadowOf(offer).getView();
		// The second child of the offer's row is the do-not-show-again tick.
		row.getChildAt(1).performClick();
		// Declining after the tick stores the offered version under "version" and continues to the
		// voice screen with voiceType 0.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent random = next(1000);
		assertEquals("2.0", prefs.getString("version", null));
		assertEquals(VoicingActivity.class.getName(), random.getComponent().getClassName());
		assertEquals(0, random.getIntExtra("voiceType", -1));

		// Same server version again: no new offer, the latest dialog is still the first one.
		start();
		assertEquals(VoicingActivity.class.getName(), next(8000).getComponent().getClassName());
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** True when the app ends its process (exitApplication's System.exit, refused by the guard) within 3 s. */
	private boolean quits() {
		// settle returns false when no exit came within 3 s; status 0 is a normal exit. The reset
		// makes the next call wait for a fresh exit.
		boolean quit = Robo.settle(() -> guard.status != null, 3000) && guard.status == 0;
		guard.status = null;
		return quit;
	}

	@Test
	public void aMandatoryUpdateHasNoOptOutAndRefusingItQuits() {
		System.setProperty("mobietalkie.serverVersion", "2.0");
		System.setProperty("mobietalkie.mandatoryUpdate", "true");
		start();
		AlertDialog offer = dialog(8000);
		assertEquals(app.getString(R.string.voicing_version_big), shadowOf(offer).getMessage().toString());
		// The mandatory offer has no view, so there is no opt-out row.
		assertNull(shadowOf(offer).getView());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(quits());

		// no package given to the server replacement: the download fails, and Cancel then quits too
		start();
		dialog(8000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The failed download shows the retry dialog, whose Cancel also ends the process.
		dialog(5000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(quits());
	}

	@Test
	public void aFailedDownloadIsOfferedAgainAndTheRetryOpensTheInstaller() throws Exception {
		System.setProperty("mobietalkie.serverVersion", "2.0");
		System.setProperty("mobietalkie.mandatoryUpdate", "true");
		WelcomeActivity welcome = start();
		dialog(8000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// no package given to the server replacement yet: the download fails
		AlertDialog again = dialog(5000);
		assertEquals(app.getString(R.string.down_again), shadowOf(again).getMessage().toString());

		byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) i;
		File file = File.createTempFile("MobieTalkie", ".apk");
		Files.write(file.toPath(), apk);
		// The server now has a package to serve, so the retry succeeds.
		System.setProperty("mobietalkie.apk", file.getPath());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent installer = next(5000);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer's data path names the downloaded file, compared byte for byte with the
		// package served.
		assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
		// The progress text ends at 100% and the launcher finishes itself once the installer is
		// opened.
		assertEquals("100%", welcome.downloadText.getText().toString());
		assertTrue(welcome.isFinishing());
	}
}

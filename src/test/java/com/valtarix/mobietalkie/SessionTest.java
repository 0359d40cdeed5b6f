/*
 * Tests how a signed-in session ends or carries on: logout, exit, the heartbeat service, loss of
 * the server or of wifi, and the position upload. SettingTest provides setup, login, screen
 * opening, web queries and the exit guard, whose recorded status shows the app reached its exit.
 * Tests break the session by shutting one side of ClientSession.socket or by broadcasting a
 * connectivity change. They then check the disconnect notification, the start of the home screen,
 * the cleared session fields and the server's view of the user.
 */
package com.valtarix.mobietalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valtarix.mobietalkie.act.LoginActivity;
import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.act.WelcomeActivity;
import com.valtarix.mobietalkie.broadcastreceiver.ConnectionChangeReceiver;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.service.LiveService;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The session: log out (J40), exit (J41), heartbeat (B1), disconnect handling (B2), location upload (B7).
 * The app's exitApplication ends in System.exit(0); Robo.ExitGuard refuses it and keeps the status,
 * so these tests run to that call and check everything the app did before it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Used for its begin and end, which set up and tear down the app around each test.
	 */
	private final SettingTest setting = new SettingTest();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void begin() throws Exception {
		setting.begin();
	}

	@After
	public void end() throws Exception {
		// The wifi test leaves this static flag false; resetting it keeps later tests in this JVM
		// from starting without a network.
		ClientSession.isNetworkReady = true;
		setting.end();
	}

	private static void clickOk() {
		// Clicks the latest dialog's positive button, then idles the main looper so whatever the
		// click posted has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean exited() {
		// Waits up to 8 s for the guard to record an exit; a non-zero status counts as not exited.
		return Robo.settle(() -> SettingTest.guard.status != null, 8000) && SettingTest.guard.status == 0;
	}

	private Notification disconnectNotice() {
		// Disconnect notices use notification id 7; null means none was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
	}

	private void assertEndedWithNotice() {
		Notification notice = disconnectNotice();
		assertEquals(app.getString(R.string.your_network_has_disconnected), notice.tickerText);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(ClientSession.socket);
	}

	/** The first screen asked for since the last one looked at that matches (the app's threads may ask in any order). */
	private Intent started(Predicate<Intent> wanted) {
		// Takes started activities in order. Ones that do not match are consumed and lost, so a
		// later call only sees activities started after the match.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
			if (wanted.test(next))
				return next;
		return null;
	}

	private Intent homeIntent() {
		return started(next -> next.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void logoutReturnsToLoginKeepingTheNameButNotThePassword() throws Exception {
		MainActivity main = SettingTest.login("seslogout");
		// As a login with auto-login ticked leaves it.
		ClientSession.saveLoginInfo(true, main);
		Activity settings = SettingTest.open(main, R.id.btn_main_setting);
		settings.findViewById(R.id.rl_btn_setting_logout).performClick();
		clickOk();
		Intent next = started(intent -> intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
		// The login screen must be started with CLEAR_TOP so the finished screens are not kept
		// under it.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(main.isFinishing() && settings.isFinishing());
		assertNull(ClientSession.socket);
		// Auto-login is switched off and the password forgotten, while the last user name stays.
		assertFalse(ClientSession.loadLoginInfo(app));
		assertEquals("seslogout", ClientSession.lastUsername);
		assertNull(ClientSession.passWord);
		// The server must also show the user with status 0 within 3 s.
		assertTrue(Robo.settle(() -> SettingTest.web("getUserByUsername.do", "seslogout").contains("status=\"0\""), 3000));
		// The app stays on the login screen: no exit, no disconnect notice, no server-closed dialog.
		assertFalse(Robo.settle(() -> SettingTest.guard.status != null || disconnectNotice() != null || serverClosedShown(), 3000));
		// A new login has a working session that still notices a real loss of the server.
		SettingTest.login("seslogout2");
		// Shutting the input side makes the app's reads see end of stream, as when the server
		// closes.
		ClientSession.socket.shutdownInput();
		assertTrue(Robo.settle(this::serverClosedShown, 3000));
	}

	private boolean serverClosedShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && app.getString(R.string.main_serverclose).equals(shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void exitClosesTheSessionAndTheApp() {
		MainActivity main = SettingTest.login("sesexit");
		Activity settings = SettingTest.open(main, R.id.btn_main_setting);
		settings.findViewById(R.id.rl_setting_exit).performClick();
		clickOk();
		assertTrue(exited());
		assertTrue(main.isFinishing());
		// Exit ends by starting the home screen, clears the socket and appContext, and posts no
		// disconnect notice.
		assertTrue(homeIntent() != null);
		assertNull(ClientSession.socket);
		assertNull(ClientSession.appContext);
		assertNull(disconnectNotice());
	}

	@Test
	public void heartbeatGoesOutOnTheSessionSocket() throws Exception {
		// The server replacement drops heartbeats unseen, so the test plays the server end of the session.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The session socket is connected to the test's own listening socket, so the bytes the
			// service writes can be read here.
			ClientSession.socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			try (Socket peer = server.accept()) {
				// A 3 s read timeout makes readFully fail instead of hanging when nothing is sent.
				peer.setSoTimeout(3000);
				ServiceController<LiveService> service = Robolectric.buildService(LiveService.class).create().startCommand(0, 1);
				byte[] frame = new byte[5];
				new DataInputStream(peer.getInputStream()).readFully(frame);
				service.destroy();
				// The heartbeat must be exactly these five bytes.
				assertArrayEquals(new byte[]{17, 0, 0, 0, 0}, frame);
			}
		}
	}

	@Test
	public void failedHeartbeatEndsTheSessionWithNotice() throws Exception {
		SettingTest.login("sesbeat");
		// Login started LiveService, which Robolectric does not run. It is built from that intent
		// after the socket's output is shut, so its writes fail.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LiveService.class.getName(), started.getComponent().getClassName());
		ClientSession.socket.shutdownOutput();
		ServiceController<LiveService> service = Robolectric.buildService(LiveService.class, started).create().startCommand(0, 1);
		assertTrue(exited());
		// LiveService must also stop itself.
		assertTrue(Robo.settle(() -> shadowOf(service.get()).isStoppedBySelf(), 2000));
		assertEndedWithNotice();
		assertTrue(homeIntent() != null);
	}

	@Test
	public void serverClosedDialogEndsTheSession() throws Exception {
		SettingTest.login("sesclosed");
		// WelcomeActivity keeps the NotificationManager when the app starts.
		ClientSession.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the input shut, the app shows its server-closed dialog within 3 s, and confirming
		// it exits.
		ClientSession.socket.shutdownInput();
		assertTrue(Robo.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		assertEquals(app.getString(R.string.main_serverclose), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickOk();
		assertTrue(exited());
		assertEndedWithNotice();
	}

	private void wifi(NetworkInfo.State state) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Builds a wifi NetworkInfo whose detailed state follows the given state. It then
		// broadcasts a connectivity change and idles so registered receivers run.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lostWifiEndsTheSessionWithNotice() {
		// The manifest's receiver, registered here because Robolectric does not read receivers from the
		// binary manifest.
		app.registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		SettingTest.login("seswifi");
		// A connected wifi keeps the network ready and shows no toast.
		wifi(NetworkInfo.State.CONNECTED);
		assertTrue(ClientSession.isNetworkReady);
		assertNull(ShadowToast.getLatestToast());
		// Losing wifi clears the flag, shows the disconnect toast and exits.
		wifi(NetworkInfo.State.DISCONNECTED);
		assertFalse(ClientSession.isNetworkReady);
		assertEquals(app.getString(R.string.your_network_has_disconnected), ShadowToast.getTextOfLatestToast());
		assertTrue(exited());
		assertEndedWithNotice();
	}

	@Test
	public void locationIsUploadedAfterLogin() {
		// WelcomeActivity stores the fix it found at start.
		ClientSession.saveLocation("48.85", "2.35", "FR", app);
		// Login must send the saved position; the server record shows it within 3 s.
		SettingTest.login("sesposition");
		assertTrue(Robo.settle(() -> SettingTest.web("getUserByUsername.do", "sesposition").contains("longitude=\"2.35\" latitude=\"48.85\""), 3000));
	}
}

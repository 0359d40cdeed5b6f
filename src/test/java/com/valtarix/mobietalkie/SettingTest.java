/*
 * Drives the settings screens through Robolectric against the in-process server. Each test
 * registers and logs in a fresh user through the login screen, clicks into one settings page, and
 * checks what the screen shows as well as what reached the server, the preferences or the files.
 * begin resets the database singleton by reflection, empties the contact list and installs the
 * exit guard before any screen is built. end stops the session's reader thread, disconnects and
 * removes the guard. login, open and settings chain screens by clicking a view and following the
 * activity it starts, while web and suggestions read server-side state back to prove a change was
 * really sent.
 */
package com.valtarix.mobietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarix.mobietalkie.act.LoginActivity;
import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens (J32-J39) of a user logged in through the app's login screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Every account these tests register uses this password, so changePassword's old-password
	 * argument and the server-side password assertions compare against the same value.
	 */
	static final String PASSWORD = "pw123";

	/** Refuses System.exit (exitApplication ends in it) and keeps the status asked for. */
	static Robo.ExitGuard guard;

	/**
	 * Order matters: the server must be up before any login, and the database singleton must be
	 * cleared before a screen asks for it.
	 */
	@Before
	public void begin() throws Exception {
		Robo.server();
		// BaseDatabase keeps a static instance; setting it to null drops the one an earlier test
		// opened, so this test does not see that test's rows.
		Field instance = BaseDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ClientSession.contactList.clear(); // the home list starts empty, as on a fresh start
		// A new guard is created and set for each test and removed in end, so it covers only the
		// test body.
		guard = new Robo.ExitGuard();
		System.setSecurityManager(guard);
	}

	/** Closes the session as a closed server would (end of stream for the reader thread), then allows exit again. */
	@After
	public void end() throws Exception {
		// The checks skip shutdownInput on a socket that is unconnected, closed or already shut
		// for input, where that call would throw.
		Socket socket = ClientSession.socket;
		if (socket != null && socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown())
			socket.shutdownInput();
		// Each thread whose class is ServerMessageReader gets up to two seconds to see end of
		// stream and finish before disconnect runs.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().equals("ServerMessageReader"))
				t.join(2000);
		ClientSession.disconnect(RuntimeEnvironment.getApplication());
		// The condition is constantly false, so only the 200 ms limit ends this wait, leaving time
		// for work queued by the disconnect.
		Robo.settle(() -> false, 200);
		// Cleared so the next test starts as if no server-closed notice had been shown.
		ClientSession.serverClosedShown = false;
		System.setSecurityManager(null);
	}

	/** Registers name and logs it in on the login screen; returns the main screen it comes to. */
	static MainActivity login(String name) {
		// The account is registered directly, so the login screen only has to authenticate it.
		Robo.register(name, PASSWORD);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		// The result of follow is cast to MainActivity, so a login that fails or lands on another
		// screen breaks the test at the cast.
		login.findViewById(R.id.btnLogin).performClick();
		return (MainActivity) Robo.follow(5000);
	}

	/** Clicks the view id on screen and shows the screen it opens. */
	static Activity open(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return Robo.follow(3000);
	}

	/**
	 * Logs name in and opens settings from the main screen's settings button; most tests start
	 * from the screen this returns.
	 */
	static Activity settings(String name) {
		return open(login(name), R.id.btn_main_setting);
	}

	/**
	 * Posts a form naming the script and the user, and returns the raw reply, which tests search
	 * for attribute text such as password="...".
	 */
	static String web(String script, String username) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("address", script);
		params.put("username", username);
		return HttpUtil.postForm(params);
	}

	/**
	 * Reads the app's own string resource, so assertions compare against the text the screens use.
	 */
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Fills the three password fields, presses change and returns the title of the alert left
	 * showing, or null when none shows; null therefore means every local check passed.
	 */
	private static String changePassword(Activity screen, String old, String now, String confirm) {
		((TextView) screen.findViewById(R.id.et_change_password_old)).setText(old);
		((TextView) screen.findViewById(R.id.et_change_password_new)).setText(now);
		((TextView) screen.findViewById(R.id.et_change_password_new_confirm)).setText(confirm);
		screen.findViewById(R.id.btn_change_password_change).performClick();
		// The latest alert may be an older one already dismissed, so only a showing alert counts;
		// changePasswordRefusesBadInput dismisses each alert for that reason.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null || !alert.isShowing() ? null : shadowOf(alert).getTitle().toString();
	}

	@Test
	public void changePasswordSendsTheNewPassword() {
		Activity screen = open(settings("setpwok"), R.id.rl_btn_setting_change_password);
		// As a login with auto-login ticked leaves it: the next start logs in with the new password.
		ClientSession.saveLoginInfo(true, screen);
		assertEquals(null, changePassword(screen, PASSWORD, "newPw7", "newPw7"));
		// The screen finishes only after the server answers, so the toast and the server state are
		// read after this wait.
		Robo.settle(screen::isFinishing, 3000);
		assertEquals(text(R.string.userprofile_done), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The server's record must carry the new password, not just the local copy.
		assertTrue(web("getUserById.do", "setpwok").contains("password=\"newPw7\""));
		// The change must reach three places: the current user object, the saved login info and
		// the session's password field.
		assertEquals("newPw7", ((MainApplication) screen.getApplication()).getCurrentUser().getPassword());
		assertTrue(ClientSession.loadLoginInfo(screen));
		assertEquals("newPw7", ClientSession.passWord);
	}

	@Test
	public void changePasswordRefusesBadInput() {
		Activity screen = open(settings("setpwbad"), R.id.rl_btn_setting_change_password);
		// Each case breaks one rule while the others pass: a wrong old password, a two-letter new
		// one, one with a space, then a confirmation that differs.
		assertEquals(text(R.string.changePassword_oldPasswordIsWrong), changePassword(screen, "wrong", "newPw7", "newPw7"));
		// Dismissed so the next changePassword call does not read this alert's title a second
		// time.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(text(R.string.changePassword_newPasswordIsShort), changePassword(screen, PASSWORD, "ab", "ab"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(text(R.string.changePassword_newPasswordIsWrong), changePassword(screen, PASSWORD, "new pw", "new pw"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(text(R.string.changePassword_newPasswordAndPasswordConfirmIsNotSame), changePassword(screen, PASSWORD, "newPw7", "newPw8"));
		// None of the refused cases may close the screen or change the password on the server.
		assertFalse(screen.isFinishing());
		assertTrue(web("getUserById.do", "setpwbad").contains("password=\"" + PASSWORD + "\""));
	}

	/**
	 * Returns the resource id the view's background was inflated from, which tells the checked2
	 * and check2 states apart.
	 */
	private static int drawn(Activity screen, int id) {
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Applies the session's defaults to a blank Notification and returns its flag bits, so the
	 * sound and vibrate switches can be read as a bitmask.
	 */
	private static int defaults() {
		Notification notification = new Notification();
		ClientSession.applyNotificationDefaults(notification);
		return notification.defaults;
	}

	@Test
	public void notificationSoundAndVibrateSwitch() {
		Activity screen = open(settings("setnotice"), R.id.rl_setting_systemNotice);
		assertEquals(R.drawable.checked2, drawn(screen, R.id.iv_settingnext_row2));
		assertEquals(R.drawable.checked2, drawn(screen, R.id.iv_settingnext_row3));
		// Both switches start on, so both bits are set.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, defaults());
		screen.findViewById(R.id.rl_btn_settingnext_row1).performClick(); // the new message notice row switches too
		assertEquals(R.drawable.check2, drawn(screen, R.id.iv_settingnext_row1));
		// The switched-off new message row is stored as the int 1 under newMsgNotice.
		assertEquals(1, ClientSession.getIntPref("newMsgNotice", screen));
		screen.findViewById(R.id.rl_btn_settingnext_row2).performClick();
		assertEquals(R.drawable.check2, drawn(screen, R.id.iv_settingnext_row2));
		// Switching sound off removes only DEFAULT_SOUND and leaves DEFAULT_VIBRATE.
		assertEquals(Notification.DEFAULT_VIBRATE, defaults());
		screen.findViewById(R.id.rl_btn_settingnext_row3).performClick();
		assertEquals(R.drawable.check2, drawn(screen, R.id.iv_settingnext_row3));
		// With both rows off, no default bit is set.
		assertEquals(0, defaults());
		screen.findViewById(R.id.rl_btn_settingnext_row2).performClick();
		assertEquals(R.drawable.checked2, drawn(screen, R.id.iv_settingnext_row2));
		// Sound back on with vibrate still off gives DEFAULT_SOUND alone, so each row maps to its
		// own bit.
		assertEquals(Notification.DEFAULT_SOUND, defaults());
	}

	@Test
	public void searchResultDisplayTypeIsKept() {
		Activity settings = settings("setdisplay");
		Spinner spinner = (Spinner) settings.findViewById(R.id.sp_setting_displaytype);
		// Spinner position 1 is stored as displaytype 2, one more than the position.
		spinner.setSelection(1);
		// Gives the spinner's selection callback time to run before the preference is read.
		Robo.settle(() -> false, 100);
		assertEquals(2, ClientSession.getIntPref("displaytype", settings));
		// A new instance of the same settings class reads the stored 2 back as position 1.
		Activity again = Robolectric.buildActivity(settings.getClass()).setup().get();
		assertEquals(1, ((Spinner) again.findViewById(R.id.sp_setting_displaytype)).getSelectedItemPosition());
		Activity resultShow = open(again, R.id.rl_setting_findresultshow);
		// The first row on the result display page stores displaytype 1, which the rebuilt
		// settings screen below shows as position 0.
		resultShow.findViewById(R.id.rl_tv_settingnext_row1).performClick();
		assertEquals(R.drawable.check2, drawn(resultShow, R.id.iv_settingnextr1_row1));
		assertEquals(1, ClientSession.getIntPref("displaytype", settings));
		again = Robolectric.buildActivity(settings.getClass()).setup().get();
		assertEquals(0, ((Spinner) again.findViewById(R.id.sp_setting_displaytype)).getSelectedItemPosition());
	}

	/** The user writes text in the message box to the peer, who answers with reply. */
	private static void talk(Activity box, HomeTest.Peer peer, String text, String reply) throws Exception {
		((EditText) box.findViewById(R.id.et_mes_input)).setText(text);
		box.findViewById(R.id.btn_mes_send).performClick();
		// The peer first takes the outgoing message and only then sends the reply as sethistory's
		// incoming message, so the reply cannot arrive ahead of it.
		peer.next(59);
		peer.send(HomeTest.message("sethistory", 1, 0, reply));
		// The reply has to appear in the message list before the test goes on.
		assertTrue(HomeTest.shows(box.findViewById(R.id.lv_mes_list), reply));
	}

	@Test
	public void chatHistoryIsSwitchedExportedAndCleared() throws Exception {
		ClientSession.notificationManager = HomeTest.notifications(); // as the launcher screen keeps it
		HomeTest.Peer peer = new HomeTest.Peer("sethistory_p");
		MainActivity main = login("sethistory");
		BaseDatabase db = AssetDatabase.getInstance(main);
		// The export folder belongs to this user; the finally block removes it, so a later run
		// does not find old files.
		File folder = new File("/sdcard/MobieTalkie/history/sethistory");
		try {
			// The user's friend request (frame 64), which the peer's phone accepts (addfriends.do, then frame 65).
			ClientSession.socket.getOutputStream().write(HomeTest.nameFrame(64, "sethistory_p"));
			peer.next(64);
			HashMap<String, String> accept = new HashMap<String, String>();
			accept.put("address", "addfriends.do");
			accept.put("username", "sethistory_p");
			accept.put("friendname", "sethistory");
			// The web call accepts the request on the peer's behalf, and its reply must say
			// success before the peer announces the acceptance.
			assertTrue(HttpUtil.postForm(accept).contains("success"));
			peer.send(HomeTest.nameFrame(65, "sethistory"));
			// The friend list shows the peer's name in upper case.
			assertTrue(HomeTest.shows(main.findViewById(R.id.lv_main_friends), "SETHISTORY_P"));
			// Goes from settings to its record page.
			Activity history = open(open(main, R.id.btn_main_setting), R.id.rl_setting_record);
			// The keep-history switch starts on, and one click turns it off.
			assertEquals(R.drawable.checked2, drawn(history, R.id.iv_history_row1));
			history.findViewById(R.id.rl_btn_history_row1).performClick();
			assertEquals(R.drawable.check2, drawn(history, R.id.iv_history_row1));
			Activity box = MessageTest.messageBox(main, "sethistory_p");
			talk(box, peer, "not kept", "not kept either");
			// While history is off, the exchange leaves no messageoffline row with a flag below
			// 10.
			assertEquals(0, db.query("select * from messageoffline where flag < 10", null).length);

			// Switched back on, the next exchange is kept and becomes the whole content of the
			// export.
			history.findViewById(R.id.rl_btn_history_row1).performClick();
			assertEquals(R.drawable.checked2, drawn(history, R.id.iv_history_row1));
			talk(box, peer, "hello peer", "hello me");
			history.findViewById(R.id.rl_btn_history_row3).performClick();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.history_all_the_message_are_exported_to)));
			String export = new String(Files.readAllBytes(new File(folder, "sethistory_p.txt").toPath()), "UTF-8");
			// The export holds one block per message: sender To receiver, a tab, a bracketed part
			// of any length, then the text, with CRLF line ends and a blank line after each block;
			// the exchange sent while history was off must not appear.
			assertTrue(export, export.matches("sethistory To sethistory_p :\t\\(.+\\)\r\nhello peer\r\n\r\n"
					+ "sethistory_p To sethistory :\t\\(.+\\)\r\nhello me\r\n\r\n"));
			// Only the one file for this peer is written.
			assertEquals(1, folder.list().length);

			history.findViewById(R.id.rl_btn_history_row2).performClick();
			// Confirming the clear dialog posts work to the main looper, and idling it runs that
			// work before the toast and the table are checked.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(text(R.string.history_clear_history_success), ShadowToast.getTextOfLatestToast());
			// Clearing empties the whole table, not just the rows below flag 10.
			assertEquals(0, db.query("select * from messageoffline", null).length);
		} finally {
			peer.close();
			if (folder.exists()) {
				for (File f : folder.listFiles())
					f.delete();
				folder.delete();
			}
		}
	}

	@Test
	public void shareOffersTheShareText() {
		settings("setshare").findViewById(R.id.rl_setting_share).performClick();
		// Share goes through a chooser wrapping an ACTION_SEND whose text is the setting_sharetext
		// resource.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text(R.string.setting_sharetext), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@SuppressWarnings("unchecked")
	private static List<String> suggestions() throws Exception {
		// Reads the in-process server's static suggestions list by reflection, so the test can see
		// which feedback the server holds.
		Field field = Class.forName("server.MobieTalkieServer").getDeclaredField("suggestions");
		field.setAccessible(true);
		return (List<String>) field.get(null);
	}

	@Test
	public void feedbackIsSentAndEmptyFeedbackRefused() throws Exception {
		Activity screen = open(settings("setfeedback"), R.id.rl_setting_feedback);
		int before = suggestions().size();
		// An empty send is refused by the screen with a toast, and the server's list keeps its
		// size.
		screen.findViewById(R.id.btnSend).performClick();
		assertEquals(text(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
		assertEquals(before, suggestions().size());
		((EditText) screen.findViewById(R.id.et_feedback)).setText("more rooms & ads = 100% fun+free");
		screen.findViewById(R.id.btnSend).performClick();
		Robo.settle(screen::isFinishing, 3000);
		assertEquals(text(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The exact text must now be in the server's list.
		assertTrue(suggestions().contains("more rooms & ads = 100% fun+free"));
	}

	@Test
	public void aboutShowsTheWebsiteAndOpensPhoneAndMail() {
		Activity about = open(settings("setabout"), R.id.rl_setting_about);
		// The website string must appear among the texts of the about window.
		assertTrue(Robo.texts(about.getWindow().getDecorView()).contains(text(R.string.about_website)));
		// The phone view starts a dial intent with a tel: URI rather than placing a call.
		about.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		// The mail view starts ACTION_SEND, with the support address as its first EXTRA_EMAIL
		// recipient.
		about.findViewById(R.id.email).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void helpOpensFromTheChannelMenu() {
		Activity channel = open(login("sethelp"), R.id.btn_main_channel);
		// Menu item 1 of the channel screen opens help, and the class is checked by simple name.
		shadowOf(channel).clickMenuItem(1);
		Activity help = Robo.follow(2000);
		assertEquals("HelpActivity", help.getClass().getSimpleName());
		// The help screen has to show the talk instructions.
		assertTrue(Robo.texts(help.getWindow().getDecorView()).contains("Hold the green Talk button"));
	}
}

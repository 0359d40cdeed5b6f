package com.valtarix.mobietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valtarix.mobietalkie.act.LoginActivity;
import com.valtarix.mobietalkie.act.LookForFriendsResultActivity;
import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.act.UserProfileActivity;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.service.WKCKService;
import com.valtarix.mobietalkie.widget.FriendItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen (J17), the server message dispatch (B3) and its notifications (B8); helpers for the Chat and Message tests. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/** Another user: a socket speaking the frames, logged in by HTTP (the server ties the newest socket to the login). */
	static final class Peer {
		/**
		 * Another user's name; frames carry it zero-padded in 30 bytes.
		 */
		final String name;
		final Socket socket;
		final DataInputStream in;
		final String id;

		Peer(String name) throws IOException {
			this(name, true);
		}

		/**
		 * With register false, the name must already exist on the server, since only the login is
		 * done.
		 */
		Peer(String name, boolean register) throws IOException {
			this.name = name;
			if (register)
				Robo.register(name, "pw");
			// The socket is opened before the HTTP login, so the login finds it as the newest
			// socket and ties it to this user.
			socket = new Socket("127.0.0.1", 727);
			// A frame that never comes makes next throw SocketTimeoutException after 5 s, so the
			// test fails instead of hanging.
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			HashMap<String, String> login = new HashMap<String, String>();
			login.put("address", "login.do");
			login.put("username", name);
			login.put("password", "pw");
			String reply = HttpUtil.postForm(login);
			assertTrue(reply.contains("success"));
			// The userid attribute of the login reply. If the reply has none, replaceFirst leaves
			// the whole reply here.
			id = reply.replaceFirst("(?s).*userid=\"(\\d+)\".*", "$1");
		}

		void send(byte[] frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
		}

		/** The next frame of that type (others are skipped). */
		byte[] next(int type) throws IOException {
			while (true) {
				byte[] head = new byte[5];
				in.readFully(head);
				// Bytes 1 and 2 hold the body length, big-endian and unsigned. For example, 1 and
				// 76 give 332, so the frame is 337 bytes long.
				byte[] frame = new byte[5 + ((head[1] & 0xff) << 8 | (head[2] & 0xff))];
				System.arraycopy(head, 0, frame, 0, 5);
				in.readFully(frame, 5, frame.length - 5);
				// frame[0] is a signed byte, so only types below 128 can match.
				if (frame[0] == type)
					return frame;
			}
		}

		void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * Builds a 5-byte head with body length 30 in byte 2 (35 in all), then the name at offset 5. A
	 * name over 30 UTF-8 bytes throws ArrayIndexOutOfBoundsException.
	 */
	static byte[] nameFrame(int type, String name) {
		byte[] f = new byte[35];
		f[0] = (byte) type;
		f[2] = 30;
		put(f, 5, name);
		return f;
	}

	/** A 1:1 message frame: receiver, target screen (0 chat, 1 message box), type (0 text, 1 image, 2 voice), text. */
	static byte[] message(String to, int target, int type, String text) {
		// Body length is 1 << 8 | 76 = 332, plus the 5-byte head, which gives 337. The receiver
		// takes bytes 5 to 34, target 35, type 36 and text 37 to 336, so the text can be at most
		// 300 UTF-8 bytes.
		byte[] f = new byte[337];
		f[0] = 59;
		f[1] = 1;
		f[2] = 76;
		put(f, 5, to);
		f[35] = (byte) target;
		f[36] = (byte) type;
		put(f, 37, text);
		return f;
	}

	private static void put(byte[] f, int off, String s) {
		// No terminator is written. The array starts zero-filled, and text() stops at the first
		// zero byte.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, f, off, b.length);
	}

	static String text(byte[] f, int off, int max) {
		int n = 0;
		// Reads up to the first zero or max bytes. A character cut off at max decodes as the
		// replacement character.
		while (n < max && f[off + n] != 0)
			n++;
		return new String(f, off, n, StandardCharsets.UTF_8);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Clean session state, as after a fresh start from the launcher (which sets the notification manager and makes the app's folders). */
	static void reset() {
		Robo.server();
		for (String folder : new String[]{"head", "photo", "download", "receive"})
			new File("/sdcard/MobieTalkie/" + folder).mkdirs();
		// Runs first, so a session a failed test left open ends before its fields are cleared.
		endSession();
		ClientSession.notificationManager = notifications();
		ClientSession.profileContext = null;
		ClientSession.chatContext = null;
		ClientSession.messageContext = null;
		ClientSession.voicingContext = null;
		ClientSession.serverClosedShown = false;
		ClientSession.ignoreChatRefusal = false;
		ClientSession.chatRequestDialog = null;
		ClientSession.friendRequestDialog = null;
		ClientSession.progressDialog = null;
		ClientSession.contactList.clear();
		ClientSession.historyList.clear();
		ClientSession.messageIndex = 0;
		// Users and offline messages of earlier tests would otherwise show up in later ones.
		BaseDatabase db = AssetDatabase.getInstance(app());
		db.execSql("delete from user");
		db.execSql("delete from messageoffline");
	}

	/** Lets the app's reader see the end of its stream (it then stops), closes the home screen, drops the connection. */
	static void endSession() {
		// With no socket the method returns at once, and home is left as it is.
		if (ClientSession.socket == null)
			return;
		try {
			ClientSession.socket.shutdownInput();
		} catch (IOException e) {
			// already shut
		}
		// Gives the reader time to stop before its screen is destroyed and the connection dropped.
		Robo.settle(() -> false, 200);
		if (home != null)
			home.pause().stop().destroy();
		home = null;
		ClientSession.disconnect(app());
	}

	/** The home screen of the last login (to pause and resume it). */
	static ActivityController<MainActivity> home;

	/** Logs in through the login screen and returns the home screen it leads to. */
	static Activity login(String name) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.btnLogin).performClick();
		// A one-element array lets the lambda keep the intent. getNextStartedActivity removes each
		// intent it returns, so every poll sees the next start.
		Intent[] next = new Intent[1];
		assertTrue(Robo.settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		home = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		return home.get();
	}

	static Activity register(String name) {
		Robo.register(name, "pw");
		return login(name);
	}

	/** The newest dialog once it shows a message containing part. */
	static AlertDialog dialog(String part) {
		boolean found = Robo.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains(part), 5000);
		// On failure, names the message of whatever dialog came last.
		assertTrue("dialog with " + part + ", latest " + (ShadowDialog.getLatestDialog() instanceof AlertDialog
				? shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() : null), found);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Lets the work posted by the click run.
		Robo.settle(() -> false, 100);
	}

	static boolean toasted(String text) {
		return Robo.settle(() -> ShadowToast.showedToast(text), 5000);
	}

	static boolean shows(View root, String text) {
		return Robo.settle(() -> Robo.texts(root).contains(text), 5000);
	}

	/** The row of the list that shows text. */
	static View row(ListView list, String text) {
		// Only rows that are laid out are children, so a row scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Robo.texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + Robo.texts(list));
	}

	/** The peer asks to be friends; the user allows it on the dialog; the friend then shows in the home list. */
	static void befriend(Activity home, Peer peer, String self) throws IOException {
		peer.send(nameFrame(64, self));
		click(dialog(peer.name + " " + home.getString(R.string.main_requestaddfriend)), AlertDialog.BUTTON_POSITIVE);
		// The peer's reply frame names the user who accepted, at offset 5.
		assertEquals(self, text(peer.next(65), 5, 30));
		// The home list shows names in upper case.
		assertTrue(shows(home.findViewById(R.id.lv_main_friends), peer.name.toUpperCase()));
	}

	/** The profile of a user found by name (the search result screen, then its first result). */
	static Activity profileOf(String name) {
		Intent search = new Intent(app(), LookForFriendsResultActivity.class).putExtra("searchtype", 1).putExtra("username", name);
		Activity found = Robolectric.buildActivity(LookForFriendsResultActivity.class, search).setup().get();
		GridView results = found.findViewById(R.id.gv_lookforfriends_result);
		// The name must match exactly one user.
		assertTrue(Robo.settle(() -> results.getChildCount() == 1, 3000));
		results.performItemClick(results.getChildAt(0), 0, 0);
		Activity profile = Robo.follow(5000);
		assertTrue(profile instanceof UserProfileActivity);
		return profile;
	}

	private Peer peer;

	@Before
	public void setUp() {
		reset();
	}

	@After
	public void tearDown() throws IOException {
		endSession();
		if (peer != null)
			peer.close();
	}

	@Test
	public void friendRequestAddsAFriendWhoseRowTicksAndShowsTheBottomBar() throws Exception {
		peer = new Peer("hm_list_p");
		Activity home = register("hm_list_a");
		peer.send(nameFrame(64, "hm_list_a"));
		AlertDialog request = dialog("hm_list_p " + home.getString(R.string.main_requestaddfriend));
		// The request's notification text begins with the requester's name.
		Notification notice = shadowOf(notifications()).getNotification(6);
		assertNotNull(notice);
		assertTrue(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("hm_list_p "));
		click(request, AlertDialog.BUTTON_POSITIVE);
		assertEquals("hm_list_a", text(peer.next(65), 5, 30));

		ListView list = home.findViewById(R.id.lv_main_friends);
		assertTrue(shows(list, "HM_LIST_P"));
		View bottom = home.findViewById(R.id.ll_main_bottom);
		// The bar stays hidden until a row is clicked. Clicking the tick again hides it.
		assertEquals(View.GONE, bottom.getVisibility());
		row(list, "HM_LIST_P").performClick();
		assertTrue(Robo.settle(() -> bottom.getVisibility() == View.VISIBLE, 2000));
		row(list, "HM_LIST_P").findViewById(R.id.iv_mainitem_tick).performClick();
		assertTrue(Robo.settle(() -> bottom.getVisibility() == View.GONE, 2000));

		row(list, "HM_LIST_P").findViewById(R.id.iv_mainitem_head).performClick();
		assertEquals(UserProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** An earlier user's friends stay listed until the refresh's new list reaches the UI thread, where the list is told at once. */
	@Test
	public void theRefreshChangesTheFriendsListOnlyOnTheUiThread() throws Exception {
		register("hm_stale_a");
		endSession();
		// A friend left over from the earlier user, which the refresh must drop.
		ClientSession.contactList.add(new FriendItem(null, "0", "hm_stale_old", "HM_STALE_OLD", "0", "", "", "", "", "", "0km", "unchecked", "0", "001"));
		CountDownLatch gate = new CountDownLatch(1);
		// Holds the serial executor, so any task the screen queues during setup waits behind this
		// one.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// let the refresh go
			}
		});
		ActivityController<MainActivity> alone = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = alone.get().findViewById(R.id.lv_main_friends);
		CountDownLatch refreshed = new CountDownLatch(1);
		// Queued after the screen's refresh. The executor runs tasks in order, so this fires only
		// once the refresh's background work is done.
		AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
		gate.countDown();
		assertTrue(refreshed.await(5, TimeUnit.SECONDS));
		// A new layout makes ListView compare its count with the adapter. A list changed off the
		// UI thread and not yet told throws IllegalStateException here.
		list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
		assertTrue(Robo.settle(() -> list.getCount() == 0, 5000));
		alone.pause().stop().destroy();
	}

	/** A removal while the user was away comes with the offline messages; the home screen applies it. */
	@Test
	public void aRemovalWhileAwayIsAppliedAfterTheSync() throws Exception {
		peer = new Peer("hm_away_p");
		befriend(register("hm_away_a"), peer, "hm_away_a");
		endSession();
		HashMap<String, String> delete = new HashMap<String, String>();
		delete.put("address", "deletefriend.do");
		delete.put("username", "hm_away_p");
		delete.put("friendname", "hm_away_a");
		assertTrue(HttpUtil.postForm(delete).contains("success"));

		Activity home = login("hm_away_a");
		ListView list = home.findViewById(R.id.lv_main_friends);
		// Until the service syncs, the removed friend is still listed.
		assertTrue(shows(list, "HM_AWAY_P"));
		Intent service;
		// getNextStartedService removes each intent it returns. Other started services are skipped
		// until the WKCKService intent comes up.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (service != null && !WKCKService.class.getName().equals(service.getComponent().getClassName()));
		// Starts with flags 0 and start id 1.
		Robolectric.buildService(WKCKService.class, service).create().startCommand(0, 1);
		assertTrue(Robo.settle(() -> !Robo.texts(list).contains("HM_AWAY_P"), 5000));
	}

	@Test
	public void theEndOfTheServerStreamIsShownOnce() throws Exception {
		Activity home = register("hm_eof_a");
		// Ends the app's input without closing the socket, so its reader sees the end of the
		// stream.
		ClientSession.socket.shutdownInput();
		AlertDialog closed = dialog(home.getString(R.string.main_serverclose));
		assertTrue(closed.isShowing());
	}

	/** Frames that reach the app in pieces (a header cut short, a body in several reads) are put back together. */
	@Test
	public void framesCutIntoPiecesStillArrive() throws Exception {
		peer = new Peer("hm_cut_p");
		ClientSession.serverPort = Robo.trickle();
		Activity home;
		try {
			home = register("hm_cut_a");
		} finally {
			// Restored even if register fails, so later tests connect straight to the server.
			ClientSession.serverPort = 727;
		}
		befriend(home, peer, "hm_cut_a");
	}

	/** Without a connection the home screen says so once; the thread that says it then ends. */
	@Test
	public void theConnectErrorToastLetsGoOfTheScreen() throws Exception {
		register("hm_noconn_a");
		endSession();
		ActivityController<MainActivity> alone = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(toasted(alone.get().getString(R.string.register_connecterror)));
		// The thread must end within 6 s instead of staying alive with the screen.
		assertTrue(Robo.settle(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith(".ConnectErrorThread")), 6000));
		alone.pause().stop().destroy();
	}
}

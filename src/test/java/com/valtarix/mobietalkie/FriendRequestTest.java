/*
 * Robolectric tests that drive the app's friend-request screens as a person would, while each
 * other user is a Peer: a raw socket to the local server on port 727 plus HTTP form posts. Each
 * test registers and logs in the app user, then has a peer send name frames (codes 64, 65, 66) and
 * checks the app's dialogs, toasts, notification 6, contact list, local database rows and the
 * server's friendship answer. It also checks the frames the app sends back: 65 after allowing, 66
 * after rejecting and 67 after deleting. setUp installs Guard before freshApp resets the shared
 * static ClientSession state and the database helper; tearDown drops the app's session and removes
 * the guard.
 */
package com.valtarix.mobietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.valtarix.mobietalkie.act.AddFriendHistoryActivity;
import com.valtarix.mobietalkie.act.LoginActivity;
import com.valtarix.mobietalkie.act.LookForFriendsResultActivity;
import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.act.UserProfileActivity;
import com.valtarix.mobietalkie.service.WKCKService;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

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

/** J18-J20, J25: friend requests both ways, their answers and news, the request history, removal. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
	/**
	 * One password serves both the app user and every peer, so register and login never need it
	 * passed in.
	 */
	static final String PASSWORD = "pw1234";

	/** Another user's phone: the session socket (frames, protocol.md §1.2) tied to the user by login.do. */
	static final class Peer implements AutoCloseable {
		final String name;
		final Socket socket;

		/**
		 * The socket is opened before login.do is posted, so the login can tie this connection to
		 * the peer.
		 */
		Peer(String name) throws IOException {
			this.name = name;
			Robo.register(name, PASSWORD);
			socket = new Socket("127.0.0.1", 727);
			// With a 5-second read timeout, expect gives up and returns null instead of blocking
			// the test forever.
			socket.setSoTimeout(5000);
			HashMap<String, String> login = new HashMap<String, String>();
			login.put("address", "login.do");
			login.put("username", name);
			login.put("password", PASSWORD);
			assertTrue(HttpUtil.postForm(login).contains("success"));
		}

		/**
		 * Builds a 35-byte frame: byte 0 is the code, bytes 1-2 hold the body length 30 big-endian
		 * (0, 30), bytes 3-4 stay zero, and bytes 5-34 hold the UTF-8 name, zero-padded. For
		 * example, "frq_ann" fills bytes 5-11. A name over 30 bytes makes arraycopy throw.
		 */
		void send(int code, String user) throws IOException {
			byte[] f = new byte[35];
			f[0] = (byte) code;
			f[2] = 30;
			byte[] b = user.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(b, 0, f, 5, b.length);
			OutputStream out = socket.getOutputStream();
			out.write(f);
			out.flush();
		}

		/** The user name of the next frame of that code, skipping others; null when none came in time. */
		String expect(int code) throws IOException {
			// DataInputStream adds no buffer of its own, so wrapping the same socket stream again
			// on each call loses no bytes between calls.
			DataInputStream in = new DataInputStream(socket.getInputStream());
			try {
				while (true) {
					byte[] head = new byte[5];
					in.readFully(head);
					// The body length is read from header bytes 1-2 as an unsigned big-endian
					// value; the bytes 0x00 and 0x1E give 30.
					byte[] body = new byte[(head[1] & 0xff) << 8 | (head[2] & 0xff)];
					in.readFully(body);
					if (head[0] == code) {
						int n = 0;
						// The name ends at the first zero byte, after 30 bytes, or at the end of a
						// shorter body, whichever comes first.
						while (n < 30 && n < body.length && body[n] != 0)
							n++;
						return new String(body, 0, n, StandardCharsets.UTF_8);
					}
				}
			} catch (SocketTimeoutException e) {
				// The timeout is turned into null, so an assertEquals against the expected name
				// fails with a readable value.
				return null;
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * A dropped session ends in ClientSession.scheduleExit, which exits the process: refused here,
	 * as is any address but this machine's (the map screen asks an outside location service).
	 */
	static final class Guard extends Robo.ExitGuard {
		/**
		 * This holds the manager that was active before on(), so off() can put it back.
		 */
		private static SecurityManager before;

		static void on() {
			before = System.getSecurityManager();
			System.setSecurityManager(new Guard());
		}

		/** Drops the app's session, waits for its reader to end, then lifts the guard. */
		static void off() throws InterruptedException {
			// The session is dropped while the guard is still on, so any exit that follows the
			// drop is refused.
			ClientSession.disconnect(RuntimeEnvironment.getApplication());
			// Each reader thread, matched by simple class name, is given up to 2 seconds to finish
			// before the guard is lifted.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getSimpleName().equals("ServerMessageReader"))
					t.join(2000);
			Thread.sleep(100);
			System.setSecurityManager(before);
		}

		@Override
		public void checkConnect(String host, int port) {
			// Only loopback hosts pass; any other host gets a SecurityException, so no test
			// reaches the network.
			if (!host.equals("127.0.0.1") && !host.equals("localhost"))
				throw new SecurityException("no connection to " + host + " in tests");
		}
	}

	/** The state the launcher screen leaves (notifications) and a fresh local database, as after install. */
	static void freshApp() throws Exception {
		Robo.server();
		Context app = RuntimeEnvironment.getApplication();
		// This drops any session a previous test left open. It runs while Guard is on, which setUp
		// ensures.
		ClientSession.disconnect(app);
		// The notification manager is set here as the launcher screen would set it, because
		// latestNotification and the app read it from ClientSession.
		ClientSession.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ClientSession.contactList.clear();
		ClientSession.appContext = null;
		ClientSession.profileContext = null;
		// The private static field instance is cleared by reflection, since the test has no other
		// way to reset it.
		java.lang.reflect.Field db = BaseDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Logs in through the login screen, as a person does; returns the home screen. */
	static MainActivity login(String name) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.username)).setText(name);
		((EditText) screen.findViewById(R.id.password)).setText(PASSWORD);
		// The click starts the login. The home screen is then awaited for up to 10 seconds.
		screen.findViewById(R.id.btnLogin).performClick();
		MainActivity main = (MainActivity) Robo.follow(10000);
		assertNotNull("login did not reach the home screen", main);
		quiet(); // the home screen loads the friends list on a worker thread
		return main;
	}

	static void register(String name) {
		Robo.register(name, PASSWORD);
	}

	/**
	 * The server compares user ids, not names, so each name is looked up through user() first. A
	 * reply containing "success" means the two are friends.
	 */
	static boolean isFriendOnServer(String a, String b) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("address", "checkisfriend.do");
		p.put("myid", user(a));
		p.put("friendid", user(b));
		return HttpUtil.postForm(p).contains("success");
	}

	/** The user id the server gave name. */
	static String user(String name) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("address", "getUserByUsername.do");
		p.put("username", name);
		String xml = HttpUtil.postForm(p);
		// The offset 8 is the length of userid=" so at points to the first digit. For a reply with
		// userid="42", at lands on '4' and the substring up to the next quote is "42".
		int at = xml.indexOf("userid=\"") + 8;
		return xml.substring(at, xml.indexOf('"', at));
	}

	static String nicknameOnServer(String name) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("address", "getUserByUsername.do");
		p.put("username", name);
		String xml = HttpUtil.postForm(p);
		// The offset 10 is the length of nickname=" so the substring runs from the first character
		// of the nickname to its closing quote.
		int at = xml.indexOf("nickname=\"") + 10;
		return xml.substring(at, xml.indexOf('"', at));
	}

	/** Lets the app's threads end their database work: they share one helper, and each use closes it. */
	static void quiet() {
		// The condition never holds, so this waits the whole 300 ms.
		Robo.settle(() -> false, 300);
	}

	static String[][] localRows(String sql, String... args) {
		BaseDatabase db = AssetDatabase.getInstance(RuntimeEnvironment.getApplication());
		try {
			return db.query(sql, args);
		} finally {
			// The helper is closed in finally, even when the query throws, because the app shares
			// the same helper.
			db.close();
		}
	}

	/** The app's search by exact name up to the tapped result; returns the profile screen it opens. */
	static UserProfileActivity openFromSearch(String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LookForFriendsResultActivity.class);
		// A searchtype of 1 together with username asks for the search by exact name.
		intent.putExtra("searchtype", 1);
		intent.putExtra("username", name);
		return (UserProfileActivity) clickResult(Robolectric.buildActivity(LookForFriendsResultActivity.class, intent).setup().get(), 0);
	}

	/** The result screen once its search (run on a worker thread) has filled the lists. */
	static Activity loaded(Activity results) {
		// The grid's adapter is the signal that the search has finished, whichever of the list or
		// grid ends up visible.
		assertTrue(Robo.settle(() -> ((AbsListView) results.findViewById(R.id.gv_lookforfriends_result)).getAdapter() != null, 5000));
		return results;
	}

	/** Taps result i in whichever of the list or grid the display setting shows. */
	static Activity clickResult(Activity results, int i) {
		loaded(results);
		AbsListView view = results.findViewById(R.id.lv_lookforfriends_result).getVisibility() == View.VISIBLE
				? (AbsListView) results.findViewById(R.id.lv_lookforfriends_result)
				: (AbsListView) results.findViewById(R.id.gv_lookforfriends_result);
		// The row view is made fresh from the adapter, and both the position and the id are passed
		// as i.
		view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
		return Robo.follow(5000);
	}

	/** A row of a list as the person sees it (rows are made by the list's adapter). */
	static View row(ListView list, int i) {
		// populateItems makes the list's child rows without a layout pass; without it, getChildAt
		// would return null.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	static String latestNotification(int id) {
		// This returns null when no notification with that id has been posted.
		Notification n = shadowOf(ClientSession.notificationManager).getNotification(id);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** A tap, then the main looper runs what it posted (dialog buttons answer through it). */
	static void tap(android.view.View view) {
		view.performClick();
		Robo.settle(() -> false, 200);
	}

	static boolean isContact(String name) {
		return ClientSession.indexOfContact(name) != -1;
	}

	private static AlertDialog dialogSaying(String text) {
		// The result of the wait is not checked here; the assertNotNull and the exact-message
		// assertEquals below fail instead if no such dialog showed.
		Robo.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(text + " " + "wants to add you as a friend", String.valueOf(shadowOf(dialog).getMessage()));
		return dialog;
	}

	@Before
	public void setUp() throws Exception {
		// Guard goes on first because freshApp disconnects the session, and a dropped session ends
		// in scheduleExit.
		Guard.on();
		freshApp();
	}

	@After
	public void tearDown() throws Exception {
		Guard.off();
	}

	@Test
	public void allowedRequestMakesFriendsAndRemovalIsTold() throws Exception {
		register("frq_ann");
		MainActivity main = login("frq_ann");
		try (Peer bob = new Peer("frq_bob")) {
			// Frame 64 names the app user as the one being asked. The app answers with the dialog
			// and notification 6.
			bob.send(64, "frq_ann");
			AlertDialog dialog = dialogSaying("frq_bob");
			assertNotNull(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6));

			tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
			// Allowing the request sends frame 65 to the asker, carrying the app user's name.
			assertEquals("frq_ann", bob.expect(65));
			assertTrue(isContact("frq_bob"));
			assertTrue(isFriendOnServer("frq_ann", "frq_bob"));

			HashMap<String, String> p = new HashMap<String, String>();
			p.put("address", "deletefriend.do");
			p.put("username", "frq_bob");
			p.put("friendname", "frq_ann");
			// Bob removes Ann on the server. The app must then drop him from its contacts and show
			// the toast without any action by Ann.
			assertTrue(HttpUtil.postForm(p).contains("success"));
			assertTrue(Robo.settle(() -> !isContact("frq_bob")
					&& "frq_bob was removed from your friends".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
			quiet();
			// The friend's local user row is gone, and exactly one messageoffline row with flag 14
			// records the removal.
			assertEquals(0, localRows("select * from user where username = ?", "frq_bob").length);
			assertEquals(1, localRows("select * from messageoffline where flag = 14 and fromusername = ?", "frq_bob").length);
		}
	}

	@Test
	public void rejectedRequestIsToldToTheAsker() throws Exception {
		register("frq_cid");
		login("frq_cid");
		try (Peer dan = new Peer("frq_dan")) {
			dan.send(64, "frq_cid");
			// The negative button rejects the request. The asker then gets frame 66, and no
			// friendship exists on either side.
			tap(dialogSaying("frq_dan").getButton(AlertDialog.BUTTON_NEGATIVE));
			assertEquals("frq_cid", dan.expect(66));
			assertTrue(!isContact("frq_dan"));
			assertTrue(!isFriendOnServer("frq_cid", "frq_dan"));
		}
	}

	@Test
	public void requestFromAProfileIsAcceptedAndThenTheyAreAlreadyFriends() throws Exception {
		register("frq_eve");
		login("frq_eve");
		try (Peer fay = new Peer("frq_fay")) {
			UserProfileActivity profile = openFromSearch("frq_fay");
			tap(profile.findViewById(R.id.btnInvite));
			// The latest dialog is the confirmation opened by the invite button.
			tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
			assertEquals("frq_eve", fay.expect(64));
			quiet();
			// Sending the request leaves one messageoffline row with flag 11 addressed to the
			// peer.
			assertEquals(1, localRows("select * from messageoffline where flag = 11 and tousername = ?", "frq_fay").length);
			assertTrue(Robo.settle(profile::isFinishing, 3000));

			// her phone accepts (addfriends.do, then frame 65): the news makes her a friend here too
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("address", "addfriends.do");
			p.put("username", "frq_fay");
			p.put("friendname", "frq_eve");
			assertTrue(HttpUtil.postForm(p).contains("success"));
			// Both steps are needed: the server learns of the friendship through addfriends.do,
			// and the app learns of it through frame 65.
			fay.send(65, "frq_eve");
			assertTrue(Robo.settle(() -> isContact("frq_fay"), 5000));
			assertEquals("frq_fay is now your friend", latestNotification(6));
			quiet();
			assertEquals(1, localRows("select * from messageoffline where flag = 12 and fromusername = ?", "frq_fay").length);

			UserProfileActivity again = openFromSearch("frq_fay");
			// The wait is bounded and unchecked; the assertions that follow do the checking.
			Robo.settle(() -> again.findViewById(R.id.btnChat2).getVisibility() == View.GONE, 3000);
			assertEquals("You are already friends", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, again.findViewById(R.id.btnInvite).getVisibility());
			assertEquals(View.GONE, again.findViewById(R.id.btnChat2).getVisibility());
		}
	}

	@Test
	public void rejectionIsToldAndTheHistoryClears() throws Exception {
		register("frq_gus");
		MainActivity main = login("frq_gus");
		try (Peer hal = new Peer("frq_hal")) {
			hal.send(66, "frq_gus");
			// A bare frame 66 is enough to post the rejection notice under id 6.
			assertTrue(Robo.settle(() -> "frq_hal rejected your friend request".equals(latestNotification(6)), 5000));
			quiet();

			tap(main.findViewById(R.id.btn_main_setting));
			Activity settings = Robo.follow(3000);
			// The history screen is reached through the settings screen, as a person would reach
			// it.
			tap(settings.findViewById(R.id.rl_setting_addfriend));
			AddFriendHistoryActivity history = (AddFriendHistoryActivity) Robo.follow(3000);
			ListView list = history.findViewById(R.id.lv_addFriendHis);
			assertEquals("frq_hal rejected your friend request", ((TextView) row(list, 0).findViewById(R.id.tv_addfriend_mes)).getText().toString());
			// A rejection row has no accept button, so tv_yes is hidden.
			assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_yes).getVisibility());

			tap(history.findViewById(R.id.btn_clearAddFriendHis));
			tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(0, list.getAdapter().getCount());
		}
	}

	@Test
	public void requestsWhileOfflineAreServedAtLoginAndAnsweredFromTheHistory() throws Exception {
		register("frq_ida");
		try (Peer jon = new Peer("frq_jon"); Peer kim = new Peer("frq_kim")) {
			// Both requests are sent before frq_ida logs in, so they can only arrive through the
			// offline-message service.
			jon.send(64, "frq_ida");
			kim.send(64, "frq_ida");
			Robo.settle(() -> false, 200);

			login("frq_ida");
			Intent service; // the home screen asks for the offline-message service (Robolectric runs none by itself)
			// Started services are pulled one by one until WKCKService turns up, because the home
			// screen may start others first.
			do
				service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			while (!WKCKService.class.getName().equals(service.getComponent().getClassName()));
			Robolectric.buildService(WKCKService.class, service).create().startCommand(0, 1);
			assertTrue(Robo.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(sent -> "com.valtarix.mobietalkie.act.ADDFRIEND".equals(sent.getAction())), 5000));
			quiet();
			// Each of the two offline requests is stored as a messageoffline row with flag 11.
			assertEquals(2, localRows("select * from messageoffline where flag = ?", "11").length);

			AddFriendHistoryActivity history = Robolectric.buildActivity(AddFriendHistoryActivity.class).setup().get();
			ListView list = history.findViewById(R.id.lv_addFriendHis);
			assertEquals(2, list.getAdapter().getCount());
			String texts = Robo.texts(row(list, 0)) + Robo.texts(row(list, 1));
			assertTrue(texts, texts.contains("frq_jon wants to add you as a friend") && texts.contains("frq_kim wants to add you as a friend"));
			// The row order is not assumed, so Jon's row is found by its text.
			View jonRow = Robo.texts(row(list, 0)).contains("frq_jon") ? row(list, 0) : row(list, 1);

			tap(jonRow.findViewById(R.id.tv_yes));
			assertEquals("frq_ida", jon.expect(65));
			assertTrue(isContact("frq_jon"));
			assertTrue(isFriendOnServer("frq_ida", "frq_jon"));
			// Answering a request removes its row from the history list.
			assertEquals(1, list.getAdapter().getCount());

			// After Jon's row is answered, row 0 is Kim's, the only one left.
			tap(row(list, 0).findViewById(R.id.tv_no));
			assertEquals("frq_ida", kim.expect(66));
			assertEquals(0, list.getAdapter().getCount());
			assertTrue(!isFriendOnServer("frq_ida", "frq_kim"));
		}
	}

	@Test
	public void deletedFriendIsGoneHereAndIsTold() throws Exception {
		register("frq_lea");
		MainActivity main = login("frq_lea");
		try (Peer max = new Peer("frq_max")) {
			max.send(64, "frq_lea");
			tap(dialogSaying("frq_max").getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals("frq_lea", max.expect(65));
			// This waits out the friends list refresh before the list is read.
			Robo.settle(() -> false, 300);

			ListView friends = main.findViewById(R.id.lv_main_friends);
			// The row is built from the adapter at the contact's index, and tapping its head image
			// opens the profile.
			tap(friends.getAdapter().getView(ClientSession.indexOfContact("frq_max"), null, friends).findViewById(R.id.iv_mainitem_head));
			UserProfileActivity profile = (UserProfileActivity) Robo.follow(3000);
			// The profile shows the name in upper case.
			assertTrue(Robo.texts(profile.getWindow().getDecorView()).contains("FRQ_MAX"));
			tap(profile.findViewById(R.id.btnDelete));
			tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			Robo.settle(profile::isFinishing, 5000);

			// Deleting from the profile sends frame 67 to the removed friend, carrying the app
			// user's name.
			assertEquals("frq_lea", max.expect(67));
			quiet();
			assertTrue(profile.isFinishing());
			assertTrue(!isContact("frq_max"));
			assertEquals(0, localRows("select * from user where username = ?", "frq_max").length);
			assertTrue(!isFriendOnServer("frq_lea", "frq_max"));
		}
	}
}

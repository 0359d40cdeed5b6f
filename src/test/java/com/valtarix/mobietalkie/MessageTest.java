/*
 * Drives the chat screens under Robolectric, with the friend played by a Peer on its own
 * connection to the server replacement. The form API is used to read what the server stored. Each
 * test registers a user through HomeTest and befriends the peer. It then either types into the
 * message box and checks the bytes the peer receives, or has the peer send and checks the
 * notification, the unread badge on the home list and the box. Every test uses its own user names,
 * and tearDown ends the session and closes the peer.
 */
package com.valtarix.mobietalkie;

import static com.valtarix.mobietalkie.HomeTest.befriend;
import static com.valtarix.mobietalkie.HomeTest.message;
import static com.valtarix.mobietalkie.HomeTest.notifications;
import static com.valtarix.mobietalkie.HomeTest.register;
import static com.valtarix.mobietalkie.HomeTest.row;
import static com.valtarix.mobietalkie.HomeTest.shows;
import static com.valtarix.mobietalkie.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtarix.mobietalkie.HomeTest.Peer;
import com.valtarix.mobietalkie.act.MessageActivity;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.service.WKCKService;

import java.util.HashMap;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message box (J30), its notification (B8), messages kept for offline users and their sync at login (B4). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * Set by each test; tearDown closes it and skips it when a test failed before creating one.
	 */
	private Peer peer;

	@Before
	public void setUp() {
		HomeTest.reset();
	}

	@After
	public void tearDown() throws Exception {
		HomeTest.endSession();
		if (peer != null)
			peer.close();
	}

	/** Ticks the friend on the home screen and opens the message box from the bottom bar. */
	static Activity messageBox(Activity home, String friend) {
		ListView list = home.findViewById(R.id.lv_main_friends);
		// Friend rows are looked up by the upper-case form of the name. The 100 ms settle lets the
		// main looper handle the tick before the bottom-bar button is pressed.
		row(list, friend.toUpperCase()).performClick();
		Robo.settle(() -> false, 100);
		home.findViewById(R.id.btn_main_message).performClick();
		Activity box = Robo.follow(3000);
		assertTrue(box instanceof MessageActivity);
		return box;
	}

	/**
	 * Asks the server for the messages it keeps for userid and returns the raw reply text, which
	 * callers search for attribute text such as mes="...".
	 */
	private static String offlineMessages(String userid) {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("address", "getuserofflinemessage.do");
		form.put("userid", userid);
		return HttpUtil.postForm(form);
	}

	@Test
	public void theBoxWritesToTheTickedFriendAndShowsTheReply() throws Exception {
		peer = new Peer("ms_box_p");
		Activity home = register("ms_box_a");
		befriend(home, peer, "ms_box_a");
		Activity box = messageBox(home, "ms_box_p");
		assertTrue(shows(box.findViewById(R.id.gv_mes_recipients), "ms_box_p"));
		((EditText) box.findViewById(R.id.et_mes_input)).setText("hello \u4f60 all");
		box.findViewById(R.id.btn_mes_send).performClick();
		// The checks take the sender name from byte 5 of the frame and require bytes 35 and 36 to
		// be 1 and 0, the same pair the peer passes to message() for a reply. The typed text is
		// read from byte 37.
		byte[] sent = peer.next(59);
		assertEquals("ms_box_a", text(sent, 5, 30));
		assertEquals(1, sent[35]);
		assertEquals(0, sent[36]);
		assertEquals("hello \u4f60 all", text(sent, 37, 300));
		assertTrue(shows(box.findViewById(R.id.lv_mes_list), "hello \u4f60 all"));
		// The peer's box reads the text as HTML: semicolons, markup characters and an emoji beyond 16 bits come out as typed.
		((EditText) box.findViewById(R.id.et_mes_input)).setText("a;b <c> & \ud83d\ude00");
		box.findViewById(R.id.btn_mes_send).performClick();
		assertEquals("a;b <c> & \ud83d\ude00", Html.fromHtml(text(peer.next(59), 37, 300)).toString());

		// The reply has to show up in the already open box with no user action.
		peer.send(message("ms_box_a", 1, 0, "a reply"));
		assertTrue(shows(box.findViewById(R.id.lv_mes_list), "a reply"));
	}

	@Test
	public void aMessageWhileTheBoxIsClosedIsNotifiedAndCountedUntilRead() throws Exception {
		peer = new Peer("ms_unread_p");
		Activity home = register("ms_unread_a");
		befriend(home, peer, "ms_unread_a");
		peer.send(message("ms_unread_a", 1, 0, "are you there"));
		// Notification id 1 is polled for up to 5 s because the message arrives asynchronously
		// while the looper runs.
		assertTrue(Robo.settle(() -> shadowOf(notifications()).getNotification(1) != null, 5000));
		Notification notice = shadowOf(notifications()).getNotification(1);
		assertTrue(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("ms_unread_p"));
		// Tapping the notice must open MessageActivity for the sender, passed as targetUserName.
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("ms_unread_p", tap.getStringExtra("targetUserName"));

		HomeTest.home.pause().resume(); // back on the home screen
		ListView list = home.findViewById(R.id.lv_main_friends);
		assertTrue(Robo.settle(() -> "1".equals(((TextView) row(list, "MS_UNREAD_P").findViewById(R.id.tv_mainitem_unread)).getText().toString()), 3000));
		row(list, "MS_UNREAD_P").performClick();
		Activity box = Robo.follow(3000);
		assertTrue(box instanceof MessageActivity);
		assertTrue(shows(box.findViewById(R.id.lv_mes_list), "are you there"));

		HomeTest.home.pause().resume();
		// Once the box has shown the message and home resumes, the badge must be hidden, not
		// merely emptied.
		assertTrue(Robo.settle(() -> row(list, "MS_UNREAD_P").findViewById(R.id.tv_mainitem_unread).getVisibility() != View.VISIBLE, 3000));
	}

	@Test
	public void aMessageToAnOfflineFriendIsKeptForThem() throws Exception {
		peer = new Peer("ms_off_p");
		Activity home = register("ms_off_a");
		befriend(home, peer, "ms_off_a");
		// Closing the peer takes it offline; the 200 ms pause gives the server time to see the
		// close before the message is sent.
		peer.close();
		Robo.settle(() -> false, 200);
		Activity box = messageBox(home, "ms_off_p");
		((EditText) box.findViewById(R.id.et_mes_input)).setText("see you later");
		box.findViewById(R.id.btn_mes_send).performClick();
		// The stored message is polled for up to 3 s, then its sender name is checked in a fresh
		// reply.
		assertTrue(Robo.settle(() -> offlineMessages(peer.id).contains("mes=\"see you later\""), 3000));
		assertTrue(offlineMessages(peer.id).contains("fromusername=\"ms_off_a\""));
	}

	@Test
	public void messagesForAnOfflineUserAreSyncedAtLogin() throws Exception {
		peer = new Peer("ms_sync_p");
		befriend(register("ms_sync_a"), peer, "ms_sync_a");
		HomeTest.endSession();
		HashMap<String, String> who = new HashMap<String, String>();
		who.put("address", "getUserByUsername.do");
		who.put("username", "ms_sync_a");
		// The peer only sends once the server reports status="0" for the signed-out user, the same
		// value the logout test waits for.
		assertTrue(Robo.settle(() -> HttpUtil.postForm(who).contains("status=\"0\""), 3000));
		peer.send(message("ms_sync_a", 1, 0, "while you were away"));
		peer.send(message("ms_sync_a", 1, 0, "call me"));
		Robo.settle(() -> false, 200);

		Activity home = HomeTest.login("ms_sync_a");
		Intent service;
		// Robolectric records started services without running them, so this loop drains the
		// queue, discarding other services, until the WKCKService start is found.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (service != null && !WKCKService.class.getName().equals(service.getComponent().getClassName()));
		assertNotNull(service);
		// The broadcast count before the service starts is the baseline; any new broadcast after
		// it is taken as the end of the sync.
		int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		Robolectric.buildService(WKCKService.class, service).create().startCommand(0, 1);
		assertTrue(Robo.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > broadcasts, 5000));
		assertFalse(offlineMessages(((MainApplication) RuntimeEnvironment.getApplication()).getCurrentUser().getUserid())
				.contains("while you were away"));

		// Synced messages count as unread on the home screen until the box shows them.
		HomeTest.home.pause().resume();
		ListView list = home.findViewById(R.id.lv_main_friends);
		// Two synced messages give the badge "2".
		assertTrue(Robo.settle(() -> "2".equals(((TextView) row(list, "MS_SYNC_P").findViewById(R.id.tv_mainitem_unread)).getText().toString()), 3000));
		row(list, "MS_SYNC_P").performClick();
		Activity box = Robo.follow(3000);
		assertTrue(box instanceof MessageActivity);
		assertTrue(shows(box.findViewById(R.id.lv_mes_list), "while you were away") && shows(box.findViewById(R.id.lv_mes_list), "call me"));
		HomeTest.home.pause().resume();
		assertTrue(Robo.settle(() -> row(list, "MS_SYNC_P").findViewById(R.id.tv_mainitem_unread).getVisibility() != View.VISIBLE, 3000));
	}
}

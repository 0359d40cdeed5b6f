/*
 * Drives the voice screens of a logged-in user under Robolectric, while VoicePhone connections act
 * as the friends Bob and Carol. Only the first setup registers the three users and has Bob and
 * Carol each send ME a frame. Every setup then logs in through LoginActivity, adds missing friends
 * and resets ClientSession's shared tick state. Each test clicks through the screens or sends
 * frames from Bob's phone. It then checks the frames Bob receives together with toasts, dialogs
 * and view text. Teardown closes the phones and stops the reader thread before it disconnects.
 */
package com.valtarix.mobietalkie.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valtarix.mobietalkie.ChatTest;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.Robo;
import com.valtarix.mobietalkie.common.ClientSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The voice screen of a logged-in user: public channel, personal room, invitation, room chat, leaving (J12-J16) and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class VoicingRoomTest {
	/**
	 * A suffix of up to six digits from the clock gives each run new user names, e.g. a clock
	 * ending in 4123456 gives the prefix vr123456 and ME as vr123456a.
	 */
	private static final String PREFIX = "vr" + System.currentTimeMillis() % 1000000;
	/**
	 * The three users differ only in the last letter and share one password; the screens show
	 * names upper-cased, so tests compare against BOB.toUpperCase().
	 */
	private static final String ME = PREFIX + "a", BOB = PREFIX + "b", CAROL = PREFIX + "c", PASSWORD = "pw1234";
	/**
	 * Static, so registration and the friend requests happen only in the first setup of the class,
	 * while later setups just log in.
	 */
	private static boolean ready;

	/**
	 * Every phone opened through phone() lands here, so logOut closes it even when a test fails
	 * midway.
	 */
	private final List<VoicePhone> phones = new ArrayList<VoicePhone>();
	/**
	 * JUnit makes a new instance for each test, so this stays null when logIn throws before the
	 * login hands over, and logOut then skips the disconnect.
	 */
	private MainActivity main;

	@BeforeClass
	public static void guard() {
		VoicePhone.refuseExit();
	}

	@AfterClass
	public static void unguard() {
		VoicePhone.allowExit();
	}

	/** Me, with the friends Bob and Carol (they asked, the app accepts as MainActivity does), logged in through the login screen. */
	@Before
	public void logIn() throws Exception {
		Robo.server();
		if (!ready) {
			for (String user : new String[] { ME, BOB, CAROL })
				assertTrue(Robo.register(user, PASSWORD).contains("success"));
			// Each friend logs in on a short-lived phone and sends ME a frame of type 64; the 100
			// ms pause comes before try-with-resources closes the phone, so the frame goes out
			// while the connection is still open.
			for (String friend : new String[] { BOB, CAROL })
				try (VoicePhone phone = VoicePhone.login(friend, PASSWORD)) {
					phone.send(VoicePhone.frame(64, 30, ME));
					Thread.sleep(100);
				}
			ready = true;
		}
		// Any AsyncTask the screens start now runs at once on the calling thread instead of
		// waiting to be scheduled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(ME);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// The result is cast to MainActivity, so follow must yield the screen that a successful
		// login starts; any other screen fails the cast.
		main = (MainActivity) Robo.follow(5000);
		assertNotNull(main);
		// A friend is added only when missing, because the contact list may already hold him from
		// an earlier login, and addFriend must then report success.
		for (String friend : new String[] { BOB, CAROL })
			if (ClientSession.indexOfContact(friend) < 0)
				assertTrue(main.addFriend(friend));
		// Resets the checked states and messageIndex, the pair that tick changes, so a friend
		// ticked in one test is not invited in the next.
		ClientSession.clearCheckedStates();
		ClientSession.messageIndex = 0;
		// commit, not apply, stores the preference synchronously, before any voice screen opens.
		main.getSharedPreferences("walkiecalkie", 0).edit().putString("voicingfrist", "Manytimes").commit();
	}

	/** Ends the session the way the server closing it would, so the reader thread stops quietly. */
	@After
	public void logOut() throws Exception {
		for (VoicePhone phone : phones)
			phone.close();
		if (main == null)
			return;
		// Each live ServerMessageReader is ended by shutting the session socket's input, which
		// breaks its blocking read. It is joined for up to 2 s before disconnect tears the session
		// down.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ServerMessageReader && ClientSession.socket != null) {
				ClientSession.socket.shutdownInput();
				t.join(2000);
			}
		ClientSession.disconnect(main);
	}

	private VoicePhone phone(String user) throws Exception {
		VoicePhone phone = VoicePhone.login(user, PASSWORD);
		phones.add(phone);
		return phone;
	}

	/**
	 * Clicks a main-screen button and takes the next started screen; the cast fails if that screen
	 * is not a VoicingActivity.
	 */
	private VoicingActivity open(int button) {
		main.findViewById(button).performClick();
		return (VoicingActivity) Robo.follow(5000);
	}

	/**
	 * Marks the friend as checked and bumps messageIndex with it; the friend must already be a
	 * contact, since indexOfContact is used directly as the list index.
	 */
	private void tick(String friend) {
		ClientSession.contactList.get(ClientSession.indexOfContact(friend)).setCheckState("checked");
		ClientSession.messageIndex++;
	}

	/** Bob's own room; he invites me, and the app shows the invitation dialog. */
	private AlertDialog invitedByBob(VoicePhone bob) throws Exception {
		// Bob sends a frame of type 80 with an empty name and must get 81 back before he sends 82
		// naming ME.
		bob.send(VoicePhone.frame(80, 32, ""));
		bob.expect(81);
		bob.send(VoicePhone.frame(82, 30, ME));
		assertTrue(Robo.settle(() -> ClientSession.voiceRequestDialog != null && ClientSession.voiceRequestDialog.isShowing(), 3000));
		// The identity check proves that the dialog ClientSession holds is the one shown last, not
		// an older one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == ClientSession.voiceRequestDialog);
		return ClientSession.voiceRequestDialog;
	}

	private VoicingActivity acceptBob(VoicePhone bob) throws Exception {
		invitedByBob(bob).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Bob must receive a frame of type 83 once the positive button is pressed.
		bob.expect(83);
		VoicingActivity screen = (VoicingActivity) Robo.follow(5000);
		// The accepted invitation must start the screen with voiceType 3; the default 0 would mean
		// the extra is missing.
		assertEquals(3, screen.getIntent().getIntExtra("voiceType", 0));
		return screen;
	}

	/**
	 * True when a toast with exactly this text was shown at any point in the test, not only as the
	 * latest toast.
	 */
	private static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	@Test
	public void publicChannelJoinsTheLanguageChannelUnderMyName() throws Exception {
		VoicePhone bob = phone(BOB);
		bob.join(BOB, 0);
		VoicingActivity screen = open(R.id.btn_main_channel);
		assertEquals(ME, VoicePhone.name(bob.expect(88), 5));
		assertTrue(Robo.settle(() -> !screen.waitDialog.isShowing(), 3000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.publicchannel).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void personalRoomInvitesTheTickedFriendAndRemovesHimAgain() throws Exception {
		VoicePhone bob = phone(BOB);
		// Ticking Bob before the room opens makes opening it send him a type 82 frame with my
		// name, followed by the create-success toast.
		tick(BOB);
		VoicingActivity screen = open(R.id.btn_main_talk);
		assertEquals(ME, VoicePhone.name(bob.expect(82), 5));
		assertTrue(toasted(screen.getString(R.string.voicing_create_success)));
		// Bob answers with type 83 and joins my room with byte 0xFF and my name, after which the
		// online text shows his upper-cased name.
		bob.send(VoicePhone.frame(83, 30, ME));
		bob.join(ME, 0xFF);
		assertTrue(Robo.settle(() -> screen.onlineText.getText().toString().contains(BOB.toUpperCase()), 3000));

		// Clicking the online text opens the remove dialog. The test takes row 0 as Bob's row, and
		// confirming must send him a type 99 frame naming himself.
		screen.onlineText.performClick();
		ListView members = (ListView) screen.delDialog.findViewById(R.id.lv_delfriendList);
		members.getAdapter().getView(0, null, members).findViewById(R.id.ll_btnClick).performClick();
		screen.delDialog.findViewById(R.id.btn_delfriends).performClick();
		assertEquals(BOB, VoicePhone.name(bob.expect(99), 5));
		assertTrue(Robo.settle(() -> !screen.onlineText.getText().toString().contains(BOB.toUpperCase()), 3000));
	}

	@Test
	public void acceptingAnInvitationJoinsTheInvitersRoom() throws Exception {
		VoicePhone bob = phone(BOB);
		VoicingActivity screen = acceptBob(bob);
		assertEquals(ME, VoicePhone.name(bob.expect(88), 5));
		assertTrue(Robo.settle(() -> screen.onlineText.getText().toString().contains(BOB.toUpperCase()), 3000));
		assertEquals(BOB.toUpperCase() + screen.getString(R.string.voicing_user), screen.usernameText.getText().toString());
	}

	@Test
	public void roomChatSendsAndShowsTextAndBackLeavesTheRoom() throws Exception {
		VoicePhone bob = phone(BOB);
		VoicingActivity screen = acceptBob(bob);
		bob.expect(88);
		assertTrue(Robo.settle(() -> ClientSession.chatList.size() == 1, 3000));
		long now = SystemClock.uptimeMillis();
		// A fling from x 300 to x 100 at the same y, with an x velocity of -1000, is a 200-pixel
		// leftward swipe that must start RoomChatActivity.
		screen.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0), -1000, 0);
		RoomChatActivity chat = (RoomChatActivity) Robo.follow(3000);
		((EditText) chat.findViewById(R.id.et_input)).setText("hello room");
		chat.findViewById(R.id.tv_send).performClick();
		// Bob's copy of the sent text carries my name at offset 5 and the text at offset 36.
		byte[] said = bob.expect(92);
		assertEquals(ME, VoicePhone.name(said, 5));
		assertEquals("hello room", VoicePhone.name(said, 36));

		// The 8 UTF-8 bytes of "hi there" go at offset 36, where the sent text was read, inside
		// the frame built with 331.
		byte[] answer = VoicePhone.frame(92, 331, BOB);
		byte[] text = "hi there".getBytes("utf-8");
		System.arraycopy(text, 0, answer, 36, text.length);
		bob.send(answer);
		assertTrue(Robo.settle(() -> Robo.texts(chat.getWindow().getDecorView()).contains("hi there"), 3000));

		// Back asks for confirmation, and accepting must send Bob a type 100 frame with my name
		// and finish both the chat screen and the voice screen.
		chat.onBackPressed();
		assertTrue(Robo.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ME, VoicePhone.name(bob.expect(100), 5));
		assertTrue(chat.isFinishing() && screen.isFinishing());
	}

	/** The room chat is recreated while the camera is in front: its photo still goes on to the preview. */
	@Test
	public void aPhotoTakenWhileTheRoomChatWasRecreatedIsPreviewed() throws Exception {
		VoicingActivity screen = acceptBob(phone(BOB));
		long now = SystemClock.uptimeMillis();
		screen.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0), -1000, 0);
		// A one-element array holds the intent because the lambda can only capture effectively
		// final locals.
		Intent[] next = new Intent[1];
		assertTrue(Robo.settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3000));
		// The chat screen is built by hand from the started intent, so the test owns its
		// controller and can recreate it later.
		ActivityController<RoomChatActivity> chat = Robolectric.buildActivity(RoomChatActivity.class, next[0]).setup();
		Robolectric.setupContentProvider(ChatTest.MediaScanner.class, MediaStore.AUTHORITY);
		chat.get().findViewById(R.id.btn_chat_extra).performClick();
		// The extra button opens a popup whose photo button starts the camera for a result, with
		// an output Uri.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_chatsendphoto).performClick();
		Intent camera = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The file is created where the camera would write it, before the recreate, so it exists
		// when the result arrives.
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		// recreate swaps in a new instance, and the result is delivered to that new instance,
		// which must still start the preview with the file's path.
		chat.recreate();
		shadowOf(chat.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(photo.getPath(), preview.getStringExtra("path"));
	}

	@Test
	public void backLeavesTheChannelAfterConfirming() throws Exception {
		VoicePhone bob = phone(BOB);
		// Bob is already in channel 0 and sees my arrival as a type 88 frame before Back is
		// pressed.
		bob.join(BOB, 0);
		VoicingActivity screen = open(R.id.btn_main_channel);
		bob.expect(88);
		screen.onBackPressed();
		assertTrue(Robo.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 2000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ME, VoicePhone.name(bob.expect(100), 5));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void invitingAnOfflineAndABusyFriendTellsWhyTheyStayOut() throws Exception {
		VoicePhone bob = phone(BOB);
		// Bob joins with byte 3, so he is already in a room and is busy; Carol has no open phone,
		// so opening the room with her ticked reports her offline.
		bob.join(BOB, 3);
		tick(CAROL);
		VoicingActivity screen = open(R.id.btn_main_talk);
		assertTrue(Robo.settle(() -> toasted(CAROL + " " + screen.getString(R.string.voicing_off_line)), 3000));

		screen.findViewById(R.id.btn_invite).performClick();
		ListView friends = (ListView) screen.addDialog.findViewById(R.id.lv_addfriendList);
		// The add-dialog row is taken at Bob's contact index, so this relies on that list
		// following ClientSession's contact order.
		friends.getAdapter().getView(ClientSession.indexOfContact(BOB), null, friends).findViewById(R.id.ll_btnClick).performClick();
		screen.addDialog.findViewById(R.id.btn_addfriends).performClick();
		assertTrue(Robo.settle(() -> toasted(BOB + " " + screen.getString(R.string.voicing_busy)), 3000));
		// next with a 300 ms limit must return null, meaning no type 82 invite reached the busy
		// Bob.
		assertEquals(null, bob.next(82, 300));
		assertFalse(screen.onlineText.getText().toString().contains(BOB.toUpperCase()));
	}

	@Test
	public void aRoomThatIsGoneIsReportedAndClosesTheScreen() throws Exception {
		VoicePhone bob = phone(BOB);
		AlertDialog late = invitedByBob(bob);
		bob.send(VoicePhone.frame(100, 30, BOB));
		late.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VoicingActivity gone = (VoicingActivity) Robo.follow(5000);
		assertTrue(Robo.settle(() -> toasted(gone.getString(R.string.voicing_fail_noroom)), 3000));

		VoicingActivity screen = acceptBob(bob);
		bob.expect(88);
		bob.send(VoicePhone.frame(100, 30, BOB));
		assertTrue(Robo.settle(() -> screen.isFinishing() && toasted(screen.getString(R.string.voicing_room_delete)), 3000));
	}
}

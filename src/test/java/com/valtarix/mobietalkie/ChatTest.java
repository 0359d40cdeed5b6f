package com.valtarix.mobietalkie;

import static com.valtarix.mobietalkie.HomeTest.click;
import static com.valtarix.mobietalkie.HomeTest.dialog;
import static com.valtarix.mobietalkie.HomeTest.message;
import static com.valtarix.mobietalkie.HomeTest.nameFrame;
import static com.valtarix.mobietalkie.HomeTest.notifications;
import static com.valtarix.mobietalkie.HomeTest.register;
import static com.valtarix.mobietalkie.HomeTest.shows;
import static com.valtarix.mobietalkie.HomeTest.text;
import static com.valtarix.mobietalkie.HomeTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valtarix.mobietalkie.HomeTest.Peer;
import com.valtarix.mobietalkie.act.ChatActivity;
import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.act.PreviewImageActivity;
import com.valtarix.mobietalkie.common.ClientSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Chat requests both ways (J26), the live 1:1 chat (J27), sending (J28) and receiving (J29) images and voice clips. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Created by each test; it can still be null in tearDown when a test fails before creating it.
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

	/** The peer asks for a chat, the user allows it, the peer opens it: the chat screen for the peer. */
	private Activity openChat(Activity home, String self) throws Exception {
		// The peer's type 50 frame carries the user's name and makes the app show a request
		// dialog.
		peer.send(nameFrame(50, self));
		// The dialog is found by its full text: the main_user string, the peer's name and
		// main_from11chat, joined by single spaces.
		click(dialog(home.getString(R.string.main_user) + " " + peer.name + " " + home.getString(R.string.main_from11chat)),
				AlertDialog.BUTTON_POSITIVE);
		// Allowing makes the app answer with type 51 carrying its own name; only after that does
		// the peer send type 52 to open the chat.
		assertEquals(self, text(peer.next(51), 5, 30));
		peer.send(nameFrame(52, self));
		// A one-slot array lets the lambda store the intent it found, since a lambda can capture
		// only effectively final locals.
		Intent[] next = new Intent[1];
		// The intent is polled for rather than read once, because the start follows the network
		// frame and is not there at once.
		assertTrue(Robo.settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
		// Builds the chat screen from that intent and keeps its controller in chat, so tests can
		// later recreate or destroy it.
		chat = Robolectric.buildActivity(ChatActivity.class, next[0]).setup();
		return chat.get();
	}

	/**
	 * Null until openChat runs; each call replaces it.
	 */
	private ActivityController<ChatActivity> chat;

	/** The last row of a message list, once there are rows rows. */
	private static ViewGroup lastRow(Activity screen, int listId, int rows) {
		ListView list = screen.findViewById(listId);
		// Waits for both the adapter count and at least one child view, because a row the adapter
		// counts has no view until the list lays it out.
		assertTrue(Robo.settle(() -> list.getAdapter().getCount() >= rows && list.getChildCount() > 0, 5000));
		return (ViewGroup) list.getChildAt(list.getChildCount() - 1);
	}

	/** Uploads a file as the peer's app does and returns the name the server stored it under. */
	private static String upload(File file, String kind) {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("photo1", file.getPath());
		form.put("typeis", kind);
		// The server's reply is searched for imagename="…"; the quoted value is the name the file
		// is stored under.
		Matcher m = Pattern.compile("imagename=\"([^\"]+)\"").matcher(HttpUtil.uploadMultipart("sendimage.do", form));
		assertTrue(m.find());
		// Removes any copy of that name already in the app's receive folder, so the app has to
		// download the file again.
		new File("/sdcard/MobieTalkie/receive/" + m.group(1)).delete();
		return m.group(1);
	}

	/**
	 * Writes a blank width x height JPEG at quality 90 to a temp file that is deleted when the JVM
	 * exits.
	 */
	private static File jpeg(int width, int height) throws Exception {
		File file = File.createTempFile("chat", ".jpg");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void anAllowedChatRequestOpensTheChatForTheAsker() throws Exception {
		peer = new Peer("ch_ans_p");
		Activity home = register("ch_ans_a");
		peer.send(nameFrame(50, "ch_ans_a"));
		AlertDialog request = dialog(home.getString(R.string.main_user) + " ch_ans_p " + home.getString(R.string.main_from11chat));
		// The request also posts notification 1, which allowing the request must remove.
		assertNotNull(shadowOf(notifications()).getNotification(1));
		click(request, AlertDialog.BUTTON_POSITIVE);
		assertEquals("ch_ans_a", text(peer.next(51), 5, 30));
		assertNull(shadowOf(notifications()).getNotification(1));
		peer.send(nameFrame(52, "ch_ans_a"));
		Activity chat = Robo.follow(5000);
		assertTrue(chat instanceof ChatActivity);
		// The chat title shows the peer's name in upper case, ch_ans_p as CH_ANS_P.
		assertEquals("CH_ANS_P", ((TextView) chat.findViewById(R.id.tv_selfName)).getText().toString());
	}

	@Test
	public void aRejectedRequestIsRefusedAndACancelledOneClosesItsDialog() throws Exception {
		peer = new Peer("ch_rej_p");
		Activity home = register("ch_rej_a");
		peer.send(nameFrame(50, "ch_rej_a"));
		// The dialog is matched by the peer's name alone; the negative button answers with type 56
		// carrying the user's name.
		click(dialog("ch_rej_p"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("ch_rej_a", text(peer.next(56), 5, 30));

		peer.send(nameFrame(50, "ch_rej_a"));
		AlertDialog second = dialog("ch_rej_p");
		// The peer cancels the second request with type 54 before any answer; a toast reports it
		// and the open dialog must close within 2000 ms.
		peer.send(nameFrame(54, "ch_rej_a"));
		assertTrue(toasted(home.getString(R.string.main_requestcancel)));
		assertTrue(Robo.settle(() -> !second.isShowing(), 2000));
	}

	/** The user asks from a found user's profile: offline, busy and refused answers, then an accepted one opens the chat. */
	@Test
	public void askingForAChatFromAProfileGetsEachAnswer() throws Exception {
		// The peer exists on the server but has no Peer connection yet, so the first request gets
		// the offline toast.
		Robo.register("ch_ask_p", "pw");
		register("ch_ask_a");
		Activity profile = HomeTest.profileOf("ch_ask_p");
		View chatButton = profile.findViewById(R.id.btnChat2);

		chatButton.performClick();
		click(dialog(profile.getString(R.string.userprofile_invitefriends)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(toasted(profile.getString(R.string.userprofile_unonline)));

		peer = new Peer("ch_ask_p", false);
		byte[] join = new byte[36]; // the peer joins the voice channel of language 0
		join[0] = 87;
		join[2] = 31;
		peer.send(join);
		// Waiting for the 88 reply makes sure the join has been handled before the next request,
		// which then gets the busy toast.
		peer.next(88);
		chatButton.performClick();
		click(dialog(profile.getString(R.string.userprofile_invitefriends)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(toasted(profile.getString(R.string.userprofile_isbussiness)));

		peer.send(nameFrame(100, "ch_ask_p")); // and leaves it
		// The condition is always false, so this is a plain 200 ms wait for the leave frame to be
		// handled.
		Robo.settle(() -> false, 200);
		chatButton.performClick();
		click(dialog(profile.getString(R.string.userprofile_invitefriends)), AlertDialog.BUTTON_POSITIVE);
		// Now the request reaches the peer as type 50 with the asker's name, and the peer refuses
		// it with 56.
		assertEquals("ch_ask_a", text(peer.next(50), 5, 30));
		peer.send(nameFrame(56, "ch_ask_a"));
		assertTrue(toasted(profile.getString(R.string.userprofile_refuserequest)));

		chatButton.performClick();
		click(dialog(profile.getString(R.string.userprofile_invitefriends)), AlertDialog.BUTTON_POSITIVE);
		// On the last try the peer allows with 51, and the app itself sends 52 and opens the chat:
		// the reverse of openChat.
		peer.next(50);
		peer.send(nameFrame(51, "ch_ask_a"));
		assertEquals("ch_ask_a", text(peer.next(52), 5, 30));
		Activity chat = Robo.follow(5000);
		assertTrue(chat instanceof ChatActivity);
		assertEquals("CH_ASK_P", ((TextView) chat.findViewById(R.id.tv_selfName)).getText().toString());
	}

	@Test
	public void chatMessagesGoBothWaysAndLeavingTellsThePeer() throws Exception {
		peer = new Peer("ch_live_p");
		Activity chat = openChat(register("ch_live_a"), "ch_live_a");
		((EditText) chat.findViewById(R.id.et_input)).setText("hi there");
		chat.findViewById(R.id.tv_send).performClick();
		// An outgoing message is type 59: the sender's name, a zero byte at 35, the message kind
		// at 36 (0 for text) and the text from offset 37.
		byte[] sent = peer.next(59);
		assertEquals("ch_live_a", text(sent, 5, 30));
		assertEquals(0, sent[35]);
		assertEquals(0, sent[36]);
		assertEquals("hi there", text(sent, 37, 300));
		assertTrue(shows(chat.findViewById(R.id.lv_chatList), "hi there"));

		peer.send(message("ch_live_a", 0, 0, "hello <b>back</b>"));
		// Markup in an incoming text is rendered, so the list shows "hello back" without tags.
		assertTrue(shows(chat.findViewById(R.id.lv_chatList), "hello back"));
		peer.send(message("ch_live_a", 0, 0, "first of two"));
		peer.send(message("ch_live_a", 0, 0, "second of two"));
		Thread.sleep(1000); // both arrive before the screen's looper runs
		assertTrue(shows(chat.findViewById(R.id.lv_chatList), "first of two") && shows(chat.findViewById(R.id.lv_chatList), "second of two"));

		chat.onBackPressed();
		// Leaving asks for confirmation; confirming sends type 58 with the user's name and starts
		// MainActivity.
		click(dialog(chat.getString(R.string.chat_exit)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("ch_live_a", text(peer.next(58), 5, 30));
		assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	/** Home (a single task) clears the closed chat screen; a late message for it must not stop the reading of the server. */
	@Test
	public void aLateMessageForAClosedChatLeavesTheSessionWorking() throws Exception {
		peer = new Peer("ch_late_p");
		Activity home = register("ch_late_a");
		Activity screen = openChat(home, "ch_late_a");
		screen.onBackPressed();
		click(dialog(screen.getString(R.string.chat_exit)), AlertDialog.BUTTON_POSITIVE);
		peer.next(58);
		// The controller is taken through pause, stop and destroy, so the chat screen no longer
		// exists when the late message arrives.
		chat.pause().stop().destroy();
		peer.send(message("ch_late_a", 0, 0, "are you still there"));
		// A new request dialog appearing shows that frames are still being read after the message
		// for the destroyed screen.
		peer.send(nameFrame(50, "ch_late_a"));
		assertTrue(dialog("ch_late_p").isShowing());
	}

	@Test
	public void thePeerClosingTheChatIsShownThenHomeComesBack() throws Exception {
		peer = new Peer("ch_close_p");
		Activity chat = openChat(register("ch_close_a"), "ch_close_a");
		// The peer's type 58 frame shows the closed-chat dialog; 2200 ms later it must be gone and
		// MainActivity started.
		peer.send(nameFrame(58, "ch_close_a"));
		AlertDialog closed = dialog(chat.getString(R.string.main_closechatwindow));
		Robo.settle(() -> false, 2200);
		assertTrue(!closed.isShowing());
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A picture from the gallery (the camera's file URI passes Robolectric's start check only with a MediaScanner, below). */
	@Test
	public void aPictureIsPreviewedUploadedAndSentAsAnImageMessage() throws Exception {
		peer = new Peer("ch_photo_p");
		Activity chat = openChat(register("ch_photo_a"), "ch_photo_a");
		chat.findViewById(R.id.btn_chat_extra).performClick();
		// The extra button opens a popup menu, which is the application's most recent popup
		// window.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.btn_sendpicture).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = jpeg(1000, 1600);
		Uri picked = Uri.parse("content://gallery.example/images/7");
		// The content resolver returns this cursor for the picked URI; every column resolves to
		// index 0 and reads back the temp JPEG's path, so the app finds the picture by that path.
		shadowOf(chat.getContentResolver()).setCursor(picked, new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return picture.getPath();
			}

			@Override
			public void close() {
			}
		});
		// Delivers the gallery result carrying the picked URI, which leads to the preview screen.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Activity preview = Robo.follow(3000);
		assertTrue(preview instanceof PreviewImageActivity);
		preview.findViewById(R.id.btn_previewimage_sendimage).performClick();
		lastRow(chat, R.id.lv_chatList, 1); // the own image row

		byte[] sent = peer.next(59);
		// Byte 36 is 1 for an image message, and the text from offset 37 is the name to fetch from
		// getimage.do.
		assertEquals(1, sent[36]);
		try (InputStream in = new URL("http://127.0.0.1:8080/IMWebServer/getimage.do?imagename=" + text(sent, 37, 300)).openStream()) {
			Bitmap received = BitmapFactory.decodeStream(in);
			// Halving 1000x1600 gives exactly 500x800, so these sizes mean the picture was sampled
			// by a factor of 2.
			assertEquals(500, received.getWidth()); // sampled down towards 480x800
			assertEquals(800, received.getHeight());
		}
	}

	/** The media scanner that the start of a camera intent asks: it keeps the file URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The screen is recreated while the camera is in front: its photo still goes on to the preview. */
	@Test
	public void aPhotoTakenWhileTheChatWasRecreatedIsPreviewed() throws Exception {
		peer = new Peer("ch_cam_p");
		Activity screen = openChat(register("ch_cam_a"), "ch_cam_a");
		// Registered under the media store authority before the camera button is pressed, because
		// starting the camera intent consults that provider.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		screen.findViewById(R.id.btn_chat_extra).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_sendphoto).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes a 300x200 JPEG to the path the app put in EXTRA_OUTPUT, doing the
		// camera's part.
		Files.copy(jpeg(300, 200).toPath(), new File(photo.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result goes to the new screen instance, which must still know the photo path and
		// pass it to the preview as the path extra.
		chat.recreate();
		shadowOf(chat.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(photo.getPath(), preview.getStringExtra("path"));
	}

	@Test
	public void aReceivedImageShowsAsAThumbnailThatOpensLarger() throws Exception {
		peer = new Peer("ch_img_p");
		Activity chat = openChat(register("ch_img_a"), "ch_img_a");
		// The peer sends an image message, kind 1, naming a freshly uploaded 300x200 photo.
		peer.send(message("ch_img_a", 0, 1, upload(jpeg(300, 200), "photo")));
		TextView content = lastRow(chat, R.id.lv_chatList, 1).findViewById(R.id.tv_content);
		assertTrue(Robo.settle(() -> content.getBackground() instanceof BitmapDrawable, 5000));
		// Once downloaded, the thumbnail becomes the row's background at 150x100, half of 300x200.
		assertEquals(150, content.getLayoutParams().width);
		assertEquals(100, content.getLayoutParams().height);
		content.performClick();
		// Clicking the thumbnail shows a popup with the larger image.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void aReceivedVoiceClipShowsItsLengthAndPlaysOnClick() throws Exception {
		peer = new Peer("ch_voice_p");
		Activity chat = openChat(register("ch_voice_a"), "ch_voice_a");
		File clip = File.createTempFile("clip", ".amr");
		clip.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(clip)) {
			// The clip's bytes are all zero; its length comes from the duration given to the
			// shadow media player below.
			out.write(new byte[2000]);
		}
		String name = upload(clip, "sound");
		File cached = new File("/sdcard/MobieTalkie/receive/" + name);
		// The 2600 ms duration is registered for both the URI and the plain path of the cached
		// file, so the app gets the same duration whichever of the two it opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HomeTest.app(), Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(2600, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(2600, 0));
		peer.send(message("ch_voice_a", 0, 2, name));
		ViewGroup row = lastRow(chat, R.id.lv_chatList, 1);
		TextView length = row.findViewById(R.id.tv_soundtime);
		// 2600 ms shows as 3 seconds.
		assertTrue(Robo.settle(() -> length.getText().toString().equals(" 3\""), 5000));
		// The cache holds the whole download, all 2000 bytes.
		assertEquals(2000, cached.length());
		row.findViewById(R.id.tv_content).performClick();
		// Each click toggles the row between playing, with the stop icon, and stopped, with the
		// play icon.
		assertEquals(R.drawable.btn_stop, shadowOf(row.findViewById(R.id.tv_content).getBackground()).getCreatedFromResId());
		row.findViewById(R.id.tv_content).performClick();
		assertEquals(R.drawable.btn_play, shadowOf(row.findViewById(R.id.tv_content).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aVoiceClipWhoseBodyArrivesAfterItsHeadersStillPlays() throws Exception {
		peer = new Peer("ch_late_p");
		Activity chat = openChat(register("ch_late_a"), "ch_late_a");
		// late.amr is never uploaded; the slow server below serves it.
		File cached = new File("/sdcard/MobieTalkie/receive/late.amr");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HomeTest.app(), Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(2600, 0));
		// serverEndpoint is static, so it is saved here and restored in finally; otherwise later
		// tests would keep using the closed socket's port.
		String endpoint = ClientSession.serverEndpoint;
		// Port 0 lets the system pick a free port.
		try (ServerSocket slow = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = slow.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads request lines until the blank line that ends the HTTP headers.
					while (!request.readLine().isEmpty())
						;
					// The headers promise 2000 bytes, so the app must keep reading until the late
					// body has arrived.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2000\r\n\r\n".getBytes());
					Thread.sleep(300); // a slow network: the body follows the headers later
					s.getOutputStream().write(new byte[2000]);
				} catch (Exception e) {
				}
			}).start();
			ClientSession.serverEndpoint = "127.0.0.1:" + slow.getLocalPort();
			peer.send(message("ch_late_a", 0, 2, "late.amr"));
			TextView length = lastRow(chat, R.id.lv_chatList, 1).findViewById(R.id.tv_soundtime);
			assertTrue(Robo.settle(() -> length.getText().toString().equals(" 3\""), 5000));
		} finally {
			ClientSession.serverEndpoint = endpoint;
		}
		// The cached file holds the whole body despite the delay.
		assertEquals(2000, cached.length());
	}
}

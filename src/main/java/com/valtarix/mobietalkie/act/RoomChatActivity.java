/*
 * Runs the room chat screen. It has a message list backed by the shared
 * ClientSession.roomMessageAdapter, a grid of room members, a text input with an emoji popup, and
 * a menu for sending a camera photo or a gallery picture. Typed text is stripped of every HTML tag
 * except br and img, then passed to send, which appends it to the shared list and writes one
 * fixed-size frame to ClientSession.socket. Camera and gallery results are not sent from here;
 * they are forwarded to PreviewImageActivity with state "room". A rightward fling on the chat
 * layout switches to VoicingActivity, and back posts ExitConfirmTask on the handler.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.widget.ChatMessage;
import com.valtarix.mobietalkie.widget.EmotionAdapter;
import com.valtarix.mobietalkie.widget.FriendListAdapter;
import com.valtarix.mobietalkie.widget.MyList;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Date;

public class RoomChatActivity extends Activity implements GestureDetector.OnGestureListener,
		View.OnClickListener, View.OnTouchListener {
	/**
	 * These request codes let onActivityResult tell a camera capture from a gallery pick; both
	 * paths end in PreviewImageActivity.
	 */
	private static final int TO_CAMERA_REQUEST_CODE = 101;
	private static final int TO_IMAGE_REQUEST_CODE = 102;

	// gestureDetector
	private GestureDetector gestureDetector;

	private LinearLayout chatLayout;
	private TextView titleView;
	private ImageView addButton;
	private MyList chatList;
	private ImageView emotionButton;
	EditText inputText;
	EmotionAdapter emotionAdapter;
	private TextView sendView;
	private Button extraButton;
	PopupWindow popupWindow;
	private Button sendPhotoButton;
	private Button sendPictureButton;
	private GridView gridView;
	private RoomMemberAdapter chatGridAdapter;
	private GridView emotionGrid;
	Dialog addFriendDialog = null;
	FriendListAdapter addFriendAdapter;
	private Button addFriendsButton, cancelButton;
	private View extraMenu;
	private ListView addFriendList;
	/**
	 * It is private and never reassigned in this class, so send always passes the empty string as
	 * the ChatMessage target.
	 */
	private String target = "";
	/**
	 * Target file for the camera capture. onClick chooses it, onSaveInstanceState stores its path,
	 * and onCreate restores it, so onActivityResult can still find it after the activity is
	 * recreated.
	 */
	private File photoFile;
	private RelativeLayout rootLayout;

	/**
	 * Posted on back press. onDestroy removes it so a pending run cannot reach a destroyed
	 * activity.
	 */
	private Runnable exitConfirmRunnable = new ExitConfirmTask(this);
	private Handler handler;
	/**
	 * Attached to the member grid only when ClientSession.voiceType is 1.
	 */
	private AdapterView.OnItemClickListener gridItemListener = new DeleteItemClickListener(
			this);

	private AdapterView.OnItemClickListener emotionItemListener = new EmojiItemClickListener(
			this);

	/**
	 * Redraws the member grid. The null check covers a call that arrives before onCreate has built
	 * the adapter.
	 */
	public final void refreshFromOther() {
		if (chatGridAdapter != null) {
			chatGridAdapter.notifyDataSetChanged();
		}
	}

	// send message
	public final void send(String msg, byte contentType) {
		// The message is added to the local list before any network attempt, so it shows even when
		// the write fails or the exit is pending.
		ChatMessage chatmsg = new ChatMessage(ClientSession.avatarBitmap, target, msg, "1",
				ClientSession.formatNow(), contentType);
		chatmsg.deactivate();
		ClientSession.roomMessageAdapter.addItem(chatmsg);
		// The shared adapter is re-attached and notified, then the list is scrolled so the last
		// item sits 10 px below the top; with 5 items this selects position 4.
		chatList.setAdapter(ClientSession.roomMessageAdapter);
		ClientSession.roomMessageAdapter.notifyDataSetChanged();
		chatList.setSelectionFromTop(ClientSession.roomMessageAdapter.getCount()-1, 10);
		inputText.setText("");
		// The sender name comes from the application's current user, not from target.
		String sender = ((MainApplication) this.getApplication()).getCurrentUser()
				.getUsername().toString();
		// The frame is only written when the socket is connected. Otherwise the message is shown
		// locally but never sent.
		boolean disconnected = ClientSession.exitIfDisconnected();
		if (!disconnected) {
			try {
				DataOutputStream out = new DataOutputStream(ClientSession.socket.getOutputStream());
				// The frame is 336 bytes: a 5-byte header, the sender's UTF-8 name in bytes 5-34,
				// the content type in byte 35, and the message's UTF-8 bytes in 36-335 (36 + 300 =
				// 336).
				byte[] sendBuff = new byte[336];
				sendBuff[0] = (byte) ClientSession.noticeCode;
				sendBuff[1] = 0x01;
				sendBuff[2] = 0x4b;
				sendBuff[3] = 0x00;
				sendBuff[4] = 0x00;

				byte[] senderBytes = sender.getBytes("utf-8");
				// The name is cut or zero-padded to exactly 30 bytes. A 4-byte name such as "abcd"
				// fills bytes 5-8 and leaves bytes 9-34 zero.
				for (int i = 0; i < 30; i++) {
					if (i < senderBytes.length)
						sendBuff[i + 5] = senderBytes[i];
					else
						sendBuff[i + 5] = 0x00;
				}
				sendBuff[35] = contentType;
				byte[] byteMsg = msg.getBytes("utf-8");
				// Message bytes past 300 are dropped. A 10-byte message fills bytes 36-45 and
				// leaves bytes 46-335 zero.
				for (int i = 0; i < 300; i++) {
					if (i < byteMsg.length)
						sendBuff[i + 36] = byteMsg[i];
					else
						sendBuff[i + 36] = 0x00;
				}
				// One write sends the whole frame. The wrapper is not closed, because closing a
				// DataOutputStream closes the socket stream under it.
				out.write(sendBuff);
			} catch (Exception e) {
				e.printStackTrace();
				// A write failure marks the session as disconnected and schedules the exit in
				// ClientSession.
				disconnected = true;
				ClientSession.scheduleExit(this.getApplicationContext(),
						disconnected);
			}
		}
	}

	Html.ImageGetter imageGetter = new EmojiImageGetter(this);
	private String msg = "";

	// activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result is ok
		Intent intent = new Intent();
		// A cancelled or failed result falls through and does nothing.
		if (Activity.RESULT_OK == resultCode) {
			String path;
			switch (requestCode) {
			case TO_CAMERA_REQUEST_CODE:
				intent.setClass(RoomChatActivity.this,
						PreviewImageActivity.class);

				// photoFile is set in onClick before the camera starts, and restored in onCreate
				// when the activity was recreated meanwhile. The check covers a camera that reports
				// success without writing the file.
				if (photoFile.exists()) {
					// set data uri of photo
					Uri uri = Uri.fromFile(photoFile);
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("state", "room");
					intent.putExtra("path", photoFile.getAbsolutePath());
					// The photo already exists, jump to the Activity to send
					// the photo!
					startActivity(intent);

				}
				break;
			case TO_IMAGE_REQUEST_CODE:
				intent.setClass(RoomChatActivity.this,
						PreviewImageActivity.class);
				// A pick that returns no data Uri is ignored.
				if (data != null && null != data.getData()) {
					Uri uri = data.getData();
					path = PreviewImageActivity.getRealPathFromUri(this, uri);
					// The string "Exception" is treated as a failed path lookup, and in that case
					// no preview opens.
					if (!"Exception".equals(path)) {
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("state", "room");
						intent.putExtra("path", path);
						startActivity(intent);
					}

				}
				break;
			default:
				break;
			}
		}
	}

	// press back button
	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity here; what happens is left to
		// exitConfirmRunnable.
		handler.post(exitConfirmRunnable);
	}

	// Click event
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_btnAdd:
			// The Add button only gets this listener when voiceType == 1, so this case never
			// runs otherwise.
			addFriendDialog.show();
			break;
		case R.id.tv_send:
			// Sending is refused with a toast while ClientSession.chatList is empty, even if text
			// was typed.
			if (ClientSession.chatList.size() <= 0) {
				Toast.makeText(this,
						this.getString(R.string.voicing_cannottalk),
						Toast.LENGTH_SHORT).show();
			} else {
				if (inputText.getText().toString().compareTo("") != 0) {
					// toHtml wraps the text in markup, and the regex removes every tag whose name
					// does not start with br or img, closing tags included. For example, "<p
					// dir=ltr>hi<img src=x></p>" becomes "hi<img src=x>".
					msg = Html.toHtml(inputText.getText()).replaceAll(
							"<(?!br|img)[^>]+>", "").trim();
					send(msg, (byte) 0);
				}
			}
			break;
		case R.id.iv_emotion:
			// A new popup is built on every tap and replaces popupWindow; its size and offsets are
			// fixed pixel values. The empty BitmapDrawable background lets the focusable popup
			// close on an outside touch or on back.
			popupWindow = new PopupWindow(emotionGrid, 480, 410);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 90);
			break;
		case R.id.btn_chat_extra:
			popupWindow = new PopupWindow(extraMenu, 460, 105);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 110);
			break;
		// Both dialog buttons call the VoicingActivity held in ClientSession.voicingContext, so
		// the cast needs that exact type. The dialog is dismissed only if it is still showing.
		case R.id.btn_addcancel:
			((VoicingActivity) ClientSession.voicingContext)
					.updateFriendChecks();
			if (addFriendDialog.isShowing()) {
				addFriendDialog.dismiss();
		}
			break;
		case R.id.btn_addfriends:
			((VoicingActivity) ClientSession.voicingContext)
					.confirmAddFriends();
			if (addFriendDialog.isShowing())
				addFriendDialog.dismiss();
			break;
		case R.id.btn_chatsendphoto:
			// These buttons live in extraMenu, so popupWindow here is the extra menu that
			// btn_chat_extra opened.
			popupWindow.dismiss();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The name uses the current time in milliseconds, so each capture gets its own file in
			// that fixed directory.
			photoFile = new File("/sdcard/MobieTalkie/photo/photo"
					+ String.valueOf(new Date().getTime()) + ".jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(intent, TO_CAMERA_REQUEST_CODE);
			break;
		case R.id.btn_chatsendpicture:
			popupWindow.dismiss();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, TO_IMAGE_REQUEST_CODE);
			break;

		default:
			break;
		}
	}

	// create activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in ClientSession.appContext before anything else runs, so code
		// that reads it sees this activity.
		ClientSession.appContext = this;
		setContentView(R.layout.message);

		gestureDetector = new GestureDetector(this);
		gestureDetector.setIsLongpressEnabled(true);

		rootLayout = (RelativeLayout) this.findViewById(R.id.rl_message);
		chatLayout = (LinearLayout) this.findViewById(R.id.chat);
		titleView = (TextView) this.findViewById(R.id.message_title);
		addButton = (ImageView) this.findViewById(R.id.iv_btnAdd);
		chatList = (MyList) this.findViewById(R.id.lv_chatList);
		chatList.setDivider(null);
		emotionButton = (ImageView) this.findViewById(R.id.iv_emotion);
		inputText = (EditText) this.findViewById(R.id.et_input);
		sendView = (TextView) this.findViewById(R.id.tv_send);
		extraButton = (Button) this.findViewById(R.id.btn_chat_extra);
		extraMenu = View.inflate(this, R.layout.chatpopupmenu, null);
		sendPhotoButton = (Button) extraMenu
				.findViewById(R.id.btn_chatsendphoto);
		sendPictureButton = (Button) extraMenu
				.findViewById(R.id.btn_chatsendpicture);
		gridView = (GridView) this.findViewById(R.id.gridview);
		chatGridAdapter = new RoomMemberAdapter(this);
		gridView.setAdapter(chatGridAdapter);
		// The list shows the session-wide adapter, so its messages outlive this activity.
		// Always-scroll mode keeps the newest item visible as items are added.
		chatList.setAdapter(ClientSession.roomMessageAdapter);
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				

		// The emoji grid is built in code and only appears inside the popup that iv_emotion opens.
		emotionGrid = new GridView(this);
		emotionGrid.setNumColumns(10);
		emotionAdapter = new EmotionAdapter(this);
		emotionGrid.setAdapter(emotionAdapter);
		// create dialog for adding friends
		addFriendDialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		addFriendDialog.setContentView(R.layout.addfriends);
		addFriendList = (ListView) addFriendDialog
				.findViewById(R.id.lv_addfriendList);
		addFriendsButton = (Button) addFriendDialog
				.findViewById(R.id.btn_addfriends);
		cancelButton = (Button) addFriendDialog.findViewById(R.id.btn_addcancel);
		addFriendAdapter = new FriendListAdapter(this, 1);
		addFriendList.setAdapter(addFriendAdapter);
		// The handler must exist before onBackPressed or onDestroy can use it.
		handler = new Handler();
		// Restores the camera target saved before recreation, so a result that arrives later still
		// has photoFile.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null)
			photoFile = new File(savedInstanceState.getString("photoFile"));

		titleView.setText(this.getString(R.string.chat_title));
		// onDown returns false, so the layout must be long-clickable to consume ACTION_DOWN
		// itself; otherwise the later move and up events never reach onTouch and no fling is
		// detected.
		chatLayout.setLongClickable(true);
		chatLayout.setOnTouchListener(this);
		chatLayout.setFocusable(true);
		// Friend adding and grid item deletion are only wired up when voiceType == 1.
		if (ClientSession.voiceType == 1)
			addButton.setOnClickListener(this);
		emotionButton.setOnClickListener(this);
		sendView.setOnClickListener(this);
		extraButton.setOnClickListener(this);
		sendPictureButton.setOnClickListener(this);
		sendPhotoButton.setOnClickListener(this);
		addFriendsButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		if (ClientSession.voiceType == 1)
			gridView.setOnItemClickListener(gridItemListener);
		emotionGrid.setOnItemClickListener(emotionItemListener);
		addFriendDialog.setOnKeyListener(new RoomChatAddFriendKeyListener(this));
		LifecycleTracker.init(this);
		LifecycleTracker.start(this);
	}

	// destroy activity
	@Override
	protected void onDestroy() {
		// Pending exit confirmations are dropped before the handler is released.
		handler.removeCallbacks(exitConfirmRunnable);
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal travel counts. A fling from x=100 to x=180 gives 80, which is over 50
		// and opens the voice screen; a leftward fling gives a negative value and does nothing.
		float x = e2.getX() - e1.getX();
		// A rightward fling of more than 50 px opens the voice screen, passing voiceType as
		// voiceType.
		if (x > 50) {
			Intent i = new Intent();
			i.setClass(RoomChatActivity.this, VoicingActivity.class);
			i.putExtra("voiceType", ClientSession.voiceType);
			this.startActivity(i);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);

		}
		// Returns false in every case, so the fling is never reported as consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	// Keeps the camera's target file for a recreated activity.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only after a camera launch has set photoFile.
		if (photoFile != null)
			outState.putString("photoFile", photoFile.getAbsolutePath());
	}

	@Override
	public void onPause() {
		super.onPause();
		LifecycleTracker.onPause(this);
	}

	// resume activity
	@Override
	protected void onResume() {
		ClientSession.appContext = this;
		ClientSession.backgroundContext = this;
		// Re-attaches the shared adapter and jumps to the newest message, picking up items added
		// while another screen was active.
		chatList.setAdapter(ClientSession.roomMessageAdapter);
		chatList.setSelectionFromTop(ClientSession.roomMessageAdapter.getCount()-1, 10);
		super.onResume();
		LifecycleTracker.onResume(this);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	// touch event
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on chatLayout goes through the detector, which calls back onFling and the
		// other gesture methods.
		return gestureDetector.onTouchEvent(event);
	}

}

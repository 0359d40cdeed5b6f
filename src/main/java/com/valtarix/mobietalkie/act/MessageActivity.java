/*
 * Runs a chat window whose recipients are the ticked friends of ClientSession.contactList, copied
 * into ClientSession.historyList when the window is created. An outgoing message is shown at once
 * and stored as read once per recipient, then written to the server socket as one fixed-size frame
 * per recipient. Incoming messages arrive through showMessage on the server reader thread and
 * reach the adapter through the handler. Camera and gallery images go through
 * PreviewImageActivity, while voice clips are uploaded by sendFileMessage and sent under their
 * server-side name. The history and paging runnables are kept as fields so onDestroy can remove
 * them from the handler.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.ChatMessage;
import com.valtarix.mobietalkie.widget.MessageListAdapter;
import com.valtarix.mobietalkie.widget.EmotionAdapter;
import com.valtarix.mobietalkie.widget.FriendItem;

import net.HttpUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Message window: messages (text, emoji, image, voice clip) to every recipient in
 * ClientSession.historyList, sent as 1:1 message frames for this screen (target byte 1) and kept
 * in MESSAGEOFFLINE; the history with the first recipient is paged in from there, 10 at a time.
 */
public class MessageActivity extends Activity implements View.OnClickListener {
    Handler handler;
    ListView listView;
    MessageListAdapter messageAdapter;
    RecipientAdapter recipientAdapter;
    // user ids of the own user and of the friend whose history is shown
    String selfId;
    String peerId;
    int page = 1;
    // rows of the last history page
    int rowCount;
    // list header that loads the next older page
    View moreButton;
    /**
     * These are single instances held in fields so that onDestroy removes exactly these from the
     * handler.
     */
    Runnable historyRunnable = new LoadChatHistoryTask(this);
    Runnable nextPageRunnable = new MessageHeaderUpdater(this);
    Runnable refreshTask = new RefreshMessageListRunnable(this);
    EditText inputText;
    String composedText;
    String outgoingText;
    EmotionAdapter emojiAdapter;
    /**
     * As an Html.ImageGetter it supplies the drawable for each image source when Html parses text
     * with it.
     */
    Html.ImageGetter emojiImageGetter = new MessageImageGetter(this);
    /**
     * Holds whichever popup opened last, the emoji grid or the extra menu; the extra-menu buttons
     * dismiss that menu through this field.
     */
    PopupWindow emojiPopup;
    MediaRecorder recorder;
    File recordFile;
    View recordPanel;
    Button talkButton;
    TextView talkStateText;
    private GridView emojiGrid;
    private View extraMenuView;
    private View rootLayout;
    private File photoFile;
    private String peerName;
    /**
     * True while the record panel is open; Back then closes the panel instead of the window.
     */
    private boolean recording;

    // Photo of the friend with that user id, or null.
    static Bitmap getAvatar(String userid) {
        // userid must not be null; friends are matched by id in list order, and the first match
        // wins.
        for (int i = 0; i < ClientSession.contactList.size(); i++)
            if (userid.equals(ClientSession.contactList.get(i).getUserid()))
                return ClientSession.contactList.get(i).getAvatar();
        return null;
    }

    // Stores one MESSAGEOFFLINE row (column order of ClientSession.messageColumnNames); with the chat
    // history switched off (HistoryActivity) only unread rows, which the friends list counts.
    private void storeMessage(String toId, String toName, String fromId, String fromName, byte type, String text, String time, String isLook) {
        // Read rows (isLook "0") are dropped when the recordhistory setting is 0, while unread
        // rows ("1") always pass, because the friends-list badge counts them.
        if ("0".equals(isLook) && ClientSession.getIntPref("recordhistory", this) == 0)
            return;
        BaseDatabase db = AssetDatabase.getInstance(this);
        try {
            // The order must match ClientSession.messageColumnNames column for column; the sender
            // name is written into two columns.
            db.setValues(ClientSession.messageColumnNames, new String[] { null, "0", toId, toName, fromId, fromName, fromName, String.valueOf(type), text, time, isLook });
            db.insert("MESSAGEOFFLINE");
        } catch (Exception e) {
            // A failed insert is only logged; the caller still shows or sends the message.
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Called by the server reader thread for a message frame addressed to this screen. A message from
     * a recipient is shown; any other stays unread (ISLOOK 1) for the friends list.
     */
    public final void showMessage(String sender, String text, byte type) {
        String time = ClientSession.formatNow();
        // sender is a username; its user id comes from the contact list and is used for both the
        // avatar lookup and the stored row.
        String senderId = ClientSession.findContactValue(sender);
        boolean shown = ClientSession.historyList.contains(sender);
        User self = ((MainApplication) getApplication()).getCurrentUser();
        storeMessage(self.getUserid(), self.getUsername(), senderId, sender, type, text, time, shown ? "0" : "1");
        if (shown) {
            final ChatMessage message = new ChatMessage(getAvatar(senderId), sender, text, "0", time, type);
            message.deactivate();
            // This runs on the reader thread and the adapter may only change on the UI thread, so
            // the message is handed to the handler and refreshTask runs inside that posted task.
            handler.post(new Runnable() {
                public void run() {
                    messageAdapter.addItem(message);
                    refreshTask.run();
                }
            });
        }
    }

    // Sends text (type 0 text, 1 image name, 2 voice clip name) to every recipient and stores it.
    public final void sendMessage(String text, byte type) {
        String time = ClientSession.formatNow();
        User self = ((MainApplication) getApplication()).getCurrentUser();
        ChatMessage own = new ChatMessage(ClientSession.avatarBitmap, self.getUsername(), text, "1", time, type);
        own.deactivate();
        // The adapter is changed directly here, so this method must be called on the UI thread.
        messageAdapter.addItem(own);
        refreshTask.run();
        inputText.setText("");
        // Rows are stored as read before any network step, so they remain even when the send
        // fails.
        for (int i = 0; i < ClientSession.historyList.size(); i++) {
            String name = ClientSession.historyList.get(i);
            storeMessage(ClientSession.findContactValue(name), name, self.getUserid(), self.getUsername(), type, text, time, "0");
        }
        // When exitIfDisconnected returns true no frame is written, but the message stays shown
        // and stored.
        if (!ClientSession.exitIfDisconnected()) {
            try {
                DataOutputStream out = new DataOutputStream(ClientSession.socket.getOutputStream());
                // The text is encoded once and reused in every frame.
                byte[] msgData = text.getBytes("utf-8");
                for (int i = 0; i < ClientSession.historyList.size(); i++) {
                    byte[] toUsernameData = ClientSession.historyList.get(i).getBytes("utf-8");
                    // 5-byte header (body length 332), 30-byte receiver, target screen, type, 300-byte text
                    byte[] data = new byte[337];
                    data[0] = (byte) ClientSession.msgCode59;
                    // Bytes 1 and 2 hold the body length high byte first: 1 * 256 + 76 = 332,
                    // which is 30 + 1 + 1 + 300; bytes 3 and 4 stay 0.
                    data[1] = 1;
                    data[2] = 76;
                    // A name longer than 30 UTF-8 bytes is cut at 30, and a shorter one is padded
                    // by the array's zero bytes; the text is cut at 300 bytes in the same way
                    // below.
                    for (int j = 0; j < 30 && j < toUsernameData.length; j++)
                        data[j + 5] = toUsernameData[j];
                    data[35] = 1;
                    data[36] = type;
                    for (int j = 0; j < 300 && j < msgData.length; j++)
                        data[j + 37] = msgData[j];
                    // One write per recipient; an exception on any of them ends the loop, so no
                    // recipient after it is sent to.
                    out.write(data);
                }
            } catch (Exception e) {
                // Any failure while writing schedules the session exit with the flag true.
                ClientSession.scheduleExit(getApplicationContext(), true);
                e.printStackTrace();
            }
        }
    }

    // Uploads a file (kind "sound" for a voice clip) and sends its stored name as a voice message.
    final void sendFileMessage(String path, String kind) {
        HashMap<String, String> postForm = new HashMap<String, String>();
        // The local file path goes under photo1 and the kind under typeis.
        postForm.put("photo1", path);
        postForm.put("typeis", kind);
        String uploadResult = HttpUtil.uploadMultipart("sendimage.do", postForm);
        // A null result is reported as a connection error and ends the call.
        if (uploadResult == null) {
            Toast.makeText(this, getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
            return;
        }
        // This toast does not return, so parsing still runs on that text.
        if (uploadResult.equals("OutOfMemoryError")) {
            Toast.makeText(this, getString(R.string.chat_fileistoobig), Toast.LENGTH_SHORT).show();
        }
        XmlParser xmlParser = new XmlParser(new InputSource(new StringReader(uploadResult)), new XmlDataHandler());
        // Only a success result sends anything: the first node's imagename goes out as type 2
        // whatever kind was uploaded.
        if (xmlParser.getResult() != null && xmlParser.getResult().compareTo("success") == 0) {
            sendMessage((String) ((HashMap) xmlParser.getNodes().get(0)).get("imagename"), (byte) 2);
        }
    }

    // The voice clip is done; the record panel is closed.
    final void endRecording() {
        // Only clears the flag, so Back no longer treats the record panel as open.
        recording = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientSession.appContext = this;
        // messageContext stays set to this window until onDestroy clears it.
        ClientSession.messageContext = this;
        setContentView(R.layout.messagebox);
        handler = new Handler();
        rootLayout = findViewById(R.id.rl_mes);
        listView = (ListView) findViewById(R.id.lv_mes_list);
        inputText = (EditText) findViewById(R.id.et_mes_input);
        recordPanel = findViewById(R.id.rl_mes_record);
        talkButton = (Button) findViewById(R.id.btn_mes_record);
        talkStateText = (TextView) findViewById(R.id.tv_mes_record);
        GridView recipientGrid = (GridView) findViewById(R.id.gv_mes_recipients);
        extraMenuView = View.inflate(this, R.layout.chatmenu, null);
        extraMenuView.findViewById(R.id.btn_sendphoto).setOnClickListener(this);
        extraMenuView.findViewById(R.id.btn_sendpicture).setOnClickListener(this);
        extraMenuView.findViewById(R.id.btn_sendsound).setOnClickListener(this);
        findViewById(R.id.btn_mes_add).setOnClickListener(this);
        findViewById(R.id.btn_mes_clear).setOnClickListener(this);
        findViewById(R.id.btn_mes_extra).setOnClickListener(this);
        findViewById(R.id.iv_mes_emotion).setOnClickListener(this);
        findViewById(R.id.btn_mes_send).setOnClickListener(new SendMessageClickListener(this));
        talkButton.setOnTouchListener(new MessageVoiceTouchListener(this));
        emojiGrid = new GridView(this);
        // The emoji grid is built in code with ten per row and is shown later inside emojiPopup.
        emojiGrid.setNumColumns(10);
        emojiAdapter = new EmotionAdapter(this);
        emojiGrid.setAdapter(emojiAdapter);
        emojiGrid.setOnItemClickListener(new MessageEmojiItemClickListener(this));

        // Recipients: the ticked friends, plus the friend the window was opened for (a friends-list
        // row with unread messages, or the sender of a message notification).
        String peer = getIntent().getStringExtra("targetUserName");
        int position = getIntent().getIntExtra("position", -1);
        // A position extra takes precedence over targetUserName.
        if (position != -1)
            peer = ClientSession.contactList.get(position).getUsername();
        // A peer missing from the contact list is ignored: it is not ticked and does not become a
        // recipient.
        int index = peer == null ? -1 : ClientSession.indexOfContact(peer);
        if (index != -1)
            ClientSession.contactList.get(index).setCheckState("checked");
        // historyList is rebuilt from scratch, in contactList order, each time the window is
        // created.
        ClientSession.historyList.clear();
        for (int i = 0; i < ClientSession.contactList.size(); i++) {
            FriendItem item = ClientSession.contactList.get(i);
            if ("checked".equals(item.getCheckState()))
                ClientSession.historyList.add(item.getUsername());
        }
        // The shown friend is the one the window was opened for, else the first recipient, else
        // none; for example, ticked B and C with no extra gives B.
        peerName = index != -1 ? peer : ClientSession.historyList.size() > 0 ? ClientSession.historyList.get(0) : null;
        peerId = peerName == null ? "" : ClientSession.findContactValue(peerName);
        selfId = ((MainApplication) getApplication()).getCurrentUser().getUserid();
        // The shown friend's messages are read now.
        BaseDatabase db = AssetDatabase.getInstance(this);
        try {
            // Marks the shown friend's messages to this user as read, so the friends-list badge
            // stops counting them.
            db.getWritableDatabase().execSQL("update messageoffline set islook = 0 where fromid = ? and toid = ?", new String[] { peerId, selfId });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        recipientAdapter = new RecipientAdapter(this);
        recipientGrid.setAdapter(recipientAdapter);
        recipientGrid.setOnItemClickListener(new RecipientItemClickListener(this));
        Button more = new Button(this);
        more.setText(getString(R.string.mes_more));
        more.setOnClickListener(new PostOnClickListener(this));
        moreButton = more;
        // The header is added before setAdapter and shifts list positions by one, so message rows
        // start at position 1.
        listView.addHeaderView(moreButton);
        messageAdapter = new MessageListAdapter(this);
        listView.setAdapter(messageAdapter);
        listView.setDivider(null);
        new PostThread(this).start();
    }

    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.btn_mes_add:
            // Ticks in the picker add and remove recipients.
            intent.setClass(this, MyFriendActivity.class);
            intent.putExtra("targetUserName", peerName);
            startActivity(intent);
            break;
        case R.id.btn_mes_clear:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.history_r_u_sure_to_clear_history));
            builder.setPositiveButton(getString(R.string.ok), new MessageClearHistoryClickListener(this));
            builder.setNegativeButton(getString(R.string.cancel), new MessageCancelClickListener(this));
            builder.show();
            break;
        case R.id.iv_mes_emotion:
            // Popup sizes and offsets are fixed pixel values, not scaled to screen density.
            emojiPopup = new PopupWindow(emojiGrid, 480, 410);
            emojiPopup.setFocusable(true);
            // An empty BitmapDrawable background lets a focusable PopupWindow close on an outside
            // tap or on Back.
            emojiPopup.setBackgroundDrawable(new BitmapDrawable());
            emojiPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 90);
            break;
        case R.id.btn_mes_extra:
            emojiPopup = new PopupWindow(extraMenuView, 460, 105);
            emojiPopup.setFocusable(true);
            emojiPopup.setBackgroundDrawable(new BitmapDrawable());
            emojiPopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 110);
            break;
        case R.id.btn_sendphoto:
            // These buttons live in the extra menu, so emojiPopup holds that menu's popup at this
            // point.
            emojiPopup.dismiss();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // The name carries a timestamp so each capture gets its own file; onActivityResult
            // reads this field for request 101, so it has to be set before the camera starts.
            photoFile = new File("/sdcard/MobieTalkie/photo/photo" + String.valueOf(new Date().getTime()) + ".jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, 101);
            break;
        case R.id.btn_sendpicture:
            emojiPopup.dismiss();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 102);
            break;
        case R.id.btn_sendsound:
            emojiPopup.dismiss();
            // Only opens the record panel; the talk button's touch listener does the recording.
            recording = true;
            recordPanel.setVisibility(View.VISIBLE);
            break;
        }
    }

    // The chosen image goes through the preview screen, which uploads it and calls sendMessage.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or pick does nothing.
        if (resultCode != RESULT_OK)
            return;
        Intent preview = new Intent(this, PreviewImageActivity.class);
        preview.putExtra("state", "mes");
        // The camera writes to the EXTRA_OUTPUT file, so the result is checked for the file on
        // disk rather than for returned data.
        if (requestCode == 101 && photoFile != null && photoFile.exists()) {
            preview.setDataAndType(Uri.fromFile(photoFile), "image/*");
            preview.putExtra("path", photoFile.getAbsolutePath());
            startActivity(preview);
        } else if (requestCode == 102) {
            String path = PreviewImageActivity.getRealPathFromUri(this, data.getData());
            // A path of "Exception" marks a failed lookup, and then no preview opens.
            if (!"Exception".equals(path)) {
                preview.setDataAndType(data.getData(), "image/*");
                preview.putExtra("path", path);
                startActivity(preview);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (recording) {
            recordPanel.setVisibility(View.GONE);
            recording = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientSession.appContext = this;
        // The recipient picker may have changed ClientSession.historyList.
        recipientAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Clears the session's reference to this window, then removes the field runnables so none
        // of them runs after the window is gone.
        ClientSession.messageContext = null;
        handler.removeCallbacks(historyRunnable);
        handler.removeCallbacks(nextPageRunnable);
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }
}

/*
 * Runs a one-to-one chat screen. onCreate reads the peer's username from the launching intent,
 * fetches that peer's profile and photo over HTTP, and wires the text, emoji, photo, gallery,
 * voice and invite controls. addMessageItem sends a message: it appends a bubble to the list and
 * then writes a 337-byte packet to ClientSession.socket. sendImage uploads an image first and then
 * reuses addMessageItem, while sendFriendInvite writes a 35-byte packet of its own. Values handed
 * in from other threads through queueMessage are applied by refreshRunnable on the handler built
 * in onCreate. The activity publishes itself in ClientSession.appContext and chatContext, and
 * onDestroy clears the chat reference and any pending handler work.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.ChatMessage;
import com.valtarix.mobietalkie.widget.MessageListAdapter;
import com.valtarix.mobietalkie.widget.EmotionAdapter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.HttpUtil;

import org.xml.sax.InputSource;

/**
 * Chat screen for one peer. It shows sent messages in a list and writes each one to the shared
 * session socket as a fixed-size packet, once it has checked that the socket is connected.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	EmotionAdapter emotionAdapter;
	private GridView emotionGrid;
	private ImageView emotionButtonIcon;
	private Button extraButton;
	private Button sendPhotoButton;
	private Button sendPictureButton;
	private Button sendSoundButton;
	private View extraMenuView;
	/**
	 * Holds whichever popup was opened last, the emoji grid or the extra menu. The photo, picture
	 * and sound buttons dismiss it, and since those buttons sit inside the extra menu, the popup
	 * they close is the extra menu.
	 */
	PopupWindow emotionPopup;
	private RelativeLayout rootLayout;
	private TextView sendText;
	private TextView inviteText;
	private ImageView headImage;
	private TextView nameText;
	/**
	 * Target file of the last camera request. It is set before the camera starts, read in
	 * onActivityResult for request 101, and carried across recreation through the saved state.
	 */
	private File photoFile;
	private Handler handler;
	MediaRecorder recorder=null;
    File soundFile;
	/**
	 * Scratch fields that every currentTimestamp call overwrites. They hold the parts of the last
	 * timestamp built.
	 */
	private Calendar calendar;
	private int yearValue;
    private	int monthValue;
    private int dayValue;
	private int hour;
	private int minute;
	private int second;
	/**
	 * Set in onCreate only when the profile lookup succeeds. It is shown as the sender of each
	 * bubble that addMessageItem adds.
	 */
	private String selfName;
	String chatPeerName;
	EditText inputEdit;
	ListView messageList;
	/**
	 * Receiver of every packet sent from here. It starts empty, is set from the intent extra in
	 * onCreate, and is replaced by each queueMessage call.
	 */
	String peerUserName=new String("");
	MessageListAdapter messageAdapter;
    /**
     * Written by sendImage from the upload reply and by queueMessage before refreshRunnable runs.
     */
    String messageText;
    /**
     * Last type posted through queueMessage. addMessageItem takes its own type parameter, which
     * shadows this field.
     */
    byte messageType=0;
    /**
     * True while the voice record panel is open; onBackPressed then closes the panel instead of
     * offering to leave.
     */
    boolean recording=false;
    RelativeLayout recordLayout;
    Button recordButton;
    TextView recordText;
    /**
     * Built with this activity. queueMessage runs it on the handler's thread after copying the
     * posted values into the fields above.
     */
    private Runnable refreshRunnable=new ChatRefreshTask(this);
	private android.view.View.OnClickListener sendClickListener=new ChatSendClickListener(this);
	private android.widget.AdapterView.OnItemClickListener emotionItemListener=new ChatEmojiItemClickListener(this);
	Html.ImageGetter imageGetter = new ChatEmojiImageGetter(this);


    /**
     * Fetches the user's photo from the server's getuserphoto.do endpoint, decodes it, and writes
     * a PNG copy to a fixed file that each call overwrites. It returns null when the stream cannot
     * be decoded or an IOException occurs. A failed file open is only logged, and the bitmap is
     * still returned.
     */
    private static Bitmap downloadUserPhoto(String userId) {
        URL imageUrl = null;
        Bitmap bitmap = null;
        FileOutputStream imageFOS = null;
		try {
				imageUrl = new URL("http://"+ClientSession.serverEndpoint+"/IMWebServer/getuserphoto.do" +
				                    "?userid="+userId);
		} catch (MalformedURLException e) {
				e.printStackTrace();
		}
        try {
        	HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
            File uploadFile=new File("/sdcard/MobieTalkie/head/head");
            try {
				imageFOS = new FileOutputStream(uploadFile);
				if (bitmap != null) {
					// PNG is lossless, so Android ignores the quality value of 50 here.
					bitmap.compress(Bitmap.CompressFormat.PNG, 50, imageFOS);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Null only when the file could not be opened.
			if(imageFOS!=null){
				try {
					imageFOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        } catch (IOException e) {
				e.printStackTrace();
			}
        return bitmap;
    }

	// Uploads an image and, on success, sends its stored name as an image message.
	static void sendImage(ChatActivity activity, String photoData, String imageType) {
		// Form fields for the multipart upload: the image data under photo1 and its type under
		// typeis.
		HashMap<String, String> postForm = new HashMap<String, String>();
		postForm.put("photo1", photoData);
		postForm.put("typeis", imageType);
		String uploadResult = HttpUtil.uploadMultipart("sendimage.do", postForm);
		// A null reply means the upload got no answer, and only a connection error toast is shown.
		if (uploadResult == null) {
			Toast.makeText(activity, activity.getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
		}
		else {
			if (uploadResult.equals("OutOfMemoryError")) {
				Toast.makeText(activity, activity.getString(R.string.chat_fileistoobig), Toast.LENGTH_SHORT).show();
			}
			// The reply is parsed as XML. On a success result, the first node's imagename becomes
			// the message text and is sent with type 2.
			StringReader xmlReader= new StringReader(uploadResult);
			InputSource xmlSource= new InputSource(xmlReader);
			XmlParser xmlParser=new XmlParser(xmlSource,new XmlDataHandler());
			if(xmlParser.getResult()!=null&&xmlParser.getResult().compareTo("success")==0){
				activity.messageText=(String)((HashMap)xmlParser.getNodes().get(0)).get("imagename");
				activity.addMessageItem(activity.messageText,(byte)2);
			}
		}
	}

	// Sends the friend invitation packet for the current chat peer.
    private void sendFriendInvite(){
    	// Returns true when the socket is closed, and schedules the exit then. Nothing is
    	// sent in that case.
    	boolean socketClosed=ClientSession.exitIfDisconnected();
	    try{
	    	if(!socketClosed){
	    		DataOutputStream out=new DataOutputStream(ClientSession.socket.getOutputStream());
				// 35 bytes hold a 5-byte header and a 30-byte name field. The name is cut at 30
				// UTF-8 bytes, as in addMessageItem.
				byte[] data=new byte[35];
				data[0]=(byte)ClientSession.msgCode64;
				data[1]=0;
				data[2]=0x1e;
				data[3]=0;
				data[4]=0;
				// For peer "bob" the packet is the five header bytes, then 'b','o','b' at indexes
				// 5 to 7, then zeros up to index 34 from the array's default fill.
				byte[] nameData=peerUserName.getBytes("utf-8");
				for(int i=0;i<nameData.length&&i<30;i++){
					data[i+5]=nameData[i];
				}
			    out.write(data);
	    	}

	    }catch(Exception e){
	    	// On any failure, such as a write to a closed stream, the session exit is scheduled
	    	// through ClientSession.scheduleExit.
	    	ClientSession.scheduleExit(this.getApplicationContext(),true);
	    	e.printStackTrace();
	    }
	}

	/**
	 * Clears only the flag and leaves recordLayout's visibility as it is.
	 */
	static void resetRecording(ChatActivity activity) {
		activity.recording=false;
	}

    /**
     * Returns the local time as "Y/M/D H:M:S" with no zero padding. For example, 5 March 2024 at
     * 09:07:03 gives "2024/3/5 9:7:3". Calendar months start at 0, hence the +1.
     */
    public final String currentTimestamp() {

		// A fresh Calendar is read on each call, so the fields below always hold the parts of the
		// latest timestamp.
		this.calendar = Calendar.getInstance();
		this.yearValue = this.calendar.get(Calendar.YEAR);
		this.monthValue = this.calendar.get(Calendar.MONTH) + 1;
		this.dayValue = this.calendar.get(Calendar.DAY_OF_MONTH);
		this.hour = this.calendar.get(Calendar.HOUR_OF_DAY);
		this.minute = this.calendar.get(Calendar.MINUTE);
		this.second = this.calendar.get(Calendar.SECOND);

		StringBuilder stringBuffer = new StringBuilder(255);
		stringBuffer.append(this.yearValue);
		stringBuffer.append("/");
		stringBuffer.append(this.monthValue);
		stringBuffer.append("/");
		stringBuffer.append(this.dayValue);
		stringBuffer.append(" ");
		stringBuffer.append(this.hour);
		stringBuffer.append(":");
		stringBuffer.append(this.minute);
		stringBuffer.append(":");
		stringBuffer.append(this.second);
		return stringBuffer.toString();
	}

	/**
	 * Shows the message as a sent bubble first and then tries to send it. The bubble stays in the
	 * list even when the socket turns out to be closed and nothing is written. sendImage calls
	 * this with type 2 for uploaded image names.
	 */
	public final void addMessageItem(String msg,byte messageType) {
		boolean socketClosed;
		ChatMessage chatFromBean1= new ChatMessage(ClientSession.avatarBitmap, selfName,msg,"1", currentTimestamp(),messageType);
		chatFromBean1.deactivate();
		this.messageAdapter.addItem(chatFromBean1);
		// Setting the same adapter again and notifying it rebuilds the list. setSelectionFromTop
		// then scrolls so the newest item sits 10 pixels below the top of the list.
		this.messageList.setAdapter(messageAdapter);
		this.messageAdapter.notifyDataSetChanged();
		this.messageList.setSelectionFromTop(messageAdapter.getCount() - 1, 10);
		// The input is cleared for every message, including image names passed in by sendImage.
		this.inputEdit.setText("");
		socketClosed=ClientSession.exitIfDisconnected();
	    try{
	    	if(!socketClosed){
	    		DataOutputStream out=new DataOutputStream(ClientSession.socket.getOutputStream());
				byte[] toUsernameData=peerUserName.getBytes("utf-8");
				byte[] msgData=msg.getBytes("utf-8");
				// 5-byte header, 30-byte receiver name, 2 type bytes, 300-byte message body
				byte[] data=new byte[337];
				// Bytes 3 and 4 stay zero from the array's default fill.
				data[0] = (byte) ClientSession.msgCode59;
				data[1] = 1;
				data[2] = 76;
				// Copies at most 30 name bytes and pads the rest with zeros; "bob" fills indexes 5
				// to 7 and leaves 8 to 34 zero.
				for (int i2 = 0; i2 < 30; i2++) {
					if (i2 < toUsernameData.length) {
						data[i2 + 5] = toUsernameData[i2];
					} else {
						data[i2 + 5] = 0;
					}
				}
				data[35] = 0;
				// Index 36 carries the caller's type, which is 2 for images sent from sendImage.
				data[36]=messageType;		
				// The body starts at index 37 (5 + 32). A message "hi" puts 'h' at 37 and 'i' at
				// 38, and anything past 300 UTF-8 bytes is dropped.
				for (int i2 = 0; i2 < 300; i2++) {
					if (i2 < msgData.length) {
						data[i2 + 5 + 32] = msgData[i2];
					} else {
						data[i2 + 5 + 32] = 0;
					}
				}		
			    out.write(data);
	    	}

	    }catch(Exception e){
	    	ClientSession.scheduleExit(this.getApplicationContext(),true);
	    	e.printStackTrace();
	    }
	}

	/**
	 * Entry point for other threads. Each call posts its own values; they are stored on the fields
	 * and refreshRunnable runs on the handler's thread, so a second call cannot overwrite the first.
	 */
	public final void queueMessage(final String userName,final String msgText,final byte messageType){
		// Must be called only while the activity is alive: handler is null before onCreate builds
		// it and after onDestroy clears it. Posting also lets the calling thread return at once.
		handler.post(new Runnable() {
			public void run() {
				peerUserName=userName;
				messageText=msgText;
				ChatActivity.this.messageType=messageType;
				refreshRunnable.run();
			}
		});
	}

	/**
	 * Handles the two requests started from onClick: 101 for the camera shot saved in photoFile
	 * and 102 for a gallery pick. Both open PreviewImageActivity with state "chat" and the image
	 * path. Cancelled results and other request codes do nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Uri photoUri;
		Intent previewIntent=new Intent();
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:
				previewIntent.setClass(ChatActivity.this,
						PreviewImageActivity.class);
				// photoFile is restored in onCreate if the activity was recreated while the camera
				// was open.
				if (photoFile.exists()) {
					previewIntent.setDataAndType(
							Uri.fromFile(photoFile),
							"image/*");
					previewIntent.putExtra("state","chat");
					previewIntent.putExtra("path", photoFile.getAbsolutePath());
					ChatActivity.this
							.startActivity(previewIntent);
				}
				break;
			case 102:
				// For a gallery pick, the path comes from PreviewImageActivity.getRealPathFromUri.
				// The preview is skipped when that call returns the string "Exception".
				photoUri = intent.getData();
				String photoUriStr=PreviewImageActivity.getRealPathFromUri(ChatActivity.this,photoUri);
				if(!"Exception".equals(photoUriStr)){
					previewIntent.setClass(ChatActivity.this, PreviewImageActivity.class);
					previewIntent.setDataAndType(photoUri,"image/*");
					previewIntent.putExtra("state","chat");
					previewIntent.putExtra("path",photoUriStr);
					ChatActivity.this.startActivity(previewIntent);
				}
				break;
			default:
				break;
		}
	}
}

	/**
	 * While the voice panel is open, back closes it and stays on this screen. Otherwise a confirm
	 * dialog is built on ClientSession.appContext, which onCreate and onResume set to this
	 * activity; if that is null, back does nothing.
	 */
	public void onBackPressed() {
		if(recording){
			recordLayout.setVisibility(View.GONE);
			recording=false;
		}
		else{
		if (ClientSession.appContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ClientSession.appContext);
			builder.setMessage(getString(R.string.chat_exit));
			builder.setPositiveButton(getString(R.string.chat_yes),
					new ChatExitClickListener(this));
			builder.setNegativeButton(getString(R.string.chat_no),
					new ChatDismissListener(this));
			builder.show();

		}
		}

	}


	/**
	 * Handles the emoji, invite and extra-menu buttons, plus the three buttons inside the extra
	 * menu. The send button has its own listener.
	 */
	public void onClick(View v) {
		Intent fileIntent = new Intent();
        switch (v.getId()) {
            case R.id.iv_emotion:
            			// A new popup is built on each tap. Its size of 480 by 410 and its offset
            			// of 90 from the bottom are in pixels.
            			emotionPopup=new PopupWindow(this.emotionGrid,480, 410);
            			emotionPopup.setFocusable(true);
            			emotionPopup.setBackgroundDrawable(new BitmapDrawable());
            			emotionPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 90);
            	break;
            case R.id.btnInvite:
            	    BaseDatabase database_1 = AssetDatabase.getInstance(this);
            	    try{
            	    	// A flag-11 row from the current user to this peer means an invite was
            	    	// already stored, so only a toast is shown.
            	    	String cond1="select * from messageoffline where tousername = ? and fromusername = ? and flag = 11 ";
            	        String[] columnArgs1=new String[2];
            	        columnArgs1[0]=peerUserName;
            	        columnArgs1[1]=((MainApplication)getApplication()).getCurrentUser().getUsername();
            	 	    Object[][] records1=database_1.query(cond1,columnArgs1);
            	 	    if(records1.length>0){
							Toast.makeText(this, getString(R.string.chat_addfriend2),Toast.LENGTH_SHORT).show();
            	 	    }else{
							// Index 0 is left null. Index 3 holds the peer, 4 to 6 the current
							// user's id and name, 7 the flag 11 and 9 the timestamp, and setValues
							// matches them by position to ClientSession.messageColumnNames.
							String[] colValues=new String[11];
							colValues[1]="0";
							colValues[2]="";
							colValues[3]=peerUserName;
							colValues[4]=((MainApplication)getApplication()).getCurrentUser().getUserid();
							colValues[5]=((MainApplication)getApplication()).getCurrentUser().getUsername();
							colValues[6]=((MainApplication)getApplication()).getCurrentUser().getUsername();
							colValues[7]=String.valueOf(11);
							colValues[8]="";
							colValues[9]=currentTimestamp();
							colValues[10]="1";
							database_1.setValues(ClientSession.messageColumnNames, colValues);
							database_1.insert("MESSAGEOFFLINE");
	            			// The packet is sent only after the row is stored, so a failed insert
	            			// skips it. Any exception is swallowed, and the database is still
	            			// closed in finally.
	            			this.sendFriendInvite();
            	 	    }
            	    }catch(Exception e){
            	    } finally {
        			    database_1.close();
            	    }
            	break;
            case R.id.btn_chat_extra:
            			// Reuses emotionPopup for the extra menu, which is the popup the three
            			// menu buttons below dismiss.
            			emotionPopup=new PopupWindow(this.extraMenuView,460, 105);
            			emotionPopup.setFocusable(true);
            			emotionPopup.setBackgroundDrawable(new BitmapDrawable());
            			emotionPopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 110);
            	break;
            case R.id.btn_sendphoto:
            			emotionPopup.dismiss();
            			fileIntent.setAction("android.media.action.IMAGE_CAPTURE");
            			fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			// The name carries the current time in milliseconds, for example
            			// photo12345.jpg at time 12345, so each shot gets its own file.
            			photoFile = new File("/sdcard/MobieTalkie/photo/photo"+String.valueOf(new Date().getTime())+".jpg");
            			fileIntent.putExtra(MediaStore.EXTRA_OUTPUT,
            			Uri.fromFile(photoFile));
            			this.startActivityForResult(fileIntent, 101);
            	break;
            case R.id.btn_sendpicture:
            			emotionPopup.dismiss();
            			fileIntent.setAction(Intent.ACTION_GET_CONTENT);
                        fileIntent.setType("image/*");
                        fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             			this.startActivityForResult(fileIntent, 102);
            	break;
            case R.id.btn_sendsound:
            			emotionPopup.dismiss();
            			// Only sets the flag that onBackPressed checks and shows the record panel.
            			recording=true;
            			recordLayout.setVisibility(View.VISIBLE);
            	break;
         }
	}

	/**
	 * Views and listeners are wired before any network work. The peer profile request then runs on
	 * this thread, and its result fills in the title and head image.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		this.setContentView(R.layout.chat);
		this.recordLayout=(RelativeLayout)this.findViewById(R.id.rl_message_record);
		this.recordText=(TextView)this.findViewById(R.id.tv_message_record);
		this.rootLayout = (RelativeLayout) findViewById(R.id.rl_chat);
		this.headImage = (ImageView) findViewById(R.id.iv_headImg);
		this.nameText = (TextView) findViewById(R.id.tv_selfName);
		this.inviteText=(TextView)this.findViewById(R.id.btnInvite);
		this.sendText = (TextView) findViewById(R.id.tv_send);
		this.emotionButtonIcon = (ImageView) findViewById(R.id.iv_emotion);
		this.messageList = (ListView) findViewById(R.id.lv_chatList);
		this.inputEdit = (EditText) findViewById(R.id.et_input);
		this.extraButton=(Button)this.findViewById(R.id.btn_chat_extra);
        this.extraMenuView=View.inflate(this, R.layout.chatmenu, null);
        this.sendPhotoButton = (Button)extraMenuView.findViewById(R.id.btn_sendphoto);
        this.sendPictureButton = (Button)extraMenuView.findViewById(R.id.btn_sendpicture);
        this.sendSoundButton = (Button)extraMenuView.findViewById(R.id.btn_sendsound);
        this.recordButton=(Button)this.findViewById(R.id.btn_message_record);
		this.messageAdapter = new MessageListAdapter(this);
		this.messageList.setAdapter(this.messageAdapter);
		this.messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.messageList.setDivider(null);
		this.emotionGrid=new GridView(this);
		this.emotionGrid.setNumColumns(10);
		this.emotionAdapter=new EmotionAdapter(this);
		this.emotionGrid.setAdapter(emotionAdapter);
		this.emotionGrid.setOnItemClickListener(emotionItemListener);
		this.extraButton.setOnClickListener(this);
		this.sendText.setOnClickListener(this.sendClickListener);
		this.emotionButtonIcon.setOnClickListener(this);
		this.inviteText.setOnClickListener(this);
		this.sendPictureButton.setOnClickListener(this);
		this.sendSoundButton.setOnClickListener(this);
		this.sendPhotoButton.setOnClickListener(this);
		this.recordButton.setOnTouchListener(new ChatVoiceTouchListener(this));
		// Restores the camera target that onSaveInstanceState wrote.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null)
			photoFile = new File(savedInstanceState.getString("photoFile"));
		ClientSession.chatContext=this;
		// The shared history list is emptied each time a chat screen is created.
		ClientSession.historyList.clear();
		this.peerUserName=this.getIntent().getStringExtra("chatUserName");
		// Created on the main thread, so the runnables posted by queueMessage run there.
		handler= new Handler();
		HashMap<String, String> postForm = new HashMap<String, String>();
		postForm.put("address", "getUserByUsername.do");
		postForm.put("username", peerUserName);
		String userReply = HttpUtil.postForm(postForm);
		if (userReply == null) {
				Toast.makeText(this, R.string.login_servererror, Toast.LENGTH_SHORT).show();
		}
		else {
				StringReader xmlReader= new StringReader(userReply);
				InputSource xmlSource= new InputSource(xmlReader);
				XmlParser xmlParser=new XmlParser(xmlSource,new ReflectiveXmlHandler(User.class.getName()));
				// On success, ClientSession.currentUser is overwritten with the peer's profile;
				// the logged-in user comes from MainApplication instead.
				if(xmlParser.getResult().compareTo("success")==0){
					ClientSession.currentUser=(User)xmlParser.getNodes().get(0);
					ClientSession.photoBitmap=downloadUserPhoto(ClientSession.currentUser.getUserid());
					// A name shows the nickname when it is non-empty and the username otherwise.
					// For the peer, a null nickname also falls back to the username.
					chatPeerName=ClientSession.currentUser.getNickname()==null||ClientSession.currentUser.getNickname().length()==0?
							ClientSession.currentUser.getUsername():ClientSession.currentUser.getNickname();
					selfName=((MainApplication)getApplication()).getCurrentUser().getNickname().length()==0?
							((MainApplication)getApplication()).getCurrentUser().getUsername():
								((MainApplication)getApplication()).getCurrentUser().getNickname();
					this.nameText.setText(chatPeerName);
					this.headImage.setImageBitmap(ClientSession.photoBitmap);
				}
		}
		LifecycleTracker.init(this);
		LifecycleTracker.start(this);
	}

	protected void onDestroy() {
		// Drops queued refreshRunnable posts so that none run after the views are gone.
		handler.removeCallbacksAndMessages(null);
		handler=null;
		// The server reader passes chat messages on only while a chat screen is set.
		ClientSession.chatContext=null;
		super.onDestroy();
	}

	// Keeps the camera's target file for a recreated activity.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null)
			outState.putString("photoFile", photoFile.getAbsolutePath());
	}

	@Override
	public void onPause() {
				super.onPause();
				LifecycleTracker.onPause(this);
	}

	@Override
	public void onResume() {
		ClientSession.appContext = this;
		super.onResume();
		LifecycleTracker.onResume(this);
	}
}

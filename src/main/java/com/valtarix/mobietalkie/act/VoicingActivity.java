/*
 * Runs the push-to-talk voice screen in one of four modes read from the voiceType extra: 0 is
 * random mode, 1 is the user's own room, 3 joins the room named by lastInviterName, and 4 shows
 * the public channel. onCreate opens the UDP socket and sends that mode's opening packet over
 * ClientSession.socket. Incoming packets are handed to handlePacket, which switches on
 * ClientSession.packetFlags and decodes voice frames into ClientSession.receivedPackets. Results
 * reach the UI by filling the pending* and toastMessage fields and posting runnables to the
 * main-thread Handler. Outgoing control packets share a 5-byte header: the code, a 2-byte
 * big-endian body length, then two zero bytes.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.widget.ChatListItem;
import com.valtarix.mobietalkie.widget.MessageListAdapter;
import com.valtarix.mobietalkie.widget.FriendListAdapter;
import com.valtarix.mobietalkie.widget.VoiceRecorder;
import com.valtarix.mobietalkie.widget.SoundView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ric.limpid.codec.g723;

/**
 * 语音对讲界面
 * 初始化时根据传入的voiceType判断当前的登陆模式
 */
public class VoicingActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener,View.OnTouchListener {
	
	//按住说话按钮
	static Button talkButton=null;
	private static int SAMPLE_RATE = 8000;
	//正在说话用户的文本显示
	static TextView talkerText=null;	
	//公共频道文本显示
	private TextView publicChannelText;
	//语音播放按钮
	ToggleButton soundToggle;         
	/**音量条*/  
	SeekBar volumeBar;
	//当正在通话时，显示正在说话用户的国家
	ImageView countryImage;
	//邀请按钮
	private TextView inviteButton;
	//用户名文本显示
	TextView usernameText;
	//语言选择按钮
	Button languageButton;
	//声音等级显示
	SoundView soundView;				
	//更多
	private RelativeLayout moreLayout  ;	
		
	/**
	 * Second header line, hidden in random mode and public-channel mode.
	 */
	private TextView line2Text;
	//在线成员文本显示
	TextView onlineText;
	//登陆按钮
	private TextView loginText;
	//注册按钮
	private TextView registerText;
	//第一次使用的帮助信息
	private RelativeLayout firstRunLayout;
	//语音按钮父Layout（整个语音通话界面）
	private RelativeLayout talkBackground;
	
	/**
	 * Queried in onCreate for the music stream's maximum volume.
	 */
	AudioManager audioManager; 
	/**
	 * Loaded from R.array.voicing_language; its order must match the locale-to-languageIndex
	 * mapping in onCreate (index 0 for "en", 1 for "es" and so on), since languageIndex both
	 * selects the button text and is sent as the language byte.
	 */
	String[] languageNames;
	/**
	 * Shown at the start of onCreate; send failures and a room-deleted packet dismiss it.
	 */
	ProgressDialog waitDialog;
	//在线成员名称
	StringBuilder onlineNames = new StringBuilder();
	/**
	 * Created in onCreate, so it posts to the main thread; every UI change triggered by
	 * handlePacket goes through it. onDestroy removes the callbacks and sets it to null.
	 */
	Handler handler; 
	/**
	 * The "online" label plus the user's own nickname, set only in modes 1 and 3; updateMembers
	 * restarts onlineNames from this text whenever someone leaves.
	 */
	private String onlinePrefix;
	//语言下拉菜单
	AlertDialog languageDialog;
	/**
	 * Becomes the language dialog's content in populateLanguageList, which is called only in modes
	 * 0 and 4.
	 */
	private ListView languageList;
	//删除好友Dialog
	private FriendListAdapter delAdapter;
	private ListView delList ;
	/**
	 * Returned for dialog id 2; its confirm button sends a delete for every chatList entry whose
	 * played flag is set.
	 */
	Dialog delDialog = null;
	private Button delConfirmButton;
	private Button delCancelButton;
	//邀请好友Dialog
	private FriendListAdapter addAdapter;
	private ListView addList;
	/**
	 * Returned for dialog id 5; its confirm button invites checked contacts not yet in the room
	 * and removes unchecked ones that are.
	 */
	Dialog addDialog = null;
	private Button addConfirmButton ;
	private Button addCancelButton ;
	//当前语言序号
	int languageIndex;	
	//播放声音
	private int promptSoundId;
	/**
	 * Single-stream pool on the music stream, used to play the prompt when the server grants the
	 * right to talk; released in onDestroy.
	 */
	private SoundPool soundPool;
	/**
	 * Music stream maximum, used as the seek bar's maximum and start position and as the volume
	 * argument when the prompt plays.
	 */
	int maxVolume = 0;
	/**
	 * High byte of the last decoded sample of a frame; a positive value makes handlePacket post a
	 * UI refresh for that frame.
	 */
	int playbackLevel = 0;
	/**
	 * Message text read by showMessageRunnable; it is set immediately before every post of that
	 * runnable.
	 */
	String toastMessage;
	/**
	 * Together with pendingState, this is the payload filled in just before refreshListRunnable is
	 * posted; pendingState holds the packet code that caused the refresh, or 0 to reset.
	 */
	String pendingText;
	int pendingState;
	/**
	 * pendingUser, pendingNickname and pendingFlag carry the decoded fields of a notice packet to
	 * deleteNoticeRunnable.
	 */
	String pendingUser;
	String pendingNickname;
	byte pendingFlag;
	VoiceRecorder recorderThread = null;
	/**
	 * True while the first-run guide is visible; onFling ignores swipes until onBackPressed clears
	 * it.
	 */
	private boolean firstRunFlag = false;
	//界面是否由服务器通知而结束
	boolean finishingFlag = false;
	/**
	 * Cleared when the server grants the right to talk.
	 */
	boolean listeningFlag = false;
	boolean talkStarted = false;
	//是否有人正在讲话
	boolean receivingFlag = false;
		
	/**
	 * Holds the 240 samples decoded from one 24-byte frame; it is replaced by each Decode result.
	 */
	private float[] decodedSamples = new float[240];
	/**
	 * Decoder for incoming voice frames; onCreate calls InitDec before any packet can arrive.
	 */
	private g723 voiceCodec = new g723();
	
	/**
	 * Built in onCreate with long-press enabled; it is fed only by talkBackground touches in modes
	 * 1 and 3, and only its fling callback acts.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Country read through ClientSession.getSavedCountry during onCreate.
	 */
	String myCountry;
	/**
	 * Two-character country of the current speaker, taken from a talk-start packet.
	 */
	String pendingCountry;
	/**
	 * One decoded frame as 240 16-bit little-endian samples (480 bytes); it is reused for every
	 * frame, so each queued copy is a clone.
	 */
	private byte[] pcmBuffer = new byte[480];

	/**
	 * Set when the server grants talking and cleared when that grant is answered with a stop.
	 */
	boolean talkingFlag = false;
	
	/** 
	 * 在聊天成员列表中查找用户账号对应的昵称
	 * 若查询不到，则直接返回用户账号
	 */
	public static String lookupNickname(String userOrg) {
     	// Linear scan in which the first chatList entry whose name equals the account wins; a null
     	// or empty list falls through to returning the account unchanged.
     	if (ClientSession.chatList != null && ClientSession.chatList.size() > 0) {
			 for (int i = 0; i < ClientSession.chatList.size(); i ++) {
				 if (userOrg.equals(ClientSession.chatList.get(i).getName())) {
					 return ClientSession.chatList.get(i).getNickname();
				 }
			 }
		 } 
		return userOrg; 
	}

	/**
	 * 显示正在说话用户的国家图标，没有国家时显示默认图标
	 * 
	 * @param activity 语音对讲界面
	 * @param country 国家代码
	 */
	static void showCountryImage(VoicingActivity activity, String country) {
		// The image view is made visible before loading, so the default picture still shows when
		// the lookup fails.
		activity.countryImage.setVisibility(View.VISIBLE);
		try {
			if (country != null && !"".equals(country)) {
				// The asset path is country/<code>.png; a code with no matching asset throws
				// IOException and drops to the default image below.
				Bitmap bitmap = BitmapFactory.decodeStream(activity.getAssets().open("country/" + country + ".png"));
				activity.countryImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				activity.countryImage.setBackgroundResource(R.drawable.default_pirate);
			}
		} catch (IOException e) {
			activity.countryImage.setBackgroundResource(R.drawable.default_pirate);
			e.printStackTrace();
		}
	}

	/**
	 * Stops the recorder thread and the playback service and releases the prompt sound when the voice screen is left.
	 */
	static void releaseResources(VoicingActivity activity) {
		// run() executes both tasks synchronously on the caller's thread, so recording and
		// playback are stopped before the prompt's sound pool is released.
		activity.endTalkRunnable.run();
		activity.stopPlaybackThread.run();
		activity.soundPool.release();
	}
	
	/**
	 * 发送删除好友
	 * 
	 * @param toUser 好友账号
	 */	
	private void sendDeleteFriend(String toUser) {

		
		// When exitIfDisconnected reports true, no packet is written and no error is shown.
		boolean needToConnect = ClientSession.exitIfDisconnected();
     	
		try {
			if (!needToConnect) {
				DataOutputStream dataOutputStream = new DataOutputStream(
						ClientSession.socket.getOutputStream());
	
				// The packet is 35 bytes: a 5-byte header with body length 30, then the account in
				// UTF-8 from byte 5, zero padded. For an account "amy", bytes 5-7 hold the name
				// and bytes 8-34 stay 0.
				byte[] friendOutBuffer = new byte[35];
		
				friendOutBuffer[0] = (byte) ClientSession.removeMemberCode;
				friendOutBuffer[1] = 0;
		
				friendOutBuffer[2] = 30;
				friendOutBuffer[3] = 0;
				friendOutBuffer[4] = 0;
		
				byte[] usernameArray = toUser.getBytes("utf-8");
		
				// An account longer than 30 UTF-8 bytes indexes past byte 34, throws
				// ArrayIndexOutOfBoundsException and takes the catch path below.
				for (int i = 0; i < usernameArray.length; i++)
					friendOutBuffer[(i + 5)] = usernameArray[i];
		
				dataOutputStream.write(friendOutBuffer);
			}
		} catch (Exception ex) {

			// Any failure, whether in the socket or in encoding, toasts a server error and
			// schedules the app's exit.
			ex.printStackTrace();
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			handler.post(showMessageRunnable);
			ClientSession.scheduleExit(getApplicationContext(), true); 
		}

	}

	/**
	 * 发送邀请好友
	 * 
	 * @param toUser 好友账号
	 */	
	private void sendInvite(String toUser) {
		// Same 35-byte layout as sendDeleteFriend, differing only in the inviteMemberCode in byte
		// 0.
		boolean needToConnect = ClientSession.exitIfDisconnected();
		try {
			if (!needToConnect) {
				DataOutputStream dataOutputStream = new DataOutputStream(
						ClientSession.socket.getOutputStream());
	
				byte[] friendOutBuffer = new byte[35];
		
				friendOutBuffer[0] = (byte) ClientSession.inviteMemberCode;
				friendOutBuffer[1] = 0;
		
				friendOutBuffer[2] = 30;
				friendOutBuffer[3] = 0;
				friendOutBuffer[4] = 0;
		
				byte[] usernameArray = toUser.getBytes("utf-8");
		
				for (int i = 0; i < usernameArray.length; i++)
					friendOutBuffer[(i + 5)] = usernameArray[i];
		
				dataOutputStream.write(friendOutBuffer);
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			handler.post(showMessageRunnable);
			ClientSession.scheduleExit(getApplicationContext(), true); 
		}
	}

	/**
	 * 获取登陆用户图片，并存储在/sdcard/MobieTalkie/head/文件夹下
	 * 
	 * @param userInController 登陆用户账号
	 */	
	static Bitmap fetchUserPhoto(String userInController) {
		// Performs blocking HTTP and file I/O, so it must run off the main thread, where Android
		// rejects network calls.
		InputStream userPhotoStream = null;
		FileOutputStream userPhotoFileStream = null;
		HttpURLConnection httpURLConnection = null;
		URL imageURL = null;
		Bitmap imageBitmap = null;

		try {
			// The account is URL-encoded as UTF-8, so "a b" becomes "a+b" in the query string.
			String imageURLText = "http://" + ClientSession.serverEndpoint
					+"/IMWebServer/getuserphotobyusername.do?username="
					+ URLEncoder.encode(userInController, "utf-8");
			imageURL = new URL(imageURLText);
		} catch (MalformedURLException | UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return null;
		}

		try {
			httpURLConnection = (HttpURLConnection) imageURL.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.connect();
			userPhotoStream = httpURLConnection.getInputStream();
			// A response that is not an image decodes to null; the file below is still opened,
			// which truncates it, but nothing is written.
			imageBitmap = BitmapFactory.decodeStream(userPhotoStream);
			// Every call writes to this single fixed path, whichever account is fetched, replacing
			// the previous picture.
			File userPhotoFile = new File("/sdcard/MobieTalkie/head/image");
			
			try {
				userPhotoFileStream = new FileOutputStream(userPhotoFile);
				if (imageBitmap != null) {
				
					// PNG is lossless, so Bitmap.compress ignores the quality value of 50.
					imageBitmap.compress(Bitmap.CompressFormat.PNG, 50, userPhotoFileStream);

				}
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}
			// The file stream is closed whether or not compress ran.
			if (userPhotoFileStream != null) {
	            try {
	            	userPhotoFileStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
		} catch (IOException ex) {

			// Connection or read failures discard any partly decoded bitmap and return null.
			ex.printStackTrace();
			imageBitmap = null;
		}
		// The bitmap is returned even when saving it to the file failed.
		return imageBitmap;
	}
	
	/** 
	 *第一次登陆，若文件获取到标示"frist",则显示登陆后的帮助信息
	 */
    private void showFirstRunGuide() {
    	// The guide shows only when the stored value equals "frist"; a missing key yields null and
    	// shows nothing. onBackPressed stores "Manytimes", so after the guide is dismissed it
    	// never returns.
    	SharedPreferences sharedPreferences = getSharedPreferences("walkiecalkie", MODE_PRIVATE);            
    	String hasShownGuide = sharedPreferences.getString("voicingfrist", null);
        if("frist".equals(hasShownGuide)){//若是第一次，则显示
        	// 显示第一次使用指南文档
        	firstRunLayout.setVisibility(RelativeLayout.VISIBLE); 
        	// These five controls stay disabled until onBackPressed hides the guide and re-enables
        	// the same set.
        	talkButton.setEnabled(false);
            soundToggle.setEnabled(false);
            volumeBar.setEnabled(false);
            onlineText.setEnabled(false);
            inviteButton.setEnabled(false);
        	firstRunFlag = true;
        }
    }
             
	/**
	 * 发送用户信息到服务器
	 *
	 * 数据格式
	 * 	0、消息id
	 * 	1、内容长度,31
	 * 	2、用户账号，【5-34】
	 * 	3、用户母语【35】
	 */	
	final void sendUserInfo() {

		// Nothing is sent when exitIfDisconnected reports true.
		boolean needToConnect = ClientSession.exitIfDisconnected();
		
		try {
			if (!needToConnect) {
				DataOutputStream dataOutputStream = new DataOutputStream(ClientSession.socket.getOutputStream());
				// The packet is 36 bytes: the header, an account in bytes 5-34 and one language
				// byte at 35, so the body length is 31.
				byte[] packetArray = new byte[36];
				byte[] usernameArray = null;
				byte nativeLang = 0;
				
				packetArray[0] = (byte) ClientSession.joinRoomCode;
				packetArray[1] = 0;
		
				packetArray[2] = 31;
				packetArray[3] = 0;
				packetArray[4] = 0;
				// Per mode: 0 sends an empty account with languageIndex, 3 sends the inviter's
				// account with -1 (0xFF), and 4 sends the user's own account with languageIndex.
				if (ClientSession.voiceType == 0)
				{
					usernameArray = "".getBytes("utf-8");
					nativeLang = (byte) languageIndex;		
				}
				else if (ClientSession.voiceType == 3)
				{
					usernameArray = ClientSession.lastInviterName.getBytes("utf-8");
					nativeLang = (byte) (-1);	
				}
				else if (ClientSession.voiceType == 4)
				{
					usernameArray = ((MainApplication) this.getApplication()).getCurrentUser().getUsername().getBytes("utf-8");
					nativeLang = (byte) languageIndex;		
				}			
		
				for (int i = 0; i < usernameArray.length; i++)
				{
					packetArray[(i + 5)] = usernameArray[i];
					packetArray[35] = (byte) languageIndex;
				}
				// Byte 35 is written after the copy loop, so the mode's nativeLang is the value
				// that is sent.
				packetArray[35] = nativeLang;
				dataOutputStream.write(packetArray);
			}
		} catch (Exception ex) {
			// Besides the toast and the exit, failure here also closes the wait dialog opened in
			// onCreate.
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			handler.post(showMessageRunnable);
			ex.printStackTrace();
			if (this.waitDialog.isShowing()) {
				this.waitDialog.dismiss();
			}
			ClientSession.scheduleExit(getApplicationContext(), true); 
		}

	}	

	/**
	 * 往服务器上发送加入房间的信息
	 */	
	private void sendRoomInit() {
		boolean disconnected = ClientSession.exitIfDisconnected(); 
		try {
			if (!disconnected) {
				DataOutputStream dataOutputStream = new DataOutputStream(
						ClientSession.socket.getOutputStream());		
				// The packet is 48 bytes: the header plus a 43-byte body.
				byte[] roomPacket = new byte[48];
				roomPacket[0] = (byte) ClientSession.randomRoomCode;
				roomPacket[1] = 0;
		
				roomPacket[2] = 43;// length 43
				roomPacket[3] = 0;
				roomPacket[4] = 0;
		
				// Both copied strings are empty, so the loops copy nothing and bytes 5-47 stay
				// zero; the fields would start at bytes 5 and 15.
				byte[] languageArray = "".getBytes("utf-8");
				for (int i = 0; i < languageArray.length; i++) {
					roomPacket[(i + 5)] = languageArray[i];
				}
				byte[] userParamArray = "".getBytes("utf-8");
				for (int i = 0; i < userParamArray.length; i++)
					roomPacket[(i + 15)] = userParamArray[i];
		
				// 最后三个字节为0
				roomPacket[45] = 0;
				roomPacket[46] = 0;
				roomPacket[47] = 0;
		
				dataOutputStream.write(roomPacket);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			handler.post(showMessageRunnable);
			if (this.waitDialog.isShowing()) {
				this.waitDialog.dismiss();
			}
			ClientSession.scheduleExit(getApplicationContext(), true); 
		}
	}

	/**
	 * 初始化语言数据	 
	 */	
	//填充语言列表数据
	private void populateLanguageList() {
		// One row is created per languageNames entry under the key "language", bound to
		// simple_list_item_1's text1, so a row's position equals its index into languageNames.
		languageDialog.setView(languageList);  
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();  
		HashMap<String, String> entry = new HashMap<String, String>();  
		for (int i = 0; i < this.languageNames.length; i++)  
		{  
			entry = new HashMap<String, String>();  
			entry.put("language", this.languageNames[i]);  
			listData.add(entry);  
		}  

		SimpleAdapter languageAdapter = new SimpleAdapter(this, listData, android.R.layout.simple_list_item_1, new String[] {  
				"language", }, new int[] { android.R.id.text1 });  
		this.languageList.setAdapter(languageAdapter);

	}

	/**
	 * 房间结束等待对方回应	 
	 */	
	final void sendRoomEnd() {
		// Nothing is sent when exitIfDisconnected reports true.
		boolean disconnected = ClientSession.exitIfDisconnected(); 

		try {
			if (!disconnected) {
				DataOutputStream dataOutputStream = new DataOutputStream(ClientSession.socket.getOutputStream());

				// The packet is 35 bytes: the header with length 30, then
				// ClientSession.lastUsername. That value is "" in random mode and the user's own
				// account after a talk grant in other modes. An empty name leaves bytes 5-34 zero.
				byte[] roomEndOutBuffer = new byte[35];
				byte[] usernameArray = null;
		
				roomEndOutBuffer[0] = (byte) ClientSession.roomEndCode;
				roomEndOutBuffer[1] = 0;
		
				roomEndOutBuffer[2] = 30;
				roomEndOutBuffer[3] = 0;
				roomEndOutBuffer[4] = 0;
		
				if (ClientSession.lastUsername.length() > 0) {
					usernameArray = ClientSession.lastUsername.getBytes("utf-8");
					for (int i = 0; i < usernameArray.length; i++) {
						roomEndOutBuffer[(i + 5)] = usernameArray[i];
					}
				}
		
				dataOutputStream.write(roomEndOutBuffer);
				// Only after a successful write is the pending state reset to 0 and the UI
				// refreshed.
				this.pendingText = "";
				this.pendingState = 0;
				this.handler.post(this.refreshListRunnable);
			}
		} catch (Exception ex) {
			// On failure the state is not reset; the code toasts and schedules exit.
			Log.e("VoicingActivity","setRoomEnd occured Exception");
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			handler.post(showMessageRunnable);
			ClientSession.scheduleExit(getApplicationContext(), true); 
		}

	}  

	/**
	 * 发送频道类型	 
	 */	
	private void sendRoomType() {
		boolean disconnected = ClientSession.exitIfDisconnected(); 
		try {
			if (!disconnected) {
				DataOutputStream dataOutputStream = new DataOutputStream(ClientSession.socket.getOutputStream());
				// The packet is 37 bytes: the header with length 32, a room-type byte at 5, and
				// bytes 6-36 left zero because the copied string is empty.
				byte[] channelMessageArray = new byte[37];

				channelMessageArray[0] = (byte) ClientSession.createRoomCode;
				channelMessageArray[1] = 0;

				channelMessageArray[2] = 32;
				channelMessageArray[3] = 0;
				channelMessageArray[4] = 0;

				// A messageIndex of 2 or more gives type 3; 0 or 1 gives type 1.
				if (ClientSession.messageIndex > 1) {
					channelMessageArray[5] = (byte) 3;
				} else {
					channelMessageArray[5] = (byte) 1;
				}

				byte[] temp = "".getBytes("utf-8");
				for (int i = 0; i < temp.length; i++) {
					channelMessageArray[(i + 6)] = temp[i];
				}

				dataOutputStream.write(channelMessageArray);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			handler.post(showMessageRunnable);
			// A failed create still sends a room-end packet before exit is scheduled.
			sendRoomEnd();
			ClientSession.scheduleExit(getApplicationContext(), true); 	
		}
	}

	/**
	 * 更新并刷新显示联系人列表
	  */		
	public final void updateFriendChecks()
	{
		// Each contact's check is reset from its inRoom flag, which discards unconfirmed edits
		// made in the invite dialog; the cancel button calls this.
		for (int i = 0; i < ClientSession.contactList.size(); i++)
		{
			if (ClientSession.contactList.get(i).isInRoom())
				ClientSession.contactList.get(i).setCheckState("checked");
			else
				ClientSession.contactList.get(i).setCheckState("unchecked");
		}
		this.addAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置声音等级以及更新大小
	 * 
	 * @param level 声音等级
	 */	
	public final void setSoundLevel(int level) 
	{
		// Passes the level straight to the SoundView.
		this.soundView.setLevel(level);
	}
	
	/**
	 * 更新联系人的状态
	 * 
	 * @param userInController 联系人用户账号
	 * @param isOnline 用户在线状态
	 */		
	public final void updateMembers(String userInController, boolean isOnline)
	{

		// Joining and leaving take separate paths; both end by refreshing the two friend adapters
		// and posting updateMembersRunnable.
		if (isOnline) {
			int i = 0;
			// In mode 1 only accounts found in contactList are added; an unknown account changes
			// nothing but still triggers the refresh below.
			if (ClientSession.voiceType == 1)
			{
				for (i = 0; i < ClientSession.contactList.size(); i++)
				{
					if (userInController.equals(ClientSession.contactList.get(i).getUsername())) {
						ClientSession.contactList.get(i).setInRoom(true);
						
						ClientSession.chatList.add(new ChatListItem(ClientSession.contactList.get(i).getUsername(), ClientSession.contactList.get(i).getAvatar(), ClientSession.contactList.get(i).getNickname()));
                        this.onlineNames.append(ClientSession.contactList.get(i).getNickname() + "  ");
                        this.toastMessage = ClientSession.contactList.get(i).getNickname() + " " + getString(R.string.voicing_joinroom);
					}
				}
			}
			else if (ClientSession.voiceType == 3)
			{
				// In mode 3 any account is added. The photo stays null and the nickname falls back
				// to the account when it is not a contact. The user's own account is not listed,
				// but it still sets a join toast with the user's nickname.
				Bitmap photo = null;
				String nickname = null;
				for (i = 0; i < ClientSession.contactList.size(); i++)
				{
					if (userInController.equals(ClientSession.contactList.get(i).getUsername())) {
						photo = ClientSession.contactList.get(i).getAvatar();
						nickname = ClientSession.contactList.get(i).getNickname();
					}
				}
				
				if (nickname == null)
					nickname = userInController;
				if(!userInController.equals(((MainApplication) this.getApplication()).getCurrentUser().getUsername()))
				{
					ClientSession.chatList.add(new ChatListItem(userInController, photo, nickname));
					this.onlineNames.append(nickname + "  ");
					this.toastMessage = nickname + " " + getString(R.string.voicing_joinroom);
				}
				else
					this.toastMessage = ((MainApplication) this.getApplication()).getCurrentUser().getNickname() + " " + getString(R.string.voicing_joinroom);
			}
		}
		else {
			// On a leave, onlineNames is rebuilt from onlinePrefix plus everyone still in
			// chatList.
			this.onlineNames = null;
			this.onlineNames = new StringBuilder();
			this.onlineNames.append(this.onlinePrefix);
			if (ClientSession.voiceType == 1)
			{
				for (int i = 0; i < ClientSession.contactList.size(); i++)
				{
					if (userInController.equals(ClientSession.contactList.get(i).getUsername())) {
						ClientSession.contactList.get(i).setCheckState("unchecked");
						ClientSession.contactList.get(i).setInRoom(false);
					}
				}
			}
			if (ClientSession.chatList != null && ClientSession.chatList.size() > 0)
	        {
				// Walking backwards lets remove(i) run without shifting unvisited entries. Names
				// are appended in reverse list order: with [A, B, C] and B leaving, the text
				// becomes the prefix plus "C  A  ".
				for (int i = ClientSession.chatList.size() - 1; i >= 0; i--)
				{
                    if (userInController.equals(ClientSession.chatList.get(i).getName())) {
                      	this.toastMessage = ClientSession.chatList.get(i).getNickname() + " " + getString(R.string.voicing_room_end);
    					ClientSession.chatList.remove(i);
         			}
					else
						this.onlineNames.append(ClientSession.chatList.get(i).getNickname() + "  ");
				}
			}
			
		}
		// Both adapters exist only in mode 1, hence the null checks.
		if (this.delAdapter != null)
			this.delAdapter.notifyDataSetChanged();
		if (this.addAdapter != null)
			this.addAdapter.notifyDataSetChanged();
		
		// The online-list view is updated on the main thread through this post.
		this.handler.post(this.updateMembersRunnable);	
	}
	
	/**
	 * 接收处理数据包
	 * 
	 * @param recievedPacket 接收到的数据包
	 */		
	public final void handlePacket(byte[] recievedPacket)
	{
        // Dispatches on ClientSession.packetFlags rather than on the array itself, and payload
        // offsets count from the end of the 5-byte header. Most branches only fill fields and post
        // runnables, which is how results reach the UI.
        if (ClientSession.packetFlags == ClientSession.roomJoinedCode)
        {
        	String userInSession = null;
    		byte[] nameBytes = new byte[30];
            int i = 0;
            // The name field is up to 30 bytes starting at byte 5 and ends at the first zero;
            // bytes 'j', 'o', 0 give "jo".
            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBytes[i] = recievedPacket[i + 5];
                else
                    break;
            }

            byte[] userInSessionBeforeConversion = new byte[i];
            for (int j = 0; j < i; j++)
            	userInSessionBeforeConversion[j] = nameBytes[j];
			try {
				userInSession = new String(userInSessionBeforeConversion, "utf-8");
			} catch (UnsupportedEncodingException e) {
				userInSession = "";
				e.printStackTrace();
			}
      
            // 35-38字节为小端序的用户序号
            int part1 = (recievedPacket[36] < 0 ? ((int) recievedPacket[36] + 256) : ((int) recievedPacket[36])) * 256;
            
            int part0 = (recievedPacket[35] < 0 ? ((int) recievedPacket[35] + 256) : ((int) recievedPacket[35]));	            
            
            int part2 = (recievedPacket[37] < 0 ? ((int) recievedPacket[37] + 256) : ((int) recievedPacket[37])) * 256 * 256;

            // Each byte is made unsigned by adding 256 when it is negative. For byte 35 = 0x10,
            // byte 36 = 0x01 and bytes 37-38 = 0, the index is 16 + 256 = 272. A top byte of 128
            // or more pushes the int negative.
            ClientSession.userIndex = part1 + part0 + part2 + (recievedPacket[38] < 0 ? ((int) recievedPacket[38] + 256) : ((int) recievedPacket[38])) * 256 * 256 * 256;
            
            // Stored as the raw signed byte, so values above 127 read as negative.
            ClientSession.unreadCount = recievedPacket[39];

            // The joined account goes to the UI as pendingText, tagged with roomJoinedCode.
            this.pendingText = userInSession;
            this.pendingState = ClientSession.roomJoinedCode;
            handler.post(refreshListRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.roomFullCode)
        {
        	this.toastMessage = getString(R.string.voicing_fullofroom);
            this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.talkGrantedCode)
        {
        	// The talk button is enabled and the prompt played for every grant, before isStopped
        	// is checked.
        	talkButton.setEnabled(true);            
            soundPool.play(promptSoundId, this.maxVolume, this.maxVolume, 1, 0, 1f);
            // While ClientSession.isStopped is clear, the grant is taken up. Otherwise the grant
            // is answered at once with a talkStopCode packet.
            if (!ClientSession.isStopped)
            {
                ClientSession.isSyncing = true;            	
            	this.talkingFlag = true;
            	this.listeningFlag = false;        
    			if (ClientSession.voiceType == 0)
    				ClientSession.lastUsername = "";
    			else
    			{
    				ClientSession.lastUsername = ((MainApplication) this.getApplication()).getCurrentUser().getUsername();
    				// In modes other than random, the user's own account becomes lastUsername,
    				// which sendRoomEnd later puts in its packet.
    				ClientSession.selectedIndex = 255;	
    			}
                this.handler.post(this.talkStateRunnable);
                this.pendingText = "";
                this.pendingState = ClientSession.talkGrantedCode;
                this.handler.post(this.refreshListRunnable);            	
            }
            else
            {
                boolean disconnected = ClientSession.exitIfDisconnected(); 
                if (!disconnected)
                {
                    try
                    {
                        DataOutputStream dataOutputStream = new DataOutputStream(ClientSession.socket.getOutputStream());
                        // The stop packet is 35 bytes with an empty account in random mode and the
                        // user's own account in other modes.
                        byte[] stopBuffer = new byte[35];
                        byte[] usernameArray = null;

                        stopBuffer[0] = (byte)ClientSession.talkStopCode;
                        stopBuffer[1] = 0;

                        stopBuffer[2] = 30;
                        stopBuffer[3] = 0;
                        stopBuffer[4] = 0;

                        if (ClientSession.voiceType == 0)
                            usernameArray = "".getBytes("utf-8");
                        else
    						usernameArray = ((MainApplication) this.getApplication()).getCurrentUser().getUsername().getBytes("utf-8");

                        for (int i = 0; i < usernameArray.length; i++)
                            stopBuffer[i + 5] = usernameArray[i];

                        dataOutputStream.write(stopBuffer);
                    }
                    catch (Exception ex)
                    {
                    	ex.printStackTrace();
                    	this.toastMessage = getString(R.string.lookforfriends_servererror);
                        this.handler.post(this.showMessageRunnable);
                        ClientSession.scheduleExit(getApplicationContext(), true); 
                        // On a send failure the method returns before talkingFlag and the pending
                        // state are reset.
                        return;
                    }
                }

                this.talkingFlag = false;
                this.pendingText = "";
                this.pendingState = 0;
                this.handler.post(this.refreshListRunnable);
            }
        }
        else if (ClientSession.packetFlags == ClientSession.talkDeniedCode)
        {
            this.toastMessage = getString(R.string.voicing_cannottalk);
            this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.talkStartCode)
        {
            // receivingFlag stays true until a talkStopCode packet arrives.
            this.receivingFlag = true;
    		String talkerName = null;
    		byte[] nameBuffer = new byte[30];
            int i = 0;

            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBuffer[i] = recievedPacket[i + 5];
                else
                    break;
            }

            byte[] nameBytes = new byte[i];
            for (int j = 0; j < i; j++)
            	nameBytes[j] = nameBuffer[j];
			try {
				talkerName = new String(nameBytes, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				talkerName = "";
				e1.printStackTrace();
			}     	
            
            // The country is bytes 35-36 and is used only when both are non-zero; otherwise
            // pendingCountry keeps the value from an earlier speaker.
            byte[] countryBytes = new byte[2];
            boolean countryCodeFlag = true;
        	for (int j = 0; j < 2; j++)
        	{
               if (recievedPacket[j + 35] != 0)
            	   countryBytes[j] = recievedPacket[j + 35];
               else
            	   {
               	       countryCodeFlag = false;
            	       break;
            	   }
        	}
        	
        	if (countryCodeFlag)
        	{
        		try {
					this.pendingCountry = new String(countryBytes, "utf-8");
				} catch (UnsupportedEncodingException e) {
					this.pendingCountry = "";
					e.printStackTrace();
				}
            }

			// The talk button stays disabled while another member speaks; the talkStopCode branch
			// re-enables it.
			this.handler.post(disableTalkRunnable);
			this.pendingText = talkerName;
            this.pendingState = ClientSession.talkStartCode;
            this.handler.post(this.refreshListRunnable);
   
        }
        else if (ClientSession.packetFlags == ClientSession.voiceDataCode)
        {		

			// Every voice packet re-posts the disable task, so the button stays off even if the
			// start packet was missed.
			this.handler.post(disableTalkRunnable);  
        	
            // 数据包未接收完整时先缓存已收到的部分
            if (ClientSession.packetBodyLength + 5 > ClientSession.packetLength && ClientSession.bufferLen == 0)
            {
            	// For a 480-byte body where only 300 bytes have arrived, 485 - 300 = 185 bytes
            	// remain; bufferLen becomes 185 and bufferPos 300.
            	ClientSession.bufferLen = ClientSession.packetBodyLength + 5 - ClientSession.packetLength;
            	ClientSession.bufferPos = ClientSession.packetLength;
                for (int i = 0; i < ClientSession.packetLength; i++)
                	ClientSession.packetBuffer[i] = recievedPacket[i];

                // packetType records which code the partly stored packet belongs to.
                ClientSession.packetType = ClientSession.packetFlags;
            	return;
            }

            if (ClientSession.bufferLen == 0)
            {
	            // There are 20 frames of 24 bytes from offset 5, covering bytes 5-484 of a
	            // 485-byte packet.
	            for (int j = 0; j < 20; j++)
	            {
	            	byte[] decodeSpeechBuffer = new byte[24];
	                for (int i = 0; i < 24; i++)
	                	decodeSpeechBuffer[i] = recievedPacket[i + 5 + j * 24];

	                // Each 24-byte frame decodes to 240 samples.
	                this.decodedSamples = this.voiceCodec.Decode(decodeSpeechBuffer);

	                for (int i = 0; i < 240; i++)
	                {
			            // Java's % keeps the sign, but the byte cast keeps only the low 8 bits, so
			            // -1 still gives 0xFF; >> 8 then yields the high byte, 0xFF for -1.
			            this.pcmBuffer[2 * i] = (byte) (((short) this.decodedSamples[i]) % 256);
			            this.pcmBuffer[2 * i + 1] = (byte)(((short) this.decodedSamples[i]) >> 8);
			            // The level is the signed high byte of sample 239. A sample of 1000 gives
			            // 3, which counts as positive; any sample below 256, or any negative
			            // sample, gives 0 or less.
			            this.playbackLevel = this.pcmBuffer[2 * i + 1];
	                }

                    if (this.playbackLevel > 0)
                    {
    					this.pendingText = "";
    					this.pendingState = ClientSession.voiceDataCode;
    					this.handler.post(this.refreshListRunnable);
                    }
                    // The clone is needed because pcmBuffer is overwritten by the next frame;
                    // without it every queued entry would be the same array.
                    ClientSession.receivedPackets.add(this.pcmBuffer.clone());
            	}
            }
            else		//bufferLen != 0
            {
            	 for (int j = 0; j < 20; j++)
            	 {
                     byte[] decodeSpeechBuffer = new byte[24];
	                 for (int i = 0; i < 24; i++)
	                	 decodeSpeechBuffer[i] = ClientSession.packetBuffer[i + 5 + j * 24];

	                 this.decodedSamples = this.voiceCodec.Decode(decodeSpeechBuffer);

                     for (int i = 0; i < 240; i++)
	                 {
						 this.pcmBuffer[2 * i] = (byte) (((short) this.decodedSamples[i]) % 256);
				         this.pcmBuffer[2 * i + 1] = (byte)(((short) this.decodedSamples[i]) >> 8);
	                     this.playbackLevel = this.pcmBuffer[2 * i + 1];
	                 }

	                 if (this.playbackLevel > 0)
	                 {
	                     this.pendingText= "";
	                     this.pendingState = ClientSession.voiceDataCode;
	                     this.handler.post(this.refreshListRunnable);
	                 }
	                 ClientSession.receivedPackets.add(this.pcmBuffer.clone());
            	 }

	             // The reassembly state is cleared and a fresh 485-byte buffer (5 header bytes
	             // plus 20 × 24 frame bytes) replaces the old one.
	             ClientSession.bufferLen = 0;
	             ClientSession.bufferPos = 0;
	             ClientSession.packetType = 0;
	             ClientSession.packetBuffer = new byte[485];
            }

            // Playback begins once more than 20 frames are queued and isListening is set. The flag
            // is cleared first so later packets do not start playback again. run() executes on the
            // calling thread rather than starting a new one.
            if (ClientSession.receivedPackets.size() > 20 && ClientSession.isListening)
            {
				ClientSession.isListening = false;
				this.playbackThread.run();
            }
        }
        else if (ClientSession.packetFlags == ClientSession.talkStopCode)
        {
            // receivingFlag is cleared, the talk button is re-enabled and playback is stopped
            // synchronously.
            this.receivingFlag = false;
            this.handler.post(enableTalkRunnable);
            this.stopPlaybackThread.run();
            this.pendingText = "";
            this.pendingState = 0;
            this.handler.post(this.refreshListRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.roomCreatedCode)
        {	
            // Once the server confirms the room, every contact checked in the invite dialog is
            // invited.
            this.toastMessage = getString(R.string.voicing_create_success);
            this.handler.post(this.showMessageRunnable);
            this.pendingText = "";
            this.pendingState = ClientSession.roomCreatedCode;
            this.handler.post(this.refreshListRunnable);	
            for (int i = 0; i < ClientSession.contactList.size(); i++)
            {
        		if ("checked".equals(ClientSession.contactList.get(i).getCheckState()))
        			this.sendInvite(ClientSession.contactList.get(i).getUsername());
            }	
        }
        else if (ClientSession.packetFlags == ClientSession.memberOfflineCode)
        {
        	// This branch, the busy branch and the rejected branch each read a 30-byte account and
        	// remove it through updateMembers.
        	String userInSession = null;
    		byte[] nameBytes = new byte[30];
            int i = 0;
            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBytes[i] = recievedPacket[i + 5];
                else
                    break;
            }

            byte[] userInSessionBeforeConversion = new byte[i];
            for (int j = 0; j < i; j++)
            	userInSessionBeforeConversion[j] = nameBytes[j];
			try {
				userInSession = new String(userInSessionBeforeConversion, "utf-8");
			} catch (UnsupportedEncodingException e) {
				userInSession = "";
				e.printStackTrace();
			}
       
            this.updateMembers(userInSession, false);
         	// This message replaces the toast text set inside updateMembers.
         	this.toastMessage = lookupNickname(lookupNickname(userInSession)) + " " + getString(R.string.voicing_off_line);
            this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.memberBusyCode)
        {
        	String userInSession = null;
    		byte[] nameBytes = new byte[30];
            int i = 0;
            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBytes[i] = recievedPacket[i + 5];
                else
                    break;
            }

            byte[] userInSessionBeforeConversion = new byte[i];
            for (int j = 0; j < i; j++)
            	userInSessionBeforeConversion[j] = nameBytes[j];
			try {
				userInSession = new String(userInSessionBeforeConversion, "utf-8");
			} catch (UnsupportedEncodingException e) {
				userInSession = "";
				e.printStackTrace();
			}
            this.updateMembers(userInSession, false);
         	// updateMembers runs first, so chatList no longer holds this account when the nickname
         	// is looked up.
         	this.toastMessage = lookupNickname(userInSession) + " " + getString(R.string.voicing_busy);
            this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.inviteResponseCode)
        {
        	// 不做处理
        }
        else if (ClientSession.packetFlags == ClientSession.inviteRejectedCode)
        {
        	String userInSession = null;
    		byte[] nameBytes = new byte[30];
            int i = 0;
            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBytes[i] = recievedPacket[i + 5];
                else
                    break;
            }

            byte[] userInSessionBeforeConversion = new byte[i];
            for (int j = 0; j < i; j++)
            	userInSessionBeforeConversion[j] = nameBytes[j];
			try {
				userInSession = new String(userInSessionBeforeConversion, "utf-8");
			} catch (UnsupportedEncodingException e) {
				userInSession = "";
				e.printStackTrace();
			}
       
            this.updateMembers(userInSession, false);
         	// The invited account is treated as gone: updateMembers runs with isOnline false
         	// before the rejection toast.
         	this.toastMessage = lookupNickname(userInSession)+ " " + getString(R.string.voicing_room_rejection);
            this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.memberListCode)
        {
            // The body length comes from bytes 1-2, big-endian and unsigned. For 0x00, 0x3C the
            // total is 60, giving two 30-byte names at offsets 5 and 35.
            int total = (recievedPacket[1] < 0 ? ((int) recievedPacket[1] + 256) * 256:((int) recievedPacket[1]) * 256) + (recievedPacket[2] < 0 ? ((int) recievedPacket[2] + 256) : ((int) recievedPacket[2]));
            // The loop stops at the declared total, at the end of the array, or at a name whose
            // first byte is zero.
            for (int k = 0; k < total && k + 5 < recievedPacket.length && recievedPacket[k + 5] != 0; k += 30)
            {
                byte[] userNameBytes = new byte[30];
                int i = 0;

                for (i = 0; i < 30 && k + 5 + i < recievedPacket.length; i++)
                {
                    if (recievedPacket[k + 5 + i] != 0)
                    	userNameBytes[i] = recievedPacket[k + 5 + i];
                    else
                        break;
                }
                
                byte[] nameBytes = new byte[i];
				for (int j = 0; j < i; j++)
					nameBytes[j] = userNameBytes[j];
                try {
					this.pendingText = new String(nameBytes, "utf-8");
                    this.pendingState = ClientSession.memberListCode;
                    // Each listed account is added as online before a refresh is posted for it.
                    this.updateMembers(this.pendingText, true);
                    this.handler.post(this.refreshListRunnable);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
        }
        else if (ClientSession.packetFlags == ClientSession.roomEndCode)
        {
      		byte[] nameBuffer = new byte[30];
            int i = 0;

            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBuffer[i] = recievedPacket[i + 5];
                else
                    break;
            }
            byte[] nameBytes = new byte[i];
            for (int j = 0; j < i; j++)
            	nameBytes[j] = nameBuffer[j];
    		String userName = null;
			try {
				userName = new String(nameBytes, "utf-8");
			} catch (UnsupportedEncodingException e) {
				userName = "";
				e.printStackTrace();
			}
        	
            // The ending account is handed to the UI tagged with roomEndCode.
            this.pendingText = userName;
            this.pendingState = ClientSession.roomEndCode;            
            this.handler.post(this.refreshListRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.roomDeletedCode)
        {	
            // Sets finishingFlag before finish() so onStop posts no notification for a room the
            // server closed.
            this.toastMessage = getString(R.string.voicing_room_delete);
            this.handler.post(this.showMessageRunnable);
			if (waitDialog.isShowing())
			{
				waitDialog.dismiss();
			}
        	this.finishingFlag = true;
        	this.finish();		
        }
        else if (ClientSession.packetFlags == ClientSession.noRoomCode)
        {
        	this.toastMessage = getString(R.string.voicing_fail_noroom);
        	this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.noPlaceCode)
        {
        	this.toastMessage = getString(R.string.voicing_fail_noplace);
        	this.handler.post(this.showMessageRunnable);
        }
        else if (ClientSession.packetFlags == ClientSession.removeMemberCode)
        {
            this.toastMessage = getString(R.string.voicing_member_delete);
            this.handler.post(this.showMessageRunnable);
        	// Also sets finishingFlag, so onStop posts no notification when the server removes
        	// this member.
        	this.finishingFlag = true;
        	this.finish();
        }
        else if (ClientSession.packetFlags == ClientSession.noticeCode)
        {
        	String userInSession = null;
    		byte[] nameBytes = new byte[30];
            int i = 0;
            for (i = 0; i < 30; i++)
            {
                if (recievedPacket[i + 5] != 0)
                    nameBytes[i] = recievedPacket[i + 5];
                else
                    break;
            }

            byte[] userInSessionBeforeConversion = new byte[i];
            for (int j = 0; j < i; j++)
            	userInSessionBeforeConversion[j] = nameBytes[j];
			try {
				userInSession = new String(userInSessionBeforeConversion, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				userInSession = "";
				e1.printStackTrace();
			}           
        	// The notice type is byte 35; the nickname runs from byte 36 for up to 300 bytes,
        	// ending at a zero byte. A zero at byte 36 gives an empty nickname.
        	byte noticeType = recievedPacket[35];
            byte[] nicknameBuffer = new byte[300];
            int j = 0;

            for (j = 0; j < 300; j++)
            {
                if (recievedPacket[j + 36] != 0)
                    nicknameBuffer[j] = recievedPacket[j + 36];
                else
                    break;
            }

            String nickname = "";
            if (j != 0)
            {
            	byte[] nicknameBytes = new byte[j];
            	for (int k = 0; k < j; k++)
                	nicknameBytes[k] = nicknameBuffer[k];
				try {
					nickname = new String(nicknameBytes, "utf-8");
				} catch (UnsupportedEncodingException e) {
					nickname = "";
					e.printStackTrace();
				}
            }

            this.pendingUser = userInSession;
            this.pendingNickname = nickname;
            this.pendingFlag = noticeType;
            // All three fields are set before deleteNoticeRunnable is posted.
            this.handler.post(this.deleteNoticeRunnable);
        }
	}

	/**
	 * 清空选择框按钮
	  */		
	public final void clearSelections()
	{
		// The played flag marks entries selected for deletion; clearing it undoes selections in
		// the delete dialog.
		for (int i = 0; i < ClientSession.chatList.size(); i++)
		{
			ClientSession.chatList.get(i).setPlayed(false);
		}
		this.delAdapter.notifyDataSetChanged();
	}

	/**
	 * 增加好友
	  */	
	public final void confirmAddFriends()
	{
		// Reconciles dialog checks with room state: a checked contact not in the room is invited;
		// an unchecked one in the room is removed.
		for (int i = 0; i < ClientSession.contactList.size(); i++)
		{
			if ("checked".equals(ClientSession.contactList.get(i).getCheckState()))
			{
				if (!ClientSession.contactList.get(i).isInRoom())
				{
					this.sendInvite(ClientSession.contactList.get(i).getUsername());
				}				
			}
			else
			{
				if (ClientSession.contactList.get(i).isInRoom())
				{
					// The contact is marked out of the room locally before the delete packet is
					// sent, whether or not the send succeeds.
					ClientSession.contactList.get(i).setInRoom(false);
					sendDeleteFriend(ClientSession.contactList.get(i).getUsername());
				}
			}
		}	
	}
	
	@Override
	public void onBackPressed() {
		// While the guide is showing, Back only dismisses it and stores "Manytimes" so it never
		// shows again.
		if (this.firstRunLayout.getVisibility() == RelativeLayout.VISIBLE)
    	{
            SharedPreferences sharedPreferences = this.getSharedPreferences("walkiecalkie", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("voicingfrist", "Manytimes");
            editor.commit();
            
    		this.firstRunLayout.setVisibility(RelativeLayout.GONE); 
    		this.firstRunFlag = false;
            talkButton.setEnabled(true);
            soundToggle.setEnabled(true);
            volumeBar.setEnabled(true);
            onlineText.setEnabled(true);
            inviteButton.setEnabled(true);
    	}
    	else
    	{
    		// Random mode sends the user to the home screen, leaving this activity running; other
    		// modes post leaveRoomRunnable instead.
    		if (ClientSession.voiceType == 0)
    		{
        		Intent intent = new Intent("android.intent.action.MAIN");  
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        		intent.addCategory("android.intent.category.HOME");  
        		startActivity(intent);  
    		}
    		else
    		{
    			this.handler.post(this.leaveRoomRunnable);
    		}
    	}	
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The dialog ids passed to showDialog (2, 5, 6) match the cases in onCreateDialog.
		switch (v.getId())   
    	{  
    	case R.id.voicing_online:
    	{
	     	// The online-members text opens the delete dialog only in mode 1.
	     	if (ClientSession.voiceType == 1)
	     		this.showDialog(2);
	    	break;
    	}
    	case R.id.btn_invite://邀请按钮
    	{
	 		this.showDialog(5);
	    	break;
    	}
    	case R.id.btn_login://登陆按钮
    	{
    		this.handler.post(this.loginRunnable);
	    	break;
    	}
    	case R.id.btn_register://注册按钮
    	{
			intent.setClass(VoicingActivity.this, RegisterActivity.class);  
            startActivity(intent); 
	    	break;
    	}	    	
    	case R.id.btn_delfriends:
    	{
    		// Every entry marked played gets its own delete packet before the dialog closes.
    		for (int i = ClientSession.chatList.size() - 1; i >= 0; i--)
    		{
    			if (ClientSession.chatList.get(i).isPlayed())
    			{
    				this.sendDeleteFriend(ClientSession.chatList.get(i).getName());
    			}
    		}
        	this.delDialog.dismiss();
	    	break;
    	}
    	case R.id.btn_delcancel:
    	{
    		this.clearSelections();
        	this.delDialog.dismiss();
	    	break;
    	} 
    	case R.id.btn_addfriends:
    	{
    		this.confirmAddFriends();
        	this.addDialog.dismiss();
	    	break;
    	}    
    	case R.id.btn_addcancel:
    	{
    		// Cancel restores the checks from room state so the next opening shows the real
    		// membership.
    		this.updateFriendChecks();
        	this.addDialog.dismiss();
	    	break;
    	}
    	case R.id.btn_language:
    	{
    		this.showDialog(6);
	    	break;
    	}   	
   	
    	default:
    		break;
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appContext is set again in onResume, so it tracks this screen each time it returns.
		ClientSession.appContext = this;

		setContentView(R.layout.voicing);	

        // The wait dialog exists before any send, because the send failure paths dismiss it.
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(getString(R.string.cropimage_wait));
        waitDialog.show();

		//用于语音对讲的codec实例
		this.voiceCodec.InitDec();		

        this.gestureDetector = new GestureDetector(this);
        this.gestureDetector.setIsLongpressEnabled(true);
		
		//获取布局文件信息主界面数据赋值
		this.publicChannelText = (TextView)findViewById(R.id.publicchannel);
		this.firstRunLayout = (RelativeLayout) findViewById(R.id.rlfrist);
		this.talkBackground = (RelativeLayout) findViewById(R.id.rltalkbg);		
		talkButton = (Button) findViewById(R.id.btn_talk);
 		this.loginText = (TextView) findViewById(R.id.btn_login);
		this.registerText = (TextView) findViewById(R.id.btn_register);
		soundToggle =(ToggleButton)findViewById(R.id.btn_sound);
		soundToggle.setChecked(true);
		this.volumeBar = (SeekBar) findViewById(R.id.volumeBar);
		audioManager =   (AudioManager)  getSystemService(Service.AUDIO_SERVICE);		    		
		//设置音量条最大值和当前值
		this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.volumeBar.setMax(this.maxVolume );
		this.volumeBar.setProgress(this.maxVolume);  
		this.line2Text = (TextView) findViewById(R.id.line2);
        this.soundView = (SoundView) findViewById(R.id.tv_voicing);
		this.usernameText = (TextView)findViewById(R.id.voicing_username);
		this.onlineText = (TextView)findViewById(R.id.voicing_online);
		this.moreLayout = (RelativeLayout) findViewById(R.id.more);
        talkerText = (TextView) findViewById(R.id.tv_talker);
 		this.inviteButton = (Button) findViewById(R.id.btn_invite);
        this.languageButton = (Button) findViewById(R.id.btn_language);
        this.countryImage = (ImageView) findViewById(R.id.img_country);
        
        // The dialog is created here; populateLanguageList later sets languageList as its view in
        // modes 0 and 4.
        this.languageDialog = new VoicingDialog(this, this);
        this.languageList = new ListView(this);
        
        this.languageList.setCacheColorHint(0);
        //配置删除好友Dialog
        this.delDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        this.delDialog.setContentView(R.layout.delfriends);
        this.delList = (ListView) this.delDialog.findViewById(R.id.lv_delfriendList);
        this.delConfirmButton = (Button) this.delDialog.findViewById(R.id.btn_delfriends);
        this.delCancelButton = (Button) this.delDialog.findViewById(R.id.btn_delcancel);
        //配置邀请好友Dialog
        this.addDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        this.addDialog.setContentView(R.layout.addfriends);
        this.addList = (ListView) this.addDialog.findViewById(R.id.lv_addfriendList);
        this.addConfirmButton = (Button) this.addDialog.findViewById(R.id.btn_addfriends);
        this.addCancelButton = (Button) this.addDialog.findViewById(R.id.btn_addcancel);
        ClientSession.roomMessageAdapter = new MessageListAdapter(this);

		// One stream on the music channel; the prompt is loaded once and played on each talk
		// grant.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);    
		promptSoundId = soundPool.load(this, R.raw.prompt, 1);
         // The handler must exist before the mode-specific send calls below, because their failure
         // paths post through it.
         this.handler = new Handler();
         
         
        ClientSession.isLoggedOut = true;
        // A missing extra defaults to 0, which is random mode.
        ClientSession.voiceType = this.getIntent().getIntExtra("voiceType", 0);
        
        // Registered so other code can reach this screen; onDestroy sets it back to null.
        ClientSession.voicingContext = this;           
        
		String curLang = Locale.getDefault().getLanguage();
		this.languageNames=getResources().getStringArray(R.array.voicing_language);

		
		// Locale language codes map to fixed indices: "zh" gives 3 and "de" gives 9. Any code not
		// listed falls back to index 1.
		if ("en".equals(curLang))
		{
			this.languageIndex = 0;
			this.languageButton.setText(this.languageNames[0]);
		}
    	else if ("es".equals(curLang))
    	{
			this.languageIndex = 1;
			this.languageButton.setText(this.languageNames[1]);
    	}
		else if ("fr".equals(curLang))
		{
			this.languageIndex = 2;
			this.languageButton.setText(this.languageNames[2]);
		}
		else if ("zh".equals(curLang))
		{
			this.languageIndex = 3;
			this.languageButton.setText(this.languageNames[3]);
		}
		else if ("pt".equals(curLang))
		{
			this.languageIndex = 4;
			this.languageButton.setText(this.languageNames[4]);
		}
		else if ("ja".equals(curLang))
		{
			this.languageIndex = 5;
			this.languageButton.setText(this.languageNames[5]);
		}
		else if ("ko".equals(curLang))
		{
			this.languageIndex = 6;
			this.languageButton.setText(this.languageNames[6]);
		}
		else if ("ar".equals(curLang))
		{
			this.languageIndex = 7;
			this.languageButton.setText(this.languageNames[7]);
		}
		else if ("ru".equals(curLang))
		{
			this.languageIndex = 8;
			this.languageButton.setText(this.languageNames[8]);
		}
		else if ("de".equals(curLang))
		{
			this.languageIndex = 9;
			this.languageButton.setText(this.languageNames[9]);
		}
		else if ("it".equals(curLang))
		{
			this.languageIndex = 10;
			this.languageButton.setText(this.languageNames[10]);
		}
		else
		{
			this.languageIndex = 1;
			this.languageButton.setText(this.languageNames[1]);
		}
		
		audioManager =   (AudioManager)  getSystemService(Service.AUDIO_SERVICE);		    		
		//网络连接
		try {
			ClientSession.serverAddress = InetAddress.getByName(ClientSession.serverHost);
			// the socket of an earlier voice screen is closed before this one's replaces it
			if (ClientSession.udpSocket != null)
				ClientSession.udpSocket.close();
			// A lookup or socket failure toasts and schedules exit, but onCreate still continues
			// through the mode setup below.
			ClientSession.udpSocket = new DatagramSocket();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.toastMessage = getString(R.string.lookforfriends_servererror);
			this.handler.post(this.showMessageRunnable);
			if (this.waitDialog.isShowing())
			{
				this.waitDialog.dismiss();
			}
			ClientSession.scheduleExit(getApplicationContext(), true); 
		}
		
		this.myCountry=ClientSession.getSavedCountry(this);
		
		talkerText.setText(getString(R.string.voicing_notalk));
        // Random mode hides the member and invite controls, fills the language list, sends the
        // room-init packet, then starts the reader thread.
        if (ClientSession.voiceType == 0)//随机模式
        {
        	AdView adView = new AdView(this, AdSize.a, ClientSession.appKey);        	

        	RelativeLayout adMobLayout = (RelativeLayout)findViewById(R.id.rladmob);
			adMobLayout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
        	this.inviteButton.setVisibility(View.INVISIBLE);
        	this.onlineText.setVisibility(View.GONE);
 			this.line2Text.setVisibility(View.GONE);
        	this.usernameText.setVisibility(View.GONE);
        	this.populateLanguageList();
            this.usernameText.setText(getString(R.string.voicing_random));
        	this.sendRoomInit();
        	this.randomThread.start();
        	// An empty lastUsername makes later room-end packets carry an empty account.
        	ClientSession.lastUsername = "";
        }
        else if (ClientSession.voiceType == 1)//个人房间
        {
	        // Own-room mode starts a fresh chatList and sends the create-room packet. It is also
	        // the only mode that builds the two friend adapters.
	        this.moreLayout.setVisibility(View.GONE);
	        this.languageButton.setText(getString(R.string.voicing_personal));
	        this.languageButton.setEnabled(false);
        	this.showFirstRunGuide();
            String myName = ((MainApplication) this.getApplication()).getCurrentUser().getNickname();
            this.onlinePrefix = getString(R.string.voicing_online) + myName + "  ";
            this.onlineNames.append(this.onlinePrefix);
    		ClientSession.chatList = new ArrayList<ChatListItem>();
        	this.sendRoomType();
        	this.delAdapter = new FriendListAdapter(this, 3);
    		this.delList.setAdapter(this.delAdapter);
    		this.addAdapter = new FriendListAdapter(this, 1);
    		this.addList.setAdapter(this.addAdapter);
        }
        else if (ClientSession.voiceType == 3)
        {
        	// Invited mode shows the requester's nickname, starts a fresh chatList and sends the
        	// join packet naming the inviter.
        	this.inviteButton.setVisibility(View.INVISIBLE);
        	this.languageButton.setText(getString(R.string.voicing_personal));
        	this.languageButton.setEnabled(false);
        	this.moreLayout.setVisibility(View.GONE);
        	this.usernameText.setText(String.valueOf(ClientSession.voiceRequesterNickname) + getString(R.string.voicing_user));
        	this.showFirstRunGuide();
            String myName = ((MainApplication) this.getApplication()).getCurrentUser().getNickname();
            this.onlinePrefix = getString(R.string.voicing_online) + myName + "  ";
            this.onlineNames.append(this.onlinePrefix);
    		ClientSession.chatList = new ArrayList<ChatListItem>();
        	this.sendUserInfo();
        }
        else if (ClientSession.voiceType == 4)
        {
            // Public-channel mode hides the member, invite, login and register controls and sends
            // the join packet with the user's own account.
            this.inviteButton.setVisibility(View.INVISIBLE);
        	this.onlineText.setVisibility(View.GONE);
         	this.usernameText.setVisibility(View.GONE);
        	this.publicChannelText.setVisibility(View.VISIBLE);         	
        	this.registerText.setVisibility(View.GONE);
        	this.loginText.setVisibility(View.GONE);
         	this.line2Text.setVisibility(View.GONE);
        	this.languageNames=getResources().getStringArray(R.array.voicing_language);
    		this.populateLanguageList();
        	this.sendUserInfo();
        }
		
		// Swipe gestures are wired only for the two room modes, 1 and 3.
		if (ClientSession.voiceType == 1 || ClientSession.voiceType == 3)
		{
			talkBackground.setLongClickable(true);
	        talkBackground.setOnTouchListener(this);
	        talkBackground.setFocusable(true);
		}
		
		loginText.setOnClickListener(this);
		registerText.setOnClickListener(this);
		this.onlineText.setOnClickListener(this);
		this.inviteButton.setOnClickListener(this);
		this.delConfirmButton.setOnClickListener(this);
		this.delCancelButton.setOnClickListener(this);
		this.addConfirmButton.setOnClickListener(this);
		this.addCancelButton.setOnClickListener(this);
		this.moreLayout.setOnClickListener(this);
		this.languageButton.setOnClickListener(this);
		// Press and release on the talk button are handled by a dedicated touch listener.
		talkButton.setOnTouchListener(talkTouchListener);	
		
        this.languageList.setOnItemClickListener(new VoicingItemClickListener(VoicingActivity.this));
        this.soundToggle.setOnCheckedChangeListener(new TalkCheckedListener(VoicingActivity.this));
    	this.volumeBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(VoicingActivity.this));
        this.delDialog.setOnKeyListener(new VoicingDelFriendsKeyListener(VoicingActivity.this));
  	    this.addDialog.setOnKeyListener(new VoicingAddFriendsKeyListener(VoicingActivity.this));
        
        // Analytics tracking starts here and is informed again in onPause and onResume.
        com.analytics.tracker.LifecycleTracker.init(this);
        com.analytics.tracker.LifecycleTracker.start(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 2, 5 and 6 are the ones onClick passes to showDialog; any other id gets no dialog.
		switch (id)   
     	{  
     	case 2:
	    	return this.delDialog;
     	case 5:
     		return this.addDialog;
     	case 6:
	     	return this.languageDialog;
     	default:
     		return null;
     	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Help and quit items exist only in random and public-channel modes, the same modes
    	// onOptionsItemSelected acts for.
    	if (ClientSession.voiceType == 0 || ClientSession.voiceType == 4)
    	{
           	menu.add(Menu.NONE,1, 0,getString(R.string.voicing_help));
            menu.add(Menu.NONE,2, 1,getString(R.string.voicing_quit));
    	}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {

		// A chat screen stored in backgroundContext is finished along with this one.
		if (ClientSession.backgroundContext != null) {
			RoomChatActivity roomChatActivity = (RoomChatActivity) ClientSession.backgroundContext;
			roomChatActivity.finish();
		}
		ClientSession.voicingContext = null;
		ClientSession.backgroundContext = null;

		// Ids 1-6 are cleared, including id 6 that onStop posts.
		if (ClientSession.notificationManager != null) {
			ClientSession.notificationManager.cancel(1);
			ClientSession.notificationManager.cancel(2);
			ClientSession.notificationManager.cancel(3);
			ClientSession.notificationManager.cancel(4);
			ClientSession.notificationManager.cancel(5);
			ClientSession.notificationManager.cancel(6);
		}
		
        // Pending posts are removed so none of them runs against the destroyed activity.
        this.handler.removeCallbacks(this.deleteNoticeRunnable);
        this.handler.removeCallbacks(this.refreshListRunnable);
        this.handler.removeCallbacks(this.endTalkRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.showMessageRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.talkStateRunnable);      
        this.handler.removeCallbacks(disableTalkRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.updateMembersRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.soundOnRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.soundOffRunnable);
        this.handler.removeCallbacks(enableTalkRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.leaveRoomRunnable);
        this.handler.removeCallbacks(VoicingActivity.this.loginRunnable);
        this.handler = null;
        soundPool.release();
        super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Swipes are ignored while the guide shows. Otherwise a leftward move of more than 50 px,
		// such as from x 300 to x 200 (-100), opens the room chat.
		if (!this.firstRunFlag)
        {
            if (e2.getX() - e1.getX() < -50.0f)
            {
        		Intent intent = new Intent();  
        		intent.setClass(VoicingActivity.this, RoomChatActivity.class);  
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        }
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
	        { 
	            case 1:
	            	startActivity(new Intent(this, HelpActivity.class));
	            	break; 
	            case 2:
                    // Quit schedules the app's exit in random mode and only closes this screen in
                    // public-channel mode.
                    if (ClientSession.voiceType == 0)
                        ClientSession.scheduleExit(VoicingActivity.this, false);
                    else if (ClientSession.voiceType == 4)
                        finish();
	                break; 
	            default:
	            	break; 
	        } 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.analytics.tracker.LifecycleTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		// This screen is recorded as ClientSession.appContext before the superclass resumes.
		ClientSession.appContext = this;
		super.onResume();
		com.analytics.tracker.LifecycleTracker.onResume(this);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onStop() {
		// In random and public-channel modes, leaving the screen visible without finishing posts
		// notification 6 that reopens this activity.
		if (!this.finishingFlag)
		{
			if (ClientSession.voiceType == 0 || ClientSession.voiceType == 4)
    		{
    			Notification notification = new Notification(R.drawable.icon, null,
    		 		         System.currentTimeMillis());
    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		
    			// The intent reopens this same activity class in a new task.
    			Intent it = new Intent(this, this.getClass());
    			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			PendingIntent pi = PendingIntent.getActivity(this, 0, it, 0);
    			notification.setLatestEventInfo(this, getString(R.string.app_name),"",pi); 
    		
    			ClientSession.notificationManager.notify(6, notification);
    		}
		}
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// All touch handling on talkBackground is passed to the gesture detector.
		return this.gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * These field initializers run when the instance is constructed, before onCreate, and each is
	 * handed this activity.
	 */
	Runnable talkingRunnable = new StartTalkRunnable(this);
   	Runnable endTalkRunnable = new EngineDestroyer(this);
 
	//随机模式下的语音接收线程
    Thread randomThread = new SocketReaderThread(this);  
	/**
	 * Always posted right after toastMessage has been set.
	 */
	Runnable showMessageRunnable = new VoicingToastTask(this);
	private Runnable talkStateRunnable = new StartTalkingTask(this);
	Runnable refreshListRunnable = new UpdateVoicingUiRunnable(this);
	private Runnable updateMembersRunnable = new RoomChatRefreshRunnable(this);
	Runnable soundOnRunnable = new VoicingVolumeUpRunnable(this);    

	Runnable soundOffRunnable = new VoicingMuteRunnable(this);
	
	/**
	 * Static, so every instance of this activity shares these two tasks.
	 */
	private static Runnable disableTalkRunnable = new DisableTalkButtonRunnable();
	private static Runnable enableTalkRunnable = new VoicingEnableTalkRunnable();

	private Runnable leaveRoomRunnable = new ExitDialogRunnable(this);
 	private Runnable loginRunnable = new VoicingLogoutRunnable(this);
 	private Runnable deleteNoticeRunnable = new VoicingRefreshRunnable(this);
 	/**
 	 * handlePacket only calls run() on this object, so playback starts on the calling thread.
 	 */
 	private Thread playbackThread = new StartWaveServiceThread(this);

 	/**
 	 * Run directly on a talkStopCode packet and from releaseResources.
 	 */
 	private Thread stopPlaybackThread = new StopWaveServiceThread(this);
   
    //按住说话按钮的触摸处理
	private View.OnTouchListener talkTouchListener = new TalkButtonTouchListener(VoicingActivity.this);
}

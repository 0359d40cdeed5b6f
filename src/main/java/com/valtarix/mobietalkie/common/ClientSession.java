/*
 * Keeps the client's process-wide state in static fields and offers helpers around it: settings
 * stored in the "walkiecalkie" preferences file, lookups over contactList, the TCP link to the
 * server, and the notice and shutdown that follow when that link is lost. connect first calls
 * disconnect, then opens a new socket, and starts LiveService once that socket has connected.
 * disconnect stops that service and releases the sockets, while exitApplication also resets the
 * session and ends the process. Every field is static and has no locking, so any thread that
 * touches them, including the exit timer's, shares one copy. applyNotificationDefaults,
 * showDisconnectNotification and exitIfDisconnected read appContext, which must be set before they
 * are called.
 */
package com.valtarix.mobietalkie.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.util.DisplayMetrics;
import android.widget.ListView;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.act.WelcomeActivity;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.service.LiveService;
import com.valtarix.mobietalkie.widget.ChatListItem;
import com.valtarix.mobietalkie.widget.MessageListAdapter;
import com.valtarix.mobietalkie.widget.FriendItem;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

/**
 * Final, with only static members, so it acts as one global holder that every caller reaches by
 * class name.
 */
public final class ClientSession {
   public static MessageListAdapter roomMessageAdapter;
   /**
    * Contacts as FriendItem entries, searched by username in indexOfContact and findContactValue
    * and scanned by check state in noneChecked and clearCheckedStates; the static block starts it
    * as an empty list.
    */
   public static ArrayList<FriendItem> contactList;
   public static ArrayList<ChatListItem> chatList;
   public static int unreadCount;
   public static NotificationManager notificationManager;
   static Timer exitTimer;
   public static Bitmap photoBitmap;
   private static Calendar calendar;
   private static int calYear;
   private static int calMonth;
   private static int calDay;
   private static int calHour;
   private static int calMinute;
   private static int calSecond;
   public static String appKey;
   private static DataInputStream inputStream = null;
   public static boolean autoReconnect;
   public static String pendingText;
   private static String pendingSeq;
   /**
    * The single TCP connection to serverHost:serverPort; null means no socket is held, and a
    * non-null but unconnected socket can remain after a failed connect.
    */
   public static Socket socket;
   private static int readPos;
   private static String lastSender;
   public static String appVersion;
   public static boolean portraitSaved;
   public static boolean isVoiceActive;
   private static Context serviceContext;
   private static Intent serviceIntent;
   public static Context profileContext;
   static Context activityContext;
   public static Context chatContext;
   public static Context messageContext;
   private static Context listContext;
   private static Context dialogContext;
   private static Context notifyContext;
   static Context welcomeContext;
   public static Context mainContext;
   public static Context appContext;
   /**
    * pendingPackets and receivedPackets are raw Vectors, whose methods are synchronized;
    * exitApplication replaces both with new empty ones.
    */
   static Vector pendingPackets;
   public static Vector receivedPackets;
   static boolean sendingFlag;
   private static int sendRetries;
   private static Bitmap defaultAvatar;
   private static String defaultPortText;
   private static String defaultUserTag;
   private static boolean firstRun;
   private static int dropCount;
   public static int packetLength;
   /**
    * Allocated with the same fixed length as recvBuffer, both in the static block and again in
    * exitApplication.
    */
   public static byte[] packetBuffer;
   public static int bufferPos;
   public static int bufferLen;
   public static byte packetType;
   public static byte packetFlags;
   public static int packetBodyLength;
   private static int recvState;
   private static byte[] recvBuffer;
   private static int recvOffset;
   private static int recvCount;
   private static byte sendType;
   private static byte sendFlags;
   private static int sendSeq;
   public static int bufferLength;
   private static String textBuffer;
   private static String tempText;
   public static User currentUser;
   /**
    * Status flags here are the strings "true" and "false" rather than booleans, so they are
    * compared as text.
    */
   static String offlineFlag;
   private static String[] recentNames;
   static String[] fieldValues;
   static String fieldBuffer;
   private static String onlineFlag;
   private static String busyFlag;
   public static boolean isListening;
   public static boolean isStopped;
   public static AudioRecord audioRecorder;
   public static int recordBufferSize;
   public static DatagramSocket udpSocket;
   public static InetAddress serverAddress;
   /**
    * Set in the static block from the mobietalkie.server system property; serverEndpoint appends
    * port 8080 to it, while the TCP socket uses serverPort.
    */
   public static String serverHost;
   public static String serverEndpoint;
   public static int serverPort;
   public static int voiceType;
   public static String voiceRequesterNickname;
   public static String userName;
   public static String passWord;
   private static ArrayList groupList;
   public static ArrayList messageList;
   public static ArrayList<String> historyList;
   public static Bitmap avatarBitmap;
   public static int msgCode17;
   private static int msgCode18;
   public static int digitCode48;
   public static int digitCode49;
   public static int digitCode50;
   public static int digitCode51;
   public static int digitCode52;
   public static int digitCode53;
   public static int digitCode54;
   public static int digitCode55;
   public static int digitCode56;
   public static int digitCode57;
   public static int msgCode58;
   public static int msgCode59;
   /**
    * Set to 93 in the static block, the one value between noticeCode and talkGrantedCode in the
    * frame-code sequence.
    */
   public static int talkRequestCode;
   public static int msgCode64;
   public static int msgCode65;
   public static int msgCode66;
   public static int msgCode67;
   private static ListView chatListView;
   private static ListView contactListView;
   private static ListView groupListView;
   private static boolean[] selectedFlags;
   private static DisplayMetrics displayMetrics;
   public static boolean ignoreChatRefusal;
   private static String lastStatusText;
   public static ProgressDialog progressDialog;
   private static boolean isSendingVoice;
   private static boolean isPlayingVoice;
   private static boolean isConnecting;
   private static boolean isReconnecting;
   private static boolean isLoggingIn;
   private static boolean isUploading;
   private static int retryCount;
   public static boolean isNetworkReady;
   private static boolean isAlertShown;
   public static boolean isLoggedOut;
   private static AlertDialog connectDialog;
   private static AlertDialog errorDialog;
   public static AlertDialog voiceRequestDialog;
   public static AlertDialog chatRequestDialog;
   public static AlertDialog friendRequestDialog;
   private static boolean isVibrating;
   private static boolean isMuted;
   public static boolean serverClosedShown;
   public static Context voicingContext;
   public static Context backgroundContext;
   public static int userIndex;
   /**
    * Starts at -1 in the static block, so no entry counts as selected until a caller assigns one.
    */
   public static int selectedIndex;
   public static String lastUsername;
   public static int messageIndex;
   public static ArrayList<User> foundUsers;
   public static ArrayList<Bitmap> foundUserPhotos;
   public static boolean isSyncing;
   /**
    * Holds 11 column names, while userColumnNames holds 23.
    */
   public static String[] messageColumnNames;
   public static String[] userColumnNames;
   /**
    * Delay in milliseconds handed to scheduleExit's timer; it stays 0 here, so the exit task runs
    * as soon as the timer thread starts it.
    */
   private static long exitDelay;
   // Voice-room frame codes (the server uses the same values).
   public static final int noPlaceCode = 48;
   public static final int createRoomCode = 80;
   public static final int roomCreatedCode = 81;
   public static final int inviteMemberCode = 82;
   public static final int inviteResponseCode = 83;
   public static final int inviteRejectedCode = 84;
   public static final int memberOfflineCode = 85;
   public static final int memberBusyCode = 86;
   public static final int joinRoomCode = 87;
   public static final int roomJoinedCode = 88;
   public static final int roomFullCode = 89;
   public static final int randomRoomCode = 90;
   public static final int memberListCode = 91;
   public static final int noticeCode = 92;
   public static final int talkGrantedCode = 94;
   public static final int talkDeniedCode = 95;
   public static final int talkStartCode = 96;
   public static final int voiceDataCode = 97;
   public static final int talkStopCode = 98;
   public static final int removeMemberCode = 99;
   public static final int roomEndCode = 100;
   public static final int roomDeletedCode = 101;
   public static final int noRoomCode = 102;
   // The user whose voice-room invitation was received last.
   public static String lastInviterName;

   static {
      appKey = "YOUR_PUBLISHER_ID";
      autoReconnect = true;
      pendingText = "";
      pendingSeq = "";
      socket = null;
      readPos = 0;
      lastSender = "";
      portraitSaved = false;
      serviceContext = null;
      serviceIntent = null;
      profileContext = null;
      activityContext = null;
      chatContext = null;
      messageContext = null;
      listContext = null;
      dialogContext = null;
      notifyContext = null;
      welcomeContext = null;
      mainContext = null;
      appContext = null;
      pendingPackets = new Vector();
      receivedPackets = new Vector();
      sendingFlag = false;
      sendRetries = 0;
      defaultAvatar = null;
      defaultPortText = "2000";
      defaultUserTag = "onlyman";
      firstRun = true;
      dropCount = 0;
      packetLength = 0;
      // The buffer length is written as a char literal, which widens to an int when used as an
      // array size.
      packetBuffer = new byte['\u050f'];
      bufferPos = 0;
      bufferLen = 0;
      packetType = 0;
      packetFlags = 0;
      packetBodyLength = 0;
      recvState = 0;
      recvBuffer = new byte['\u050f'];
      recvOffset = 0;
      recvCount = 0;
      sendType = 0;
      sendFlags = 0;
      sendSeq = 0;
      textBuffer = new String();
      tempText = new String();
      offlineFlag = "false";
      // recentNames and selectedFlags are both fixed at 20 entries.
      recentNames = new String[20];
      fieldValues = new String[11];
      fieldBuffer = new String();
      onlineFlag = "true";
      busyFlag = "false";
      isListening = true;
      isStopped = false;
      udpSocket = null;
      serverAddress = null;
      // System.getProperty returns the given fallback when the property is unset, so serverHost is
      // not null after this line.
      serverHost = System.getProperty("mobietalkie.server", "203.0.113.10");
      serverEndpoint = serverHost + ":8080";
      serverPort = 727;
      contactList = new ArrayList();
      groupList = new ArrayList();
      messageList = new ArrayList();
      historyList = new ArrayList();
      msgCode17 = 17;
      msgCode18 = 18;
      // Each digitCode field holds the number in its own name, 48 through 57.
      digitCode48 = 48;
      digitCode49 = 49;
      digitCode50 = 50;
      digitCode51 = 51;
      digitCode52 = 52;
      digitCode53 = 53;
      digitCode54 = 54;
      digitCode55 = 55;
      digitCode56 = 56;
      digitCode57 = 57;
      msgCode58 = 58;
      msgCode59 = 59;
      talkRequestCode = 93;
      msgCode64 = 64;
      msgCode65 = 65;
      msgCode66 = 66;
      msgCode67 = 67;
      chatListView = null;
      contactListView = null;
      groupListView = null;
      selectedFlags = new boolean[20];
      displayMetrics = new DisplayMetrics();
      ignoreChatRefusal = false;
      lastStatusText = "";
      progressDialog = null;
      isSendingVoice = false;
      isPlayingVoice = false;
      isConnecting = false;
      isReconnecting = false;
      isLoggingIn = false;
      isUploading = false;
      retryCount = 0;
      isNetworkReady = true;
      isAlertShown = false;
      isLoggedOut = false;
      connectDialog = null;
      errorDialog = null;
      voiceRequestDialog = null;
      chatRequestDialog = null;
      friendRequestDialog = null;
      isVibrating = false;
      isMuted = false;
      serverClosedShown = false;
      voicingContext = null;
      backgroundContext = null;
      userIndex = 0;
      selectedIndex = -1;
      lastUsername = "";
      messageIndex = 0;
      foundUsers = new ArrayList();
      foundUserPhotos = new ArrayList();
      isSyncing = false;
      messageColumnNames = new String[]{"ID", "MESID", "TOID", "TOUSERNAME", "FROMID", "FROMUSERNAME", "FROMNICKNAME", "FLAG", "MES", "INSERTTIME", "ISLOOK"};
      userColumnNames = new String[]{"USERID", "USERNAME", "PASSWORD", "NICKNAME", "GENDER", "EMAIL", "BIRTHDAY", "COUNTRYID", "CITYID", "SIGNATURE", "ICON", "LONGITUDE", "LATITUDE", "STATUS", "INTRODUCE", "INSERTTIME", "LASTUPDATETIME", "ROOMNAME", "CHECKED", "LANGUAGE", "VERSION", "COUNTRYNAME", "CITYNAME"};
      exitDelay = 0L;
   }

   /**
    * Linear search by username; returns the position of the first match, or -1 when the list has no
    * match or is empty. A null key throws NullPointerException if the list is not empty.
    */
   public static int indexOfContact(String key) {
      // Example: with usernames [alpha, beta], key "beta" fails at index 0, matches at 1 and
      // returns 1; key "gamma" runs past the end and falls through to -1.
      int index = 0;

      while(true) {
         if(index < contactList.size()) {
            if(!key.equals(((FriendItem)contactList.get(index)).getUsername())) {
               ++index;
               continue;
            }

            break;
         }

         // Reached only after the scan has passed the last element, so -1 never replaces a found
         // index.
         index = -1;
         break;
      }

      return index;
   }

   public static int getIntPref(String key, Context context) {
      // Every preference helper opens the same private "walkiecalkie" file; -1 comes back when the
      // key was never saved, and applyNotificationDefaults treats that as a setting of its own. A
      // key stored under another type throws ClassCastException.
      return context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).getInt(key, -1);
   }

   // Current local time as "yyyy-MM-dd HH:mm:ss".
   public static String formatNow() {
      // The calendar and its parts are kept in static fields, so they still hold the last call's
      // values after it returns.
      calendar = Calendar.getInstance();
      calYear = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from 0, so a stored 2 becomes month 3.
      calMonth = calendar.get(Calendar.MONTH) + 1;
      calDay = calendar.get(Calendar.DAY_OF_MONTH);
      calHour = calendar.get(Calendar.HOUR_OF_DAY);
      calMinute = calendar.get(Calendar.MINUTE);
      calSecond = calendar.get(Calendar.SECOND);
      String month;
      // Each part below 10 gets a leading zero: minute 7 becomes "07" while 42 stays "42"; the
      // year is left unpadded.
      if(calMonth < 10) {
         month = "0" + calMonth;
      } else {
         month = "" + calMonth;
      }

      String day;
      if(calDay < 10) {
         day = "0" + calDay;
      } else {
         day = "" + calDay;
      }

      String hour;
      if(calHour < 10) {
         hour = "0" + calHour;
      } else {
         hour = "" + calHour;
      }

      String minute;
      if(calMinute < 10) {
         minute = "0" + calMinute;
      } else {
         minute = "" + calMinute;
      }

      String second;
      if(calSecond < 10) {
         second = "0" + calSecond;
      } else {
         second = "" + calSecond;
      }

      // Example: year Y, month 3, day 14, 9:05:30 gives "Y-03-14 09:05:30".
      return new StringBuilder(String.valueOf(calYear)).append("-").append(month).append("-").append(day).append(" ")
            .append(hour).append(":").append(minute).append(":").append(second).toString();
   }

   public static void applyNotificationDefaults(Notification notification) {
      // A missing setting (-1) or the value 2 turns on the default sound; any other stored value,
      // such as 1, leaves the sound bit off. The preference is read again for the second test.
      if(getIntPref("soundNotice", appContext) == -1) {
         notification.defaults |= Notification.DEFAULT_SOUND;
      } else if(getIntPref("soundNotice", appContext) == 2) {
         notification.defaults |= Notification.DEFAULT_SOUND;
      }

      if(getIntPref("shaked", appContext) == -1) {
         // The vibration follows the same rule as the sound setting above.
         notification.defaults |= Notification.DEFAULT_VIBRATE;
      } else if(getIntPref("shaked", appContext) == 2) {
         notification.defaults |= Notification.DEFAULT_VIBRATE;
      }

   }

   /**
    * LiveService is asked to stop before the socket is touched, so the stop happens even when no
    * socket is held.
    */
   public static void disconnect(Context context) {
      Intent intent;
      try {
         intent = new Intent();
         intent.setClass(context, LiveService.class);
         context.stopService(intent);

         if(socket != null) {
            // shutdownInput and shutdownOutput throw on a socket that never connected or on a side
            // already shut down, hence both guards.
            if(socket.isConnected()) {
               if(!socket.isInputShutdown()) {
                  socket.shutdownInput();
               }

               if(!socket.isOutputShutdown()) {
                  socket.shutdownOutput();
               }
            }

            // An unconnected socket (left by a failed connect) is closed and cleared too, so
            // connect can open a fresh one.
            socket.close();
            socket = null;

            // udpSocket is handled only inside this branch and only when it was connected;
            // otherwise its reference stays as it was.
            if(udpSocket != null && udpSocket.isConnected()) {
               udpSocket.close();
               udpSocket = null;
            }

            inputStream = null;
         }
      } catch (IOException e) {
         // An IOException from any shutdown or close step clears both references, so the next
         // connect still finds socket null and opens a new one.
         socket = null;
         udpSocket = null;
         e.printStackTrace();
      }

   }

   /**
    * Each call makes a new Timer, and its task runs once after exitDelay ms (0 by default).
    * The previous timer is neither cancelled nor reused.
    */
   public static void scheduleExit(Context context, boolean notify) {
      exitTimer = new Timer();
      exitTimer.schedule(new ServiceTimerTask(context, notify), exitDelay);
   }

   public static void saveIntPref(String key, int value, Context context) {
      Editor editor = context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).edit();
      editor.putInt(key, value);
      // commit writes the value synchronously, so the caller waits until it is stored.
      editor.commit();
   }

   public static void saveLocation(String latitude, String longitude, String country, Context context) {
      // All three values are saved as strings; getSavedLatitude and getSavedLongitude fall back to
      // "0", and getSavedCountry falls back to an empty string, when nothing was saved.
      Editor editor = context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).edit();
      editor.putString("latitude", latitude);
      editor.putString("longitude", longitude);
      editor.putString("country", country);
      editor.commit();
   }

   public static void saveLoginInfo(boolean rememberPwd, Context context) {
      Editor editor = context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).edit();
      // "voicingfrist" is written once, with "frist", the first time login info is saved, and is
      // left untouched on later saves.
      if(context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).getString("voicingfrist", null) == null) {
         editor.putString("voicingfrist", "frist");
      }

      // The application object must be a MainApplication with a current user, or the cast or the
      // getUsername call throws.
      editor.putString("username", ((MainApplication)context.getApplicationContext()).getCurrentUser().getUsername());
      // The password is kept only while auto-login needs it.
      if(rememberPwd) {
         editor.putString("password", ((MainApplication)context.getApplicationContext()).getCurrentUser().getPassword());
      } else {
         editor.remove("password");
      }
      // loadLoginInfo returns this flag, so the next start knows whether the stored password may
      // be used.
      editor.putBoolean("rememberPwd", rememberPwd);
      editor.commit();
   }

   /**
    * Same search as indexOfContact but returns the matching item's userid, or null when no name
    * matches.
    */
   public static String findContactValue(String key) {
      int index = 0;

      String value;
      while(true) {
         if(index < contactList.size()) {
            if(!key.equals(((FriendItem)contactList.get(index)).getUsername())) {
               ++index;
               continue;
            }

            value = ((FriendItem)contactList.get(index)).getUserid();
            break;
         }

         // Reached when the scan passes the end; an empty list returns null without any
         // comparison.
         value = null;
         break;
      }

      return value;
   }

   public static void clearCheckedStates() {
      // Only items in the "checked" state change, and every other state is kept as it is.
      for(int index = 0; index < contactList.size(); ++index) {
         FriendItem item = (FriendItem)contactList.get(index);
         if("checked".equals(item.getCheckState())) {
            item.setCheckState("unchecked");
         }
      }

   }

   public static void showDisconnectNotification(Context context, boolean show) {
      // With show false the method does nothing.
      if(show) {
         // The ticker and the body both use the disconnect string, and the time shown is the
         // moment of posting.
         Notification notification = new Notification(R.drawable.icon, context.getString(R.string.your_network_has_disconnected), System.currentTimeMillis());
         applyNotificationDefaults(notification);
         // The notice disappears once it is tapped.
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         // The intent is built on appContext, which must already be set, while the pending intent
         // is created from the given context.
         Intent intent = new Intent(appContext, WelcomeActivity.class);
         // A new task is required because the activity may be started from a non-activity context.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // Repeated notices reuse one pending intent with updated extras.
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         String title = context.getString(R.string.app_name);
         String text = context.getString(R.string.your_network_has_disconnected);
         // The notice is then posted under a fixed id, so a repeat replaces the earlier one
         // instead of adding a second.
         notification.setLatestEventInfo(context, title, text, pendingIntent);
         ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, notification);
      }

   }

   public static boolean loadLoginInfo(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE);
      // Fills lastUsername and passWord as a side effect; each is null when never saved, and
      // passWord is also null after a save with rememberPwd off, because that save removes the
      // key.
      lastUsername = prefs.getString("username", null);
      passWord = prefs.getString("password", null);
      // False when login info was never saved.
      return prefs.getBoolean("rememberPwd", false);
   }

   public static String getSavedLatitude(Context context) {
      return context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).getString("latitude", "0");
   }

   public static boolean noneChecked() {
      // result stays false unless the scan finishes without finding a "checked" item: [unchecked,
      // checked] stops at index 1 and returns false, while an empty list returns true.
      boolean result = false;

      int index = 0;
      while(true) {
         if(index < contactList.size()) {
            if(!"checked".equals(((FriendItem)contactList.get(index)).getCheckState())) {
               ++index;
               continue;
            }
            break;
         }

         result = true;
         break;
      }

      return result;
   }

   public static String getSavedLongitude(Context context) {
      return context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).getString("longitude", "0");
   }

   /**
    * Returns true when the socket is missing or not connected, after scheduling the exit with
    * notification turned on. It needs appContext to be set.
    */
   public static boolean exitIfDisconnected() {
      boolean disconnected = true;
      if(socket != null && socket.isConnected()) {
         disconnected = false;
      } else {
         scheduleExit(appContext, true);
      }

      return disconnected;
   }

   public static String getSavedCountry(Context context) {
      return context.getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE).getString("country", "");
   }

   /**
    * Returns true only when a fresh socket connects within the timeout; every failure path shows
    * the same toast and returns false.
    */
   public static boolean connect(Context context) {
      boolean connected = true;
      // autoReconnect is turned on before the attempt, whatever its outcome.
      autoReconnect = true;
      // Tearing down first lets connect open a fresh socket; the else branch is reached only when
      // disconnect could not clear the reference.
      disconnect(context);

      try {
         if(socket == null) {
            socket = new Socket();
            // Blocks the calling thread for up to 3000 ms; a timeout raises
            // SocketTimeoutException, caught first below, while a refused connection or an unknown
            // host arrives as another IOException.
            socket.connect(new InetSocketAddress(serverHost, serverPort), 3000);
            if(socket != null) {
               Intent intent = new Intent();
               intent.setClass(context, LiveService.class);
               // LiveService is started only after the connect call has returned without an
               // exception.
               context.startService(intent);
            }
         } else {
            connected = false;
         }
      } catch (SocketTimeoutException e) {
         // After a failure the socket object stays assigned but unconnected until the next
         // disconnect closes and clears it.
         e.printStackTrace();
         Toast.makeText(context, context.getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
         connected = false;
      } catch (IOException e) {
         e.printStackTrace();
         Toast.makeText(context, context.getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
         connected = false;
      }

      return connected;
   }

   // Closes the connection, resets the session state, returns to the home screen and ends the process.
   static void exitApplication(Context context) {
      // disconnect already stops LiveService and releases the socket; the guarded block below runs
      // only if a connected socket is still referenced afterwards.
      disconnect(context);
      if(socket != null && socket.isConnected()) {
         try {
            if(socket != null && !socket.isInputShutdown()) {
               socket.shutdownInput();
            }

            if(socket != null && !socket.isOutputShutdown()) {
               socket.shutdownOutput();
            }

            if(socket != null) {
               socket.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // The fields below return to their static-block values, with fresh buffers, packet queues
      // and field arrays.
      socket = null;
      udpSocket = null;
      profileContext = null;
      activityContext = null;
      chatContext = null;
      welcomeContext = null;
      appContext = null;
      pendingPackets = new Vector();
      receivedPackets = new Vector();
      sendingFlag = false;
      packetLength = 0;
      packetBuffer = new byte['\u050f'];
      bufferPos = 0;
      bufferLen = 0;
      packetType = 0;
      packetFlags = 0;
      packetBodyLength = 0;
      offlineFlag = "false";
      userIndex = 0;
      fieldValues = new String[11];
      fieldBuffer = new String();
      isListening = true;
      isStopped = false;
      Intent serviceStop = new Intent();
      serviceStop.setClass(context, LiveService.class);
      context.stopService(serviceStop);
      Intent homeIntent = new Intent("android.intent.action.MAIN");
      homeIntent.addCategory("android.intent.category.HOME");
      // Both flags are needed because the home screen is started from the application context
      // rather than an activity.
      homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The home screen is started through the application context; finish is then called only
      // when the given context is an Activity.
      context.getApplicationContext().startActivity(homeIntent);
      if(context instanceof Activity) {
         ((Activity)context).finish();
      }

      // System.exit(0) ends the process, so nothing after this call runs in any caller and all
      // static state is lost.
      System.exit(0);
   }
}

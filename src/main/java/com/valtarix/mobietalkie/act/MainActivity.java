package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.service.WKCKService;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.ChatRecord;
import com.valtarix.mobietalkie.widget.FriendItem;

import net.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Home screen after login: the friends list (ClientSession.contactList, loaded from the local USER
 * table), the session's server reader and the dialogs of incoming requests.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Created in onCreate. Runs the posted dialog and list tasks on the UI thread.
     */
    Handler handler;
    // The user of the pending friend or chat request, set by the reader before it posts the dialog.
    String targetUserName;
    // The user whose voice invitation is pending.
    String voiceUserName;
    String statusMessage;
    String requestMessage;
    AlertDialog messageDialog;
    AlertDialog infoDialog;
    boolean returningHome;
    boolean dialogPending;
    FriendsAdapter friendsAdapter;
    /**
     * Sort order shared by list rebuilds (refreshData).
     */
    Comparator contactComparator = new ContactNameComparator(this);
    /**
     * 1 while any friend is ticked and the bottom bar shows, else 0.
     */
    int selectMode;
    int selectedPosition;
    View bottomBar;
    Animation pushUpAnim;
    Animation pushDownAnim;
    /**
     * Each task is a single instance, so the very objects that get posted can be removed in
     * onDestroy.
     */
    Runnable serverClosedRunnable = new ShowOnceDialogTask(this);
    Runnable friendRequestRunnable = new AddFriendRequestDialogTask(this);
    Runnable chatRequestRunnable = new ChatRequestDialogTask(this);
    Runnable requestResultRunnable = new ShowToastTask(this);
    Runnable chatClosedRunnable = new MessageDialogTask(this);
    Runnable afterChatClosedRunnable = new MainActivityRestarter(this);
    Runnable voiceRequestRunnable = new VoiceRequestDialogTask(this);

    // WKCKService broadcasts this when the offline messages held friend events (flags 11 to 14).
    private BroadcastReceiver friendEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // applyFriendEvents does HTTP and database work, so it runs on its own thread instead
            // of in onReceive.
            new Thread() {
                @Override
                public void run() {
                    applyFriendEvents();
                }
            }.start();
        }
    };

    // The notification posted right after carries the alert (sound and vibration by the settings).
    static void alertUser() {
    }

    // A friend or chat request was answered: its dialog is gone, so a later cancel (54) must not
    // dismiss it again.
    static void clearRequestDialogs() {
        ClientSession.friendRequestDialog = null;
        ClientSession.chatRequestDialog = null;
    }

    // A voice invitation was answered.
    static void onRequestAnswered() {
        ClientSession.voiceRequestDialog = null;
    }

    /**
     * Clears all stored request dialogs and cancels both request notifications, 1 and 6.
     */
    static void resetOnLogout() {
        clearRequestDialogs();
        onRequestAnswered();
        ClientSession.notificationManager.cancel(1);
        ClientSession.notificationManager.cancel(6);
    }

    // The user accepted a friend request.
    static void acceptFriendRequest(MainActivity activity, String username) {
        // The result is ignored: for an existing friend or a failed server call, the list simply
        // stays unchanged.
        activity.addFriend(username);
    }

    final boolean isFriend(String username) {
        BaseDatabase db = AssetDatabase.getInstance(this);
        try {
            // A database error counts as not a friend, so addFriend still asks the server.
            return db.exists("select userid from user where username = ?", new String[] { username });
        } catch (Exception e) {
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Makes username a friend on the server (addfriends.do), stores the friend in the USER table, then
     * adds it to the friends list on the UI thread, where the list is sorted and refreshed. Runs on the
     * caller's thread (the reader thread or the request dialog).
     */
    final boolean addFriend(String username) {
        // Already a friend: nothing is sent, and false tells callers not to send their accept
        // frame.
        if (isFriend(username))
            return false;
        HashMap params = new HashMap();
        params.put("address", "addfriends.do");
        params.put("username", ((MainApplication) getApplication()).getCurrentUser().getUsername());
        params.put("friendname", username);
        String result = HttpUtil.postForm(params);
        // Null means the post failed; nothing is stored.
        if (result == null)
            return false;
        XmlParser parser = new XmlParser(new InputSource(new StringReader(result)), new ReflectiveXmlHandler(User.class.getName()));
        if (!"success".equals(parser.getResult()) || parser.getNodes() == null)
            return false;
        ArrayList<FriendItem> added = new ArrayList<FriendItem>();
        BaseDatabase db = AssetDatabase.getInstance(this);
        try {
            Iterator iter = parser.getNodes().iterator();
            while (iter.hasNext()) {
                User friend = (User) iter.next();
                // The order must match ClientSession.userColumnNames, because friendItem reads
                // these values by index. The third column is always stored empty.
                String[] values = new String[] { friend.getUserid(), friend.getUsername(), "", friend.getNickname(), friend.getGender(), friend.getEmail(), friend.getBirthday(), friend.getCountryid(), friend.getCityid(), friend.getSignature(), friend.getIcon(), friend.getLongitude(), friend.getLatitude(), String.valueOf(friend.getStatus()), friend.getIntroduce(), friend.getInserttime(), friend.getLastupdatetime(), friend.getRoomname(), friend.getChecked(), friend.getLanguage(), friend.getVersion(), friend.getCountryname(), friend.getCityname() };
                db.setValues(ClientSession.userColumnNames, values);
                db.insert("USER");
                added.add(friendItem(values));
            }
        } catch (Exception e) {
            // Rows inserted before the error stay in USER, and the next refreshData lists them.
            // Nothing is posted now.
            return false;
        } finally {
            db.close();
        }
        // The list changes only on the UI thread; this thread just hands over the new items.
        handler.post(new MainSortTask(this, added));
        return true;
    }

    final String currentTime() {
        return ClientSession.formatNow();
    }

    /**
     * Rebuilds ClientSession.contactList from the local USER table (filled by addfriends.do), keeping
     * the ticks of friends already listed. Runs off the UI thread (RefreshTask); the new list replaces
     * the old one on the UI thread (MainRefreshTask), where the list is refreshed.
     */
    final void refreshData() {
        String[][] rows;
        BaseDatabase db = AssetDatabase.getInstance(this);
        try {
            rows = db.queryRows("select * from user", null);
        } catch (Exception e) {
            return;
        } finally {
            db.close();
        }
        ArrayList<FriendItem> friends = new ArrayList<FriendItem>();
        for (int i = 0; i < rows.length; i++) {
            FriendItem item = friendItem(rows[i]);
            // Ticks survive a reload by matching on username.
            int old = ClientSession.indexOfContact(item.getUsername());
            if (old != -1)
                item.setCheckState(ClientSession.contactList.get(old).getCheckState());
            friends.add(item);
        }
        // Sorted here, so the UI side only swaps in the finished list.
        Collections.sort(friends, contactComparator);
        handler.post(new MainRefreshTask(this, friends));
    }

    // values in the USER column order (ClientSession.userColumnNames).
    private FriendItem friendItem(String[] values) {
        User user = new User();
        // Only the coordinates are needed for the distance.
        user.setLongitude(values[11]);
        user.setLatitude(values[12]);
        String distance = user.getDistance(this);
        // Indexes: 0 userid, 1 username, 3 nickname, 4 gender, 5 email, 6 birthday, 9 signature,
        // 13 status, 14 introduce, 19 language, 22 cityname. The distance is cut to 5 characters
        // plus "km": "12.3456" gives "12.34km", "3.2" gives "3.2km". New items start unchecked.
        // The photo download blocks the calling thread.
        return new FriendItem(downloadPhoto(values[0]), values[0], values[1], values[3], values[4], values[6], values[22], values[5], values[9], values[14], String.valueOf(distance.length() >= 5 ? distance.substring(0, 5) : distance).concat("km"), "unchecked", values[13], values[19]);
    }

    private Bitmap downloadPhoto(String userid) {
        // Stays null on an IO error or on data that cannot be decoded; the row then shows no
        // image.
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ClientSession.serverEndpoint + "/IMWebServer/getuserphoto.do?userid=" + userid).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Friend events fetched while offline: an accepted request (12) adds the friend as the live
    // frame 65 does, a removal (14) drops the friend as frame 67 does; then the list is reloaded.
    private void applyFriendEvents() {
        // Works on a snapshot of messageList, so changes made meanwhile do not affect the loop.
        ArrayList records = new ArrayList(ClientSession.messageList);
        for (int i = 0; i < records.size(); i++) {
            ChatRecord record = (ChatRecord) records.get(i);
            if ("12".equals(record.getContent())) {
                addFriend(record.getSubtitle());
            } else if ("14".equals(record.getContent())) {
                BaseDatabase db = AssetDatabase.getInstance(this);
                try {
                    // Deletes by username, which the record holds as its subtitle.
                    db.getWritableDatabase().delete("USER", "USERNAME = ?", new String[] { record.getSubtitle() });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        }
        // Runs even when no event matched, rebuilding the list from USER.
        refreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext later moves to other screens; onResume points it back here.
        ClientSession.mainContext = this;
        ClientSession.appContext = this;
        setContentView(R.layout.main);
        handler = new Handler();
        pushUpAnim = AnimationUtils.loadAnimation(this, R.anim.push_up);
        pushDownAnim = AnimationUtils.loadAnimation(this, R.anim.push_down);
        bottomBar = findViewById(R.id.ll_main_bottom);
        ListView friendList = (ListView) findViewById(R.id.lv_main_friends);
        friendsAdapter = new FriendsAdapter(this);
        friendList.setAdapter(friendsAdapter);
        findViewById(R.id.btn_main_channel).setOnClickListener(this);
        findViewById(R.id.btn_main_find).setOnClickListener(this);
        findViewById(R.id.btn_main_profile).setOnClickListener(this);
        findViewById(R.id.btn_main_setting).setOnClickListener(this);
        findViewById(R.id.btn_main_talk).setOnClickListener(this);
        findViewById(R.id.btn_main_message).setOnClickListener(this);
        findViewById(R.id.btn_main_cancel).setOnClickListener(this);
        // Friends load in the background; the list stays empty until MainRefreshTask posts them.
        new RefreshTask(this).execute();
        // Without a connected socket, the reader never starts; ConnectErrorThread runs instead.
        if (ClientSession.socket == null || !ClientSession.socket.isConnected())
            new ConnectErrorThread(this).start();
        else
            new ServerMessageReader(this).start();
        new Thread(new PositionUpdater(this)).start();
        IntentFilter filter = new IntentFilter("com.valtarix.mobietalkie.act.ADDFRIEND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(friendEventReceiver, filter);
        startService(new Intent(this, WKCKService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientSession.appContext = this;
        // Home again: the next closed chat may bring the user back here (MainActivityRestarter).
        returningHome = false;
        // Ticks may have changed in the message window or the recipient picker.
        ClientSession.messageIndex = 0;
        // Counts the ticked friends. Any tick shows the bottom bar and sets selectMode to 1.
        for (int i = 0; i < ClientSession.contactList.size(); i++)
            if ("checked".equals(ClientSession.contactList.get(i).getCheckState()))
                ClientSession.messageIndex++;
        selectMode = ClientSession.messageIndex > 0 ? 1 : 0;
        bottomBar.setVisibility(ClientSession.messageIndex > 0 ? View.VISIBLE : View.GONE);
        friendsAdapter.notifyDataSetChanged();
    }

    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.btn_main_channel:
            intent.setClass(this, VoicingActivity.class);
            intent.putExtra("voiceType", 4);
            startActivity(intent);
            break;
        case R.id.btn_main_find:
            intent.setClass(this, LookForFriendsActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_main_profile:
            intent.setClass(this, UserProfileActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_main_setting:
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_main_talk:
            // The personal room invites every ticked friend once the server created it.
            intent.setClass(this, VoicingActivity.class);
            intent.putExtra("voiceType", 1);
            startActivity(intent);
            break;
        case R.id.btn_main_message:
            // The message window writes to every ticked friend.
            intent.setClass(this, MessageActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_main_cancel:
            // Clears every tick, then hides the bar with the push-down animation.
            ClientSession.clearCheckedStates();
            ClientSession.messageIndex = 0;
            selectMode = 0;
            bottomBar.setAnimation(pushDownAnim);
            bottomBar.setVisibility(View.GONE);
            friendsAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the exit dialog decides.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.main_exit));
        builder.setPositiveButton(getString(R.string.main_exityes), new MainExitClickListener(this));
        builder.setNegativeButton(getString(R.string.main_exitno), new MainCancelClickListener(this));
        builder.show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(friendEventReceiver);
        // Removes every task that may still be queued, so none runs on a destroyed activity.
        handler.removeCallbacks(serverClosedRunnable);
        handler.removeCallbacks(friendRequestRunnable);
        handler.removeCallbacks(chatRequestRunnable);
        handler.removeCallbacks(requestResultRunnable);
        handler.removeCallbacks(chatClosedRunnable);
        handler.removeCallbacks(afterChatClosedRunnable);
        handler.removeCallbacks(voiceRequestRunnable);
        super.onDestroy();
    }
}

/*
 * Shows one user's profile in one of three modes, chosen by the "state" intent extra. Mode 1 shows
 * an entry of ClientSession.contactList, mode 2 shows an entry of ClientSession.foundUsers, and
 * any other value shows the logged-in user; the "userindex" extra picks the list entry. Age and
 * constellation are worked out from a "yyyy-MM-dd" birthday. Friend checks and deletion are HTTP
 * form posts whose XML reply is reduced to one result string. Chat and friend commands are written
 * as fixed 35-byte frames on ClientSession.socket. State is shared through static ClientSession
 * fields (progressDialog, packetFlags, ignoreChatRefusal, appContext) and through helper listeners
 * and runnables that are given this activity.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import net.HttpUtil;

import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * The Class UserProfileActivity.
 */
public class UserProfileActivity extends Activity implements View.OnClickListener {

    /** The state. */
    private int state;

    /** The user index. */
    int userIndex;
    /**
     * Holds the avatar bitmap when one is known. onCreate first gives it a background drawable
     * chosen by the logged-in user's gender, not the shown user's.
     */
    private ImageView headImage;

    /** The profile text views. */
    private TextView nameText, signatureText, distanceText, genderText, ageText, constellationText, emailText,
            languageText, introText;

    /** The chat button. */
    private TextView chatButton;

    /** The invite button. */
    private TextView inviteButton;

    /** The edit button. */
    private TextView editButton;

    /** The save button. */
    private TextView saveButton;

    /** The cal. */
    private Calendar cal;

    /** The year. */
    private int year;

    /** The month. */
    private int month;

    /** The day. */
    private int day;

    /** The hour. */
    private int hour;

    /** The minute. */
    private int minute;

    /** The second. */
    private int second;

    /** The user profile layout. */
    private RelativeLayout lluserprofileRelativeLayout;

    /**
     * Cutoff day for each month, indexed by month minus one. A birthday that falls before its
     * month's cutoff takes the entry of the month before.
     */
    private static final int constellationEdgeDay[] = {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};

    /**
     * Static, and filled from resources in onCreate. getConstellation reads it, so it must not be
     * called before an instance has been created.
     */
    private static String constellationArr[];

    /**
     * Language names from resources. A stored language code n maps to entry n - 1.
     */
    private String languageArr[];

    /**
     * handleUserStatus reads this to choose between the digitCode53 frame (true) and the
     * digitCode52 frame plus opening the chat (false).
     */
    private boolean isFriend = false;

    /**
     * Created in onCreate on the UI thread, so the runnables posted to it run there. onDestroy
     * removes the three posted runnables and then clears the field.
     */
    Handler handler;

    /**
     * Username of the shown contact or found user. It is the name written into every socket frame
     * and the friendname sent to deletefriend.do. Only the contact and found-user fill methods set
     * it.
     */
    String friendName;

    /**
     * Written into slot 2 of the offline-message row by sendFriendRemoved.
     */
    String friendNickname;

    /**
     * The text the name view finally shows: the nickname if one exists, otherwise the username.
     */
    String displayName;

    /**
     * handleUserStatus sets this just before it posts toastRunnable.
     */
    String statusMessage;

    /**
     * Kept package-visible beside the other fields. It is hidden in own-profile mode and when the
     * found user is already a friend.
     */
    TextView deleteButton;

    /** The finish runnable. */
    Runnable finishRunnable = new UserProfileFinishTask(this);

    /** The action listener. */
    private View.OnClickListener actionListener = new UserProfileActionListener(this);

    /** The accepted runnable. */
    private Runnable acceptedRunnable = new UserProfileAcceptedTask(this);

    /** The cancel listener. */
    public DialogInterface.OnCancelListener cancelListener = new UserProfileAskCancelListener(this);

    /** The toast runnable. */
    private Runnable toastRunnable = new UserProfileToastTask(this);

    /**
     * Gets the constellation.
     *
     * @param month
     *            the month
     * @param day
     *            the day
     * @return the constellation
     */
    private static String getConstellation(int month, int day) {
        // Example: month 7, day 15. The cutoff constellationEdgeDay[6] is 23 and 15 < 23, so month
        // becomes 6 and constellationArr[5] is returned. Month must be 1 to 12, or the table
        // lookup is out of range.
        if (day < constellationEdgeDay[month - 1]) {
            month = month - 1;
        }
        // Month reaches 0 only for a January day before the cutoff, such as day 10 (cutoff 20).
        // That case wraps to the last entry, constellationArr[11].
        if (month > 0) {
            return constellationArr[month - 1];
        }
        return constellationArr[11];
    }

    /**
     * Fills the views from ClientSession.foundUsers at userIndex, so userIndex must be a valid
     * index into that list. The default of -1 would throw. It also sets friendName and displayName
     * for later server calls.
     */
    private void fillFromPendingUser() {
        // A null or empty nickname falls back to the username.
        if (ClientSession.foundUsers.get(userIndex).getNickname() != null
                && !"".equals(ClientSession.foundUsers.get(userIndex).getNickname())) {
            nameText.setText(ClientSession.foundUsers.get(userIndex).getNickname());
        } else {
            nameText.setText(ClientSession.foundUsers.get(userIndex).getUsername());
        }
        if (ClientSession.foundUsers.get(userIndex).getSignature() != null) {
            signatureText.setText(ClientSession.foundUsers.get(userIndex).getSignature());
        }
        // Gender "0" shows male, and any other value shows female. A null gender throws here.
        if (ClientSession.foundUsers.get(userIndex).getGender().equals("0")) {
            genderText.setText(getString(R.string.register_male));
        } else {
            genderText.setText(getString(R.string.register_female));
        }
        if (ClientSession.foundUsers.get(userIndex).getLanguage() != null) {
            String languageStr = ClientSession.foundUsers.get(userIndex).getLanguage();
            // The language field is a comma-separated list of 1-based codes. For example, "1,3"
            // appends entries 0 and 2 as "first, third." The text is appended, so anything the
            // view already holds stays in front.
            String[] language = languageStr.split(",");
            for (int i = 0; i < language.length; i++) {
                String str = language[i];
                int languageIndex = Integer.parseInt(str) - 1;
                // Only this fill method trims the language name before appending it.
                String language2 = languageArr[languageIndex].trim();
                if (i != language.length - 1) {
                    languageText.append(language2 + ", ");
                } else {
                    languageText.append(language2 + ".");
                }
            }
        }
        // Date.getYear() counts years from 1900, so the next statement adds 1900 to get the
        // calendar year.
        Date dt = new Date();
        if (ClientSession.foundUsers.get(userIndex).getBirthday() != null) {
            // Age is the difference of calendar years only, whether or not the birthday has passed
            // this year. A birth year of 2000 gives 24 all through 2024.
            int year = dt.getYear() + 1900
                    - Integer.valueOf(ClientSession.foundUsers.get(userIndex).getBirthday().substring(0, 4))
                            .intValue();
            ageText.setText(String.valueOf(year));
            // Inside the null check above, so a user without a birthday shows no sign; birthday
            // must be in "yyyy-MM-dd" form. For example, "....-07-15" gives month 7 and day 15.
            int month = Integer.valueOf(ClientSession.foundUsers.get(userIndex).getBirthday().substring(5, 7))
                    .intValue();
            int day = Integer.valueOf(ClientSession.foundUsers.get(userIndex).getBirthday().substring(8, 10))
                    .intValue();
            constellationText.setText(getConstellation(month, day));
        }
        // Set without a null check, unlike the signature and intro fields.
        emailText.setText(ClientSession.foundUsers.get(userIndex).getEmail());
        if (ClientSession.foundUsers.get(userIndex).getIntroduce() != null) {
            introText.setText(ClientSession.foundUsers.get(userIndex).getIntroduce());
        }
        // The avatar bitmap is looked up in foundUserPhotos under the same index as the found user.
        if (ClientSession.foundUserPhotos.get(userIndex) != null) {
            headImage.setImageBitmap(ClientSession.foundUserPhotos.get(userIndex));
        }
        // Must run so that the frames, and the delete request, carry this user's username.
        friendName = ClientSession.foundUsers.get(userIndex).getUsername();
        // Read after the name view is set, so it holds whichever of nickname or username was
        // chosen.
        displayName = nameText.getText().toString();
    }

    /**
     * Sends the friend-removed notice (msgCode67) and stores it as a flag-14 offline-message row.
     *
     * @param activity
     *            the profile activity
     */
    static void sendFriendRemoved(UserProfileActivity activity) {
        // The frame is written only when exitIfDisconnected returns false.
        if (!ClientSession.exitIfDisconnected()) {
            // Any exception in building or writing the frame is printed and schedules the app
            // exit. The database insert below still runs.
            try {
                // A new DataOutputStream wraps the shared socket stream on each call. Nothing is
                // buffered, so write() sends the frame at once.
                DataOutputStream out = new DataOutputStream(ClientSession.socket.getOutputStream());
                // Fixed 35-byte frame: byte 0 is the command, bytes 1-2 are the big-endian length
                // 30, and bytes 3-4 are zero. The UTF-8 name starts at offset 5 and is zero-padded
                // to 30 bytes. A name longer than 30 bytes throws inside the copy loop, so nothing
                // is written and the exit is scheduled instead.
                byte[] buf = new byte[30 + 5];
                // Byte 0 carries the command code. Only its low 8 bits are kept by the cast.
                buf[0] = (byte) ClientSession.msgCode67;
                buf[1] = (byte) ((30 >> 8) & 0xff);
                buf[2] = (byte) (30 & 0xff);
                buf[3] = 0;
                buf[4] = 0;
                // UTF-8 can use several bytes per character, so a name of fewer than 30 characters
                // can still pass the 30-byte limit.
                byte[] bytes = activity.friendName.getBytes("utf-8");
                for (int i = 0; i < bytes.length; i++) {
                    buf[i + 5] = bytes[i];
                }
                out.write(buf);
            } catch (Exception e) {
                e.printStackTrace();
                ClientSession.scheduleExit(activity.getApplicationContext(), true);
            }
        }
        // Runs whether or not the frame was sent, so the notice is always stored locally.
        BaseDatabase db = AssetDatabase.getInstance(activity);
        // Slot 0 is never set, so it stays null. The other slots follow the chat table's column
        // order, and 14 in slot 7 marks the row as a deleted friend.
        String[] values = new String[11];
        values[1] = "0";
        values[2] = activity.friendNickname;
        values[3] = activity.friendName;
        // Slots 4 to 6 identify the logged-in user as the owner of the row. getCurrentUser() must
        // be non-null here.
        values[4] = ((MainApplication) activity.getApplication()).getCurrentUser().getUserid();
        values[5] = ((MainApplication) activity.getApplication()).getCurrentUser().getUsername();
        values[6] = ((MainApplication) activity.getApplication()).getCurrentUser().getNickname();
        values[7] = String.valueOf(14);
        values[8] = "";
        // The time is kept as text in the format built by currentTimestamp.
        values[9] = activity.currentTimestamp();
        values[10] = "1";
        // An insert failure is printed and the method returns early. The finally block still
        // closes the database on both paths.
        try {
            // Column names and values are matched by position, so the values array must stay in
            // step with ClientSession.messageColumnNames.
            db.setValues(ClientSession.messageColumnNames, values);
            db.insert("MESSAGEOFFLINE");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            db.close();
        }
    }

    /**
     * Does the same as fillFromPendingUser, but reads ClientSession.contactList at userIndex. The
     * avatar comes from the contact entry itself, and language names are not trimmed.
     */
    private void fillFromContact() {
        if (ClientSession.contactList.get(userIndex).getNickname() != null
                && !"".equals(ClientSession.contactList.get(userIndex).getNickname())) {
            nameText.setText(ClientSession.contactList.get(userIndex).getNickname());
        } else {
            nameText.setText(ClientSession.contactList.get(userIndex).getUsername());
        }
        if (ClientSession.contactList.get(userIndex).getSignature() != null) {
            signatureText.setText(ClientSession.contactList.get(userIndex).getSignature());
        }
        if (ClientSession.contactList.get(userIndex).getGender().equals("0")) {
            genderText.setText(getString(R.string.register_male));
        } else {
            genderText.setText(getString(R.string.register_female));
        }
        if (ClientSession.contactList.get(userIndex).getLanguage() != null) {
            String languageStr = ClientSession.contactList.get(userIndex).getLanguage();
            String[] language = languageStr.split(",");
            for (int i = 0; i < language.length; i++) {
                String str = language[i];
                int languageIndex = Integer.parseInt(str) - 1;
                String language2 = languageArr[languageIndex];
                if (i != language.length - 1) {
                    languageText.append(language2 + ", ");
                } else {
                    languageText.append(language2 + ".");
                }
            }
        }
        Date dt = new Date();
        if (ClientSession.contactList.get(userIndex).getBirthday() != null) {
            int year = dt.getYear() + 1900
                    - Integer.valueOf(ClientSession.contactList.get(userIndex).getBirthday().substring(0, 4)).intValue();
            ageText.setText(String.valueOf(year));

            int month = Integer.valueOf(ClientSession.contactList.get(userIndex).getBirthday().substring(5, 7)).intValue();
            int day = Integer.valueOf(ClientSession.contactList.get(userIndex).getBirthday().substring(8, 10)).intValue();
            constellationText.setText(getConstellation(month, day));
        }
        emailText.setText(ClientSession.contactList.get(userIndex).getEmail());
        if (ClientSession.contactList.get(userIndex).getIntroduce() != null) {
            introText.setText(ClientSession.contactList.get(userIndex).getIntroduce());
        }
        // This mode has no separate photo list; the bitmap is stored on the contact object.
        if (ClientSession.contactList.get(userIndex).getAvatar() != null) {
            headImage.setImageBitmap(ClientSession.contactList.get(userIndex).getAvatar());
        }
        friendName = ClientSession.contactList.get(userIndex).getUsername();
        displayName = nameText.getText().toString();
    }

    /**
     * Shows the logged-in user. If getCurrentUser() is null, only a connection-error toast is shown.
     */
    private void fillFromSelf() {
        // The logged-in user is read again from the application on every access. All fields are
        // skipped when it is null.
        if (((MainApplication) getApplication()).getCurrentUser() != null) {
            if (((MainApplication) getApplication()).getCurrentUser().getNickname() != null
                    && !"".equals(((MainApplication) getApplication()).getCurrentUser().getNickname())) {
                nameText.setText(((MainApplication) getApplication()).getCurrentUser().getNickname());
            } else {
                nameText.setText(((MainApplication) getApplication()).getCurrentUser().getUsername());
            }
            if (((MainApplication) getApplication()).getCurrentUser().getSignature() != null) {
                signatureText.setText(((MainApplication) getApplication()).getCurrentUser().getSignature());
            }
            if (((MainApplication) getApplication()).getCurrentUser().getGender().equals("0")) {
                genderText.setText(getString(R.string.register_male));
            } else {
                genderText.setText(getString(R.string.register_female));
            }
            // Here an empty language string skips the list, while the other two fill methods test
            // for null instead. A null language throws at this point.
            if (!((MainApplication) getApplication()).getCurrentUser().getLanguage().equals("")) {
                String languageStr = ((MainApplication) getApplication()).getCurrentUser().getLanguage();
                String[] language = languageStr.split(",");
                for (int i = 0; i < language.length; i++) {
                    String str = language[i];
                    int languageIndex = Integer.parseInt(str) - 1;
                    String language2 = languageArr[languageIndex];
                    if (i != language.length - 1) {
                        languageText.append(language2 + ", ");
                    } else {
                        languageText.append(language2 + ".");
                    }
                }
            }
            Date dt = new Date();
            if (((MainApplication) getApplication()).getCurrentUser().getBirthday() != null) {
                int year = dt.getYear() + 1900
                        - Integer.valueOf(((MainApplication) getApplication()).getCurrentUser().getBirthday().substring(0, 4))
                                .intValue();
                ageText.setText(String.valueOf(year));

                int month = Integer
                        .valueOf(((MainApplication) getApplication()).getCurrentUser().getBirthday().substring(5, 7)).intValue();
                int day = Integer.valueOf(((MainApplication) getApplication()).getCurrentUser().getBirthday().substring(8, 10))
                        .intValue();
                constellationText.setText(getConstellation(month, day));
            }
            emailText.setText(((MainApplication) getApplication()).getCurrentUser().getEmail());
            if (((MainApplication) getApplication()).getCurrentUser().getIntroduce() != null) {
                introText.setText(((MainApplication) getApplication()).getCurrentUser().getIntroduce());
            }
            // The own avatar comes from ClientSession.avatarBitmap rather than from the user
            // object.
            if (ClientSession.avatarBitmap != null) {
                headImage.setImageBitmap(ClientSession.avatarBitmap);
            }
        } else {
            // The distance view is still hidden after this toast, because that step sits outside
            // the null check.
            Toast.makeText(this, getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
        }
        // View.INVISIBLE keeps the view's space in the layout.
        distanceText.setVisibility(View.INVISIBLE);
    }

    // Shows a toast from a worker thread's server call.
    private void showToast(final int resId, final int duration) {
        // runOnUiThread lets the server-call methods, which run off the UI thread, show a toast.
        // When called on the UI thread, it runs the toast at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resId is turned into text only inside the posted runnable, on the UI thread.
                Toast.makeText(UserProfileActivity.this, getString(resId), duration).show();
            }
        });
    }

    /**
     * Checks if is already friend.
     *
     * @return true, if is already friend
     */
    final boolean isAlreadyFriend() {
        // Runs on the worker thread started by onCreate in mode 2, because HttpUtil.postForm is a
        // blocking network call. A true result hides every action button.
        boolean result = false;
        String address = "checkisfriend.do";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("address", address);
        map.put("myid", ((MainApplication) getApplication()).getCurrentUser().getUserid());
        map.put("friendid", ClientSession.foundUsers.get(userIndex).getUserid());
        String resultXml = HttpUtil.postForm(map);
        if (resultXml == null) {
            showToast(R.string.register_connecterror, Toast.LENGTH_SHORT);
            // No reply counts as true, so the action buttons are hidden when the server cannot be
            // reached.
            result = true;
        } else {
            StringReader sr = new StringReader(resultXml);
            InputSource is = new InputSource(sr);
            XmlParser xmlParser = new XmlParser(is, new XmlDataHandler());
            String result1 = xmlParser.getResult();
            // The server answers "success" when the two users are already friends. Any other
            // result string leaves the result false and shows no toast.
            if (result1.compareTo("success") == 0) {
                showToast(R.string.userprofile_areadyfriends, Toast.LENGTH_SHORT);
                result = true;
            }
        }
        return result;
    }

    /**
     * Closes the progress dialog and answers the pending friend request.
     *
     * @param accepted
     *            selects which toast is shown
     */
    public final void onFriendRequestResult(boolean accepted) {
        // ClientSession.progressDialog must be non-null when this is called. It is dismissed and
        // then cleared so that later code sees that no dialog is open.
        ClientSession.progressDialog.dismiss();
        ClientSession.progressDialog = null;
        if (!accepted) {
            Toast.makeText(ClientSession.appContext, getString(R.string.userprofile_cancel), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ClientSession.appContext, getString(R.string.userprofile_noask), Toast.LENGTH_LONG).show();
        }
        // With this flag set, a later digitCode56 refusal in handleUserStatus shows no toast and
        // leaves any dialog alone.
        ClientSession.ignoreChatRefusal = true;
        if (!ClientSession.exitIfDisconnected()) {
            try {
                DataOutputStream out = new DataOutputStream(ClientSession.socket.getOutputStream());
                // Same 35-byte frame as sendFriendRemoved. Bytes 3-4 are not assigned but are zero
                // from array creation.
                byte[] buf = new byte[30 + 5];
                // The frame layout is the same as the other frames; only the command byte,
                // digitCode54, differs.
                buf[0] = (byte) ClientSession.digitCode54;
                buf[1] = (byte) ((30 >> 8) & 0xff);
                buf[2] = (byte) (30 & 0xff);
                byte[] bytes = friendName.getBytes("utf-8");
                for (int i = 0; i < bytes.length; i++) {
                    buf[i + 5] = bytes[i];
                }
                out.write(buf);
            } catch (Exception e) {
                e.printStackTrace();
                ClientSession.scheduleExit(getApplicationContext(), true);
            }
        }
    }

    /**
     * Delete friend.
     *
     * @return true, if successful
     */
    public final boolean deleteFriend() {
        // Returns true only when the server answers "success". No reply gives a server-error toast
        // and false. Any other answer returns false without a toast.
        boolean result = false;
        String address = "deletefriend.do";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("address", address);
        map.put("username", ((MainApplication) getApplication()).getCurrentUser().getUsername());
        map.put("friendname", friendName);
        String resultXml = HttpUtil.postForm(map);
        if (resultXml == null) {
            showToast(R.string.login_servererror, Toast.LENGTH_SHORT);
        } else {
            StringReader sr = new StringReader(resultXml);
            InputSource is = new InputSource(sr);
            XmlParser xmlParser = new XmlParser(is, new XmlDataHandler());
            String result1 = xmlParser.getResult();
            if (result1.compareTo("success") == 0) {
                showToast(R.string.userprofile_done, Toast.LENGTH_SHORT);
                result = true;
            }
        }
        return result;
    }

    /**
     * This method is used to get current timestamp.
     *
     * @return string
     */
    public final String currentTimestamp() {
        // Every call overwrites the calendar and the six date fields, so they always hold the time
        // of the most recent call.
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DATE);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        // Fields are not zero-padded: a time of 9:05:03 is written as "9:5:3".
        return String.valueOf(year) + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;
    }

    /**
     * Check is friend.
     *
     * @return true, if successful
     */
    public final boolean checkIsFriend() {
        // Sends the same request as isAlreadyFriend but shows no toast on success. No reply
        // returns false here, where isAlreadyFriend returns true.
        boolean result = false;
        String address = "checkisfriend.do";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("address", address);
        map.put("myid", ((MainApplication) getApplication()).getCurrentUser().getUserid());
        map.put("friendid", ClientSession.foundUsers.get(userIndex).getUserid());
        String resultXml = HttpUtil.postForm(map);
        if (resultXml == null) {
            showToast(R.string.login_servererror, Toast.LENGTH_SHORT);
        } else {
            StringReader sr = new StringReader(resultXml);
            InputSource is = new InputSource(sr);
            XmlParser xmlParser = new XmlParser(is, new XmlDataHandler());
            String result1 = xmlParser.getResult();
            if (result1.compareTo("success") == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handle user status.
     */
    public final void handleUserStatus() {
        // Dispatches on the last packet flag in ClientSession. Any exception, including a frame
        // overflow, schedules the exit.
        try {
            // Only one branch runs, chosen by the flag of the last received packet. A flag that
            // matches no branch does nothing.
            if (ClientSession.packetFlags == ClientSession.digitCode55) { // the user is busy
                statusMessage = getString(R.string.userprofile_isbussiness);
                // The toast is posted through the handler so that it appears on the UI thread.
                handler.post(toastRunnable);
                if (ClientSession.progressDialog != null) {
                    ClientSession.progressDialog.dismiss();
                    ClientSession.progressDialog = null;
                }
            } else if (ClientSession.packetFlags == ClientSession.digitCode57) { // the user is not online
                statusMessage = getString(R.string.userprofile_unonline);
                handler.post(toastRunnable);
                if (ClientSession.progressDialog != null) {
                    ClientSession.progressDialog.dismiss();
                    ClientSession.progressDialog = null;
                }
            } else if (ClientSession.packetFlags == ClientSession.digitCode56) { // the user refused the chat request
                // onFriendRequestResult sets this flag, and when it is set a refusal is ignored.
                if (!ClientSession.ignoreChatRefusal) {
                    statusMessage = getString(R.string.userprofile_refuserequest);
                    handler.post(toastRunnable);
                    if (ClientSession.progressDialog != null) {
                        ClientSession.progressDialog.dismiss();
                        ClientSession.progressDialog = null;
                    }
                }
            } else if (ClientSession.packetFlags == ClientSession.digitCode51) {
                // The friend's name is sent back with digitCode53 when isFriend is true, and with
                // digitCode52 otherwise.
                if (isFriend) { // check user is in his own friendlist.
                    if (!ClientSession.exitIfDisconnected()) {
                        try {
                            DataOutputStream out = new DataOutputStream(ClientSession.socket.getOutputStream());
                            byte[] buf = new byte[30 + 5];
                            buf[0] = (byte) ClientSession.digitCode53;
                            buf[1] = (byte) ((30 >> 8) & 0xff);
                            buf[2] = (byte) (30 & 0xff);
                            byte[] bytes = friendName.getBytes("utf-8");
                            for (int i = 0; i < bytes.length; i++) {
                                buf[i + 5] = bytes[i];
                            }
                            out.write(buf);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ClientSession.scheduleExit(getApplicationContext(), true);
                        }
                    }
                } else {
                    if (!ClientSession.exitIfDisconnected()) {
                        try {
                            DataOutputStream out = new DataOutputStream(ClientSession.socket.getOutputStream());
                            byte[] buf = new byte[30 + 5];
                            buf[0] = (byte) ClientSession.digitCode52;
                            buf[1] = (byte) ((30 >> 8) & 0xff);
                            buf[2] = (byte) (30 & 0xff);

                            byte[] bytes = friendName.getBytes("utf-8");
                            for (int i = 0; i < bytes.length; i++) {
                                buf[i + 5] = bytes[i];
                            }
                            out.write(buf);

                        } catch (Exception e) {
                            e.printStackTrace();
                            ClientSession.scheduleExit(getApplicationContext(), true);
                        }
                    }
                    // The chat screen opens only if a progress dialog is still showing. The dialog
                    // is dismissed here but the static reference is not cleared.
                    if (ClientSession.progressDialog != null) {
                        ClientSession.progressDialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("chatUserName", friendName);
                        // ClientSession.appContext is the context set in onCreate, normally this
                        // activity.
                        intent.setClass(ClientSession.appContext, ChatActivity.class);
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ClientSession.scheduleExit(getApplicationContext(), true);
        }
    }

    /**
     * Handles taps on the delete, edit and invite buttons.
     *
     * @param v
     *            is the view object which is connected with user click.
     */
    @Override
    public void onClick(View v) {
        // The chat button uses actionListener instead. The layout, head image and save button also
        // send taps here, but no case matches their ids, so those taps do nothing.
        switch (v.getId()) {
            case R.id.btnDelete: {
                AlertDialog.Builder delAlertDialogBuilder = new AlertDialog.Builder(this);
                delAlertDialogBuilder.setMessage(getString(R.string.userprofile_deletefriend));
                delAlertDialogBuilder.setPositiveButton(getString(R.string.mes_deleteok),
                        new UserDeleteClickListener(this));
                delAlertDialogBuilder.setNegativeButton(getString(R.string.mes_deleteno),
                        new UserProfileDismissListener(this));
                delAlertDialogBuilder.show();
                break;
            }
            case R.id.btnEdit: {
                Intent intent = new Intent();
                intent.setClass(UserProfileActivity.this, UserEditProfileActivity.class);
                startActivity(intent);
                // Closes this screen so it is not left under the edit screen.
                finish();
                break;
            }
            case R.id.btnInvite: {
                AlertDialog.Builder alertDialogBuilderInvite = new AlertDialog.Builder(this);
                alertDialogBuilderInvite.setMessage(getString(R.string.userprofile_dialoginvite));
                // Confirming the invite is handled by InviteDialogClickListener, which receives
                // this activity.
                alertDialogBuilderInvite.setPositiveButton(getString(R.string.ok), new InviteDialogClickListener(this));
                alertDialogBuilderInvite.setNegativeButton(getString(R.string.cancel),
                        new UserProfileCancelListener(this));
                alertDialogBuilderInvite.show();
                break;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both static contexts point to this activity, so toasts and intents built elsewhere from
        // them use this screen.
        ClientSession.appContext = this;
        ClientSession.profileContext = this;
        setContentView(R.layout.userprofile);
        Intent intent = getIntent();
        // A missing extra gives -1, which falls to the own-profile default case.
        state = intent.getIntExtra("state", -1);
        userIndex = intent.getIntExtra("userindex", -1);
        languageArr = getResources().getStringArray(R.array.language);
        handler = new Handler();
        // Must be loaded before any fill method, because getConstellation reads it.
        constellationArr = getResources().getStringArray(R.array.constellation);
        // init the controls.
        lluserprofileRelativeLayout = (RelativeLayout) findViewById(R.id.lluserprofile);
        headImage = (ImageView) findViewById(R.id.iv_headImgItem);
        nameText = (TextView) findViewById(R.id.et_nickName);
        signatureText = (TextView) findViewById(R.id.et_signature);
        distanceText = (TextView) findViewById(R.id.tv_distance);
        chatButton = (TextView) findViewById(R.id.btnChat2);
        inviteButton = (TextView) findViewById(R.id.btnInvite);
        editButton = (TextView) findViewById(R.id.btnEdit);
        saveButton = (TextView) findViewById(R.id.btnSave);
        genderText = (TextView) findViewById(R.id.et_userdetail_sex_r);
        ageText = (TextView) findViewById(R.id.et_userdetail_age_r);
        constellationText = (TextView) findViewById(R.id.et_userdetail_constellation_r);
        emailText = (TextView) findViewById(R.id.et_userdetail_email_r);
        languageText = (TextView) findViewById(R.id.et_userdetail_language_r);
        languageText.setHorizontallyScrolling(true);
        languageText.setFocusable(true);
        introText = (TextView) findViewById(R.id.et_userdetail_intro_r);
        deleteButton = (TextView) findViewById(R.id.btnDelete);
        // Uses "0".equals so that a null gender counts as female here instead of throwing.
        // getCurrentUser() must be non-null.
        if ("0".equals(((MainApplication) getApplication()).getCurrentUser().getGender())) {
            headImage.setBackgroundResource(R.drawable.man);
        } else {
            headImage.setBackgroundResource(R.drawable.woman);
        }
        lluserprofileRelativeLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);
        chatButton.setOnClickListener(actionListener);
        saveButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        // Each case sets which buttons are visible and then fills the views from its data source.
        switch (state) {
            case 1: { // click on the contact list.
                // In contact mode the delete button stays visible and the others are hidden.
                saveButton.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                fillFromContact();
                break;
            }
            case 2: { // click on the pending user list.
                // Asks the server on a worker thread; the buttons are set on the UI thread once it
                // answers.
                new Thread() {
                    @Override
                    public void run() {
                        // This blocks only the worker thread. The button changes must go back to
                        // the UI thread.
                        final boolean alreadyFriend = isAlreadyFriend();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (alreadyFriend == true) {
                                    chatButton.setVisibility(View.GONE);
                                    inviteButton.setVisibility(View.GONE);
                                    deleteButton.setVisibility(View.GONE);
                                    saveButton.setVisibility(View.GONE);
                                    editButton.setVisibility(View.GONE);
                                } else {
                                    // INVISIBLE keeps space in the layout for the save and edit
                                    // buttons; GONE removes the delete button's space.
                                    saveButton.setVisibility(View.INVISIBLE);
                                    editButton.setVisibility(View.INVISIBLE);
                                    deleteButton.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }.start();
                // Runs on the UI thread while the friend check is still running, so the views fill
                // before the buttons are settled.
                fillFromPendingUser();
                break;
            }
            default: { // default shows the current user's own profile.
                // In own-profile mode only the edit button stays visible.
                deleteButton.setVisibility(View.GONE);
                chatButton.setVisibility(View.INVISIBLE);
                inviteButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);
                fillFromSelf();
                break;
            }
        }
        // The tracker is set up and started after the views are filled; onPause and onResume then
        // report to it.
        LifecycleTracker.init(this);
        LifecycleTracker.start(this);
    }

    @Override
    protected void onDestroy() {
        // Removes any runnables that are still waiting, so none of them runs against this activity
        // after it is destroyed.
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacks(acceptedRunnable);
        handler.removeCallbacks(toastRunnable);
        handler = null;
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        // Reports the pause to the tracker after the framework call.
        LifecycleTracker.onPause(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Reports the resume to the tracker after the framework call.
        LifecycleTracker.onResume(this);
    }
}

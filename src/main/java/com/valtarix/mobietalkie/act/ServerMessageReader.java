/*
 * Background thread that reads framed packets from the session socket and acts on each one on
 * behalf of MainActivity. Every packet starts with a 5-byte header, and bytes of an unfinished
 * packet are kept at the front of a 4096-byte buffer between reads. Each packet is dispatched by
 * its type byte to friend-request, chat, message, voice-invite and friend-removal handling, which
 * sets activity fields, posts runnables to activity.handler, raises notifications and writes rows
 * to the MESSAGEOFFLINE table; it is then passed to any open voicing and profile screens. Parsing
 * state lives in static ClientSession fields, and the thread ends when the stream closes or a read
 * fails.
 */
package com.valtarix.mobietalkie.act;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Runs as its own thread; most UI work is posted to activity.handler as runnables instead of being
 * done here.
 */
final class ServerMessageReader extends Thread {
    final MainActivity activity;

    ServerMessageReader(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public final void run() {
        DataInputStream input = null;
        boolean flag = false;
        try {
            // When exitIfDisconnected returns true, input stays null and the thread ends at once
            // without reading.
            if (!ClientSession.exitIfDisconnected())
                input = new DataInputStream(ClientSession.socket.getInputStream());
        } catch (IOException e) {
            flag = true;
            e.printStackTrace();
        }
        if (flag || input == null) {
            return;
        }
        // Leftover bytes are always moved to index 0, so each new read appends right after them
        // and one read plus leftovers never exceeds 4096 bytes.
        byte buffer[] = new byte[4096];
        int kept = 0; // bytes of an unfinished packet left at the front of buffer
        do {
            try {
                // packetLength briefly holds only the count just read; it becomes the total held
                // once kept is added below.
                ClientSession.packetLength = input.read(buffer, kept, buffer.length - kept);
                // -1 means the server closed the stream.
                if (ClientSession.packetLength == -1) {
                    // a logout closes the socket on purpose and clears autoReconnect first
                    if (ClientSession.autoReconnect) {
                        activity.statusMessage = activity.getString(R.string.main_serverclose);
                        activity.handler.post(activity.serverClosedRunnable);
                    }
                    return;
                }
            } catch (IOException e) {
                // A read error schedules the exit only when reconnecting is wanted; either way the
                // thread stops.
                e.printStackTrace();
                if (ClientSession.autoReconnect)
                    ClientSession.scheduleExit(activity, true);
                return;
            }
            // From here packetLength counts the unhandled bytes starting at buffer[0]; e.g. 3 kept
            // bytes plus 97 read gives 100.
            ClientSession.packetLength += kept;
            // Handles as many packets as the buffer holds, one per pass; each pass ends by
            // removing the handled packet from the front.
            do {
                // Fewer than 5 bytes cannot hold a header, so they wait for the next read.
                if (ClientSession.packetLength < 5)
                    break;
                // A non-zero bufferLen means a packet is being assembled in packetBuffer, with
                // bufferLen bytes still owed at offset bufferPos; here the held bytes fall short,
                // e.g. bufferPos 100, bufferLen 500 and packetLength 300 copy buffer[0..299] to
                // packetBuffer[100..399] and leave bufferPos 400, bufferLen 200.
                if (ClientSession.bufferLen != 0 && ClientSession.packetLength < ClientSession.bufferLen) {
                    int i = ClientSession.bufferPos;
                    do {
                        if (i >= ClientSession.bufferPos + ClientSession.packetLength) {
                            ClientSession.bufferLen -= ClientSession.packetLength;
                            ClientSession.bufferPos += ClientSession.packetLength;
                            break;
                        }
                        ClientSession.packetBuffer[i] = buffer[i - ClientSession.bufferPos];
                        i++;
                    } while (true);
                    break;
                }
                // All owed bytes have arrived: exactly bufferLen of them are copied, e.g. 200 of
                // 350 held, and the rest stay in buffer.
                if (ClientSession.bufferLen != 0 && ClientSession.packetLength >= ClientSession.bufferLen) {
                    int i = ClientSession.bufferPos;
                    do {
                        if (i >= ClientSession.bufferPos + ClientSession.bufferLen)
                            break;
                        ClientSession.packetBuffer[i] = buffer[i - ClientSession.bufferPos];
                        i++;
                    } while (true);
                    // A body length of bufferLen - 5 makes the drop step below remove exactly the
                    // bufferLen copied bytes, and the packet is dispatched under the saved
                    // packetType instead of buffer[0].
                    ClientSession.packetBodyLength = ClientSession.bufferLen - 5;
                    ClientSession.packetFlags = ClientSession.packetType;
                } else {
                    // header: type byte, then a big-endian body length in bytes 1 and 2
                    ClientSession.packetFlags = buffer[0];
                    // Java bytes are signed, so each is brought into 0..255 by adding 256 when
                    // negative; e.g. bytes 0x01 and 0x2C give 256 + 44 = 300, and 0xFF 0xFF gives
                    // 65535.
                    int high = buffer[1];
                    int highPart = high < 0 ? (high + 256) * 256 : high * 256;
                    int low = buffer[2];
                    ClientSession.packetBodyLength = highPart + (low >= 0 ? low : low + 256);
                }
                // the rest of the packet comes with the next read, when the buffer can hold it all
                if (ClientSession.bufferLen == 0 && ClientSession.packetBodyLength + 5 > ClientSession.packetLength && ClientSession.packetBodyLength + 5 <= buffer.length)
                    break;
                // Name-carrying packets hold a zero-terminated UTF-8 user name of at most 30 bytes
                // from offset 5; a name filling all 30 bytes has no terminator and is cut there.
                // Later branches repeat this extraction.
                if (ClientSession.packetFlags == ClientSession.msgCode64) {
                    byte nameBytes[] = new byte[30];
                    int length = 0;
                    for (; length < 30 && buffer[length + 5] != 0; length++)
                        nameBytes[length] = buffer[length + 5];

                    byte trimmed[] = new byte[length];
                    for (int k = 0; k < length; k++)
                        trimmed[k] = nameBytes[k];

                    String userName = "";
                    try {
                        // UTF-8 is a charset every Java platform must support, so the catch is not
                        // expected to run and the name would then stay empty.
                        userName = new String(trimmed, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // targetUserName is read later by the runnables posted to activity.handler and
                    // by the packet type that opens a chat screen.
                    activity.targetUserName = userName;

                    // A request from a name already in the friend list gets no dialog and no
                    // notification.
                    if (!activity.isFriend(activity.targetUserName)) {
                        activity.handler.post(activity.friendRequestRunnable);
                        // The friend-related branches all notify under id 6, so a newer
                        // notification replaces the older one in the status bar.
                        Notification notification = new Notification(
                                R.drawable.icon, activity.getString(R.string.main_addfriendrequest),
                                System.currentTimeMillis());
                        ClientSession.applyNotificationDefaults(notification);
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                        // Started from a notification rather than from an activity, so
                        // FLAG_ACTIVITY_NEW_TASK is added.
                        Intent intent = new Intent(
                                ClientSession.appContext,
                                ClientSession.appContext.getClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                ClientSession.appContext, 0, intent, 0);
                        notification.setLatestEventInfo(
                                ClientSession.appContext,
                                activity.getString(R.string.app_name),
                                (new StringBuilder(String.valueOf(activity.targetUserName))).append(" ").append(activity.getString(R.string.main_requestaddfriend)).toString(),
                                pendingIntent);
                        MainActivity.alertUser();
                        ClientSession.notificationManager.notify(6, notification);
                    }
                } else if (ClientSession.packetFlags == ClientSession.msgCode65) {
                    byte nameBytes[] = new byte[30];
                    int length = 0;
                    for (; length < 30 && buffer[length + 5] != 0; length++)
                        nameBytes[length] = buffer[length + 5];

                    byte trimmed[] = new byte[length];
                    for (int k = 0; k < length; k++)
                        trimmed[k] = nameBytes[k];

                    String userName = "";
                    try {
                        userName = new String(trimmed, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    activity.targetUserName = userName;
                    if (!activity.isFriend(activity.targetUserName)) {
                        Notification notification = new Notification(R.drawable.icon, activity.getString(R.string.main_addfriendsuccess1), System.currentTimeMillis());
                        ClientSession.applyNotificationDefaults(notification);
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                        // This intent names no target class, unlike the other notification intents
                        // in this reader.
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(ClientSession.appContext, 0, intent, 0);
                        notification.setLatestEventInfo(ClientSession.appContext, activity.getString(R.string.app_name), (new StringBuilder(String.valueOf(activity.targetUserName))).append(" ").append(activity.getString(R.string.main_addfriendsuccess1)).toString(), pendingIntent);
                        MainActivity.alertUser();
                        ClientSession.notificationManager.notify(6, notification);
                        // The friend is added before the database write, so a failed insert still
                        // leaves the friend in place.
                        activity.addFriend(activity.targetUserName);
                        BaseDatabase database = AssetDatabase.getInstance(activity);
                        // Values line up by position with ClientSession.messageColumnNames: index
                        // 0 is not set, 2 and 3 are the current user, 5 and 6 the other user, 7
                        // holds 12 in this branch, 9 the current time and 10 is "1".
                        String values[] = new String[11];
                        values[1] = "0";
                        values[2] = ((MainApplication) activity.getApplication()).getCurrentUser().getUserid();
                        values[3] = ((MainApplication) activity.getApplication()).getCurrentUser().getUsername();
                        values[4] = "";
                        values[5] = activity.targetUserName;
                        values[6] = activity.targetUserName;
                        values[7] = String.valueOf(12);
                        values[8] = "";
                        values[9] = activity.currentTime();
                        values[10] = "1";
                        try {
                            database.setValues(ClientSession.messageColumnNames, values);
                            database.insert("MESSAGEOFFLINE");
                        } catch (Exception e) {
                            // a failed database write drops this row only; the reader goes on
                            e.printStackTrace();
                        } finally {
                            // close runs whether or not the insert failed.
                            database.close();
                        }
                    }
                } else if (ClientSession.packetFlags == ClientSession.msgCode66) {
                    // A rejection is notified and logged whether or not the name is already a
                    // friend; the ticker text is main_addfriendfail while the body uses
                    // main_addfriendreject.
                    byte nameBytes[] = new byte[30];
                    int length = 0;
                    for (; length < 30 && buffer[length + 5] != 0; length++)
                        nameBytes[length] = buffer[length + 5];

                    byte trimmed[] = new byte[length];
                    for (int k = 0; k < length; k++)
                        trimmed[k] = nameBytes[k];

                    String userName = "";
                    try {
                        userName = new String(trimmed, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    activity.targetUserName = userName;
                    Notification notification = new Notification(R.drawable.icon, activity.getString(R.string.main_addfriendfail), System.currentTimeMillis());
                    ClientSession.applyNotificationDefaults(notification);
                    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                    Intent intent = new Intent(ClientSession.appContext, ClientSession.appContext.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ClientSession.appContext, 0, intent, 0);
                    notification.setLatestEventInfo(ClientSession.appContext, activity.getString(R.string.app_name), (new StringBuilder(String.valueOf(activity.targetUserName))).append(" ").append(activity.getString(R.string.main_addfriendreject)).toString(), pendingIntent);
                    MainActivity.alertUser();
                    ClientSession.notificationManager.notify(6, notification);
                    BaseDatabase database = AssetDatabase.getInstance(activity);
                    String values[] = new String[11];
                    values[1] = "0";
                    values[2] = ((MainApplication) activity.getApplication()).getCurrentUser().getUserid();
                    values[3] = ((MainApplication) activity.getApplication()).getCurrentUser().getUsername();
                    values[4] = "";
                    values[5] = activity.targetUserName;
                    values[6] = activity.targetUserName;
                    // Index 7 holds 13 here; the rest of the row follows the msgCode65 layout.
                    values[7] = String.valueOf(13);
                    values[8] = "";
                    values[9] = activity.currentTime();
                    values[10] = "1";
                    try {
                        database.setValues(ClientSession.messageColumnNames, values);
                        database.insert("MESSAGEOFFLINE");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.close();
                    }
                }
                // A second, separate chain of checks: the packet type is tested here even when a
                // branch above already matched.
                if (ClientSession.packetFlags == ClientSession.digitCode49) {
                    // little-endian 32-bit value in bytes 5..8
                    int byte6 = buffer[6];
                    // E.g. bytes 5..8 of 0x10 0x27 0x00 0x00 give 16 + 39*256 = 10000; with byte 8
                    // at 0x80 or above the int product wraps, giving the same signed value as a
                    // two's-complement read.
                    int part1 = byte6 < 0 ? (byte6 + 256) * 256 : byte6 * 256;
                    int byte5 = buffer[5];
                    int part0 = byte5 >= 0 ? byte5 : byte5 + 256;
                    int byte7 = buffer[7];
                    int part2 = byte7 >= 0 ? byte7 * 0x10000 : (byte7 + 256) * 0x10000;
                    int byte8 = buffer[8];
                    int part3 = byte8 >= 0 ? byte8 * 0x1000000 : (byte8 + 256) * 0x1000000;
                    ClientSession.selectedIndex = part3 + (part0 + part1 + part2);
                } else if (ClientSession.packetFlags == ClientSession.digitCode50) {
                    // An incoming one-to-one chat request: the name is kept for
                    // chatRequestRunnable and notified under id 1, the id the failure and cancel
                    // branches clear.
                    byte nameBytes[] = new byte[30];
                    int length = 0;
                    for (; length < 30 && buffer[length + 5] != 0; length++)
                        nameBytes[length] = buffer[length + 5];

                    byte trimmed[] = new byte[length];
                    for (int k = 0; k < length; k++)
                        trimmed[k] = nameBytes[k];

                    String userName = "";
                    try {
                        userName = new String(trimmed, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    activity.targetUserName = userName;
                    activity.handler.post(activity.chatRequestRunnable);
                    Notification notification = new Notification(R.drawable.icon, activity.getString(R.string.main_11chat), System.currentTimeMillis());
                    ClientSession.applyNotificationDefaults(notification);
                    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                    Intent intent = new Intent(ClientSession.appContext, ClientSession.appContext.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ClientSession.appContext, 0, intent, 0);
                    notification.setLatestEventInfo(ClientSession.appContext, activity.getString(R.string.app_name), (new StringBuilder(String.valueOf(activity.getString(R.string.main_user)))).append(" ").append(activity.targetUserName).append(" ").append(activity.getString(R.string.main_from11chat)).toString(), pendingIntent);
                    MainActivity.alertUser();
                    ClientSession.notificationManager.notify(1, notification);
                } else if (ClientSession.packetFlags == ClientSession.digitCode52) {
                    // This packet carries no name; the chat screen opens for whatever
                    // targetUserName an earlier packet left.
                    Intent intent = new Intent();
                    intent.putExtra("chatUserName", activity.targetUserName);
                    intent.setClass(ClientSession.appContext, ChatActivity.class);
                    activity.startActivity(intent);
                } else if (ClientSession.packetFlags == ClientSession.digitCode53) {
                    // Clears the id-1 chat notification and reports the failure text through
                    // requestResultRunnable.
                    ClientSession.notificationManager.cancel(1);
                    activity.requestMessage = activity.getString(R.string.main_requestfail);
                    activity.handler.post(activity.requestResultRunnable);
                } else if (ClientSession.packetFlags == ClientSession.digitCode54) {
                    // Acts only while a chat request dialog is showing, and clearing the reference
                    // makes a repeat of this packet do nothing.
                    if (ClientSession.chatRequestDialog != null) {
                        ClientSession.notificationManager.cancel(1);
                        activity.requestMessage = activity.getString(R.string.main_requestcancel);
                        activity.handler.post(activity.requestResultRunnable);
                        ClientSession.chatRequestDialog.dismiss();
                        ClientSession.chatRequestDialog = null;
                    }
                } else if (ClientSession.packetFlags == ClientSession.msgCode59) {
                    // Layout: sender name in bytes 5..34, a target byte at 35, a message type byte
                    // at 36 and a zero-terminated message of up to 300 bytes from 37, so reads
                    // reach index 336 at most, well inside the buffer.
                    String sender = new String("");
                    String message = new String("");
                    byte senderBytes[] = new byte[30];
                    byte messageBytes[] = new byte[300];
                    int senderLength = 0;
                    for (; senderLength < 30 && buffer[senderLength + 5] != 0; senderLength++)
                        senderBytes[senderLength] = buffer[senderLength + 5];

                    // An empty sender field leaves sender as the empty string instead of decoding
                    // zero bytes.
                    if (senderLength != 0) {
                        byte trimmed[] = new byte[senderLength];
                        for (int k = 0; k < senderLength; k++)
                            trimmed[k] = senderBytes[k];

                        try {
                            sender = new String(trimmed, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    byte target = buffer[35];
                    byte messageType = buffer[36];
                    int messageLength = 0;
                    for (; messageLength < 300 && buffer[messageLength + 37] != 0; messageLength++)
                        messageBytes[messageLength] = buffer[messageLength + 37];

                    if (messageLength != 0) {
                        byte trimmed[] = new byte[messageLength];
                        for (int k = 0; k < messageLength; k++)
                            trimmed[k] = messageBytes[k];

                        try {
                            message = new String(trimmed, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Target 0 goes to the open chat screen and 1 to the message screen; any other
                    // value, or target 0 with no chat screen open, drops the message.
                    if (target == 0) {
                        if (ClientSession.chatContext != null)
                            ((ChatActivity) ClientSession.chatContext).queueMessage(sender, message, messageType);
                    } else if (target == 1) {
                        if (ClientSession.messageContext != null)
                            ((MessageActivity) ClientSession.messageContext).showMessage(sender, message, messageType);
                        else {
                            Notification notification = new Notification(R.drawable.icon, activity.getString(R.string.main_onemes), System.currentTimeMillis());
                            ClientSession.applyNotificationDefaults(notification);
                            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                            Intent intent = new Intent(ClientSession.appContext, MessageActivity.class);
                            String contactValue = ClientSession.findContactValue(sender);
                            String userid = ((MainApplication) activity.getApplication()).getCurrentUser().getUserid();
                            String username = ((MainApplication) activity.getApplication()).getCurrentUser().getUsername();
                            BaseDatabase database = AssetDatabase.getInstance(activity);
                            String values[] = new String[11];
                            values[1] = "0";
                            values[2] = userid;
                            values[3] = username;
                            values[4] = contactValue;
                            values[5] = sender;
                            values[6] = sender;
                            // For a message, index 7 holds its type byte where the friend branches
                            // store their fixed numbers.
                            values[7] = String.valueOf(messageType);
                            values[8] = message;
                            values[9] = activity.currentTime();
                            values[10] = "1";
                            try {
                                database.setValues(ClientSession.messageColumnNames, values);
                                database.insert("MESSAGEOFFLINE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                database.close();
                            }
                            intent.putExtra("onLine", true);
                            intent.putExtra("targetUserName", sender);
                            intent.putExtra("type", messageType);
                            intent.putExtra("onLineMsg", message);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                            // pending intent, so tapping opens the latest message instead of an
                            // older one's extras.
                            PendingIntent pendingIntent = PendingIntent.getActivity(ClientSession.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            notification.setLatestEventInfo(ClientSession.appContext, activity.getString(R.string.app_name), (new StringBuilder(String.valueOf(activity.getString(R.string.main_user)))).append(" ").append(sender).append(" ").append(activity.getString(R.string.main_sendonemes)).toString(), pendingIntent);
                            ClientSession.notificationManager.notify(1, notification);
                        }
                    }
                } else if (ClientSession.packetFlags == ClientSession.msgCode58) {
                    // The status text is shown by chatClosedRunnable, and afterChatClosedRunnable
                    // follows 2000 ms later on the same handler.
                    activity.statusMessage = activity.getString(R.string.main_closechatwindow);
                    activity.handler.post(activity.chatClosedRunnable);
                    activity.handler.postDelayed(activity.afterChatClosedRunnable, 2000L);
                } else if (ClientSession.packetFlags == ClientSession.inviteMemberCode) {
                    // Voice invite: the inviter's name goes to both voiceUserName and
                    // lastInviterName before voiceRequestRunnable is posted.
                    byte nameBytes[] = new byte[30];
                    int length = 0;
                    for (; length < 30 && buffer[length + 5] != 0; length++)
                        nameBytes[length] = buffer[length + 5];

                    byte trimmed[] = new byte[length];
                    for (int k = 0; k < length; k++)
                        trimmed[k] = nameBytes[k];

                    try {
                        activity.voiceUserName = new String(trimmed, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ClientSession.lastInviterName = activity.voiceUserName;
                    activity.handler.post(activity.voiceRequestRunnable);
                } else if (ClientSession.packetFlags == ClientSession.msgCode67) {
                    // Friend removal: an empty name is ignored; otherwise each contact with that
                    // username is deleted from the user table with a DeleteFriendRunnable posted
                    // for it, and one row with 14 at index 7 is logged even when no contact
                    // matched.
                    byte nameBytes[] = new byte[30];
                    int length = 0;
                    for (; length < 30 && buffer[length + 5] != 0; length++)
                        nameBytes[length] = buffer[length + 5];

                    byte trimmed[] = new byte[length];
                    for (int k = 0; k < length; k++)
                        trimmed[k] = nameBytes[k];

                    String userName = "";
                    try {
                        userName = new String(trimmed, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!"".equals(userName)) {
                        for (int k = 0; k < ClientSession.contactList.size(); k++)
                            if (ClientSession.contactList.get(k).getUsername().equals(userName)) {
                                BaseDatabase database = AssetDatabase.getInstance(activity);
                                try {
                                    // Single quotes are doubled for the SQL literal, e.g. a'b
                                    // becomes 'a''b'.
                                    database.delete("user", (new StringBuilder(" username ='")).append(userName.replace("'", "''")).append("'").toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    database.close();
                                }
                                activity.handler.post(new DeleteFriendRunnable(this, userName));
                            }

                        BaseDatabase database = AssetDatabase.getInstance(activity);
                        String values[] = new String[11];
                        values[1] = "0";
                        values[2] = ((MainApplication) activity.getApplication()).getCurrentUser().getUserid();
                        values[3] = ((MainApplication) activity.getApplication()).getCurrentUser().getUsername();
                        values[4] = "";
                        values[5] = userName;
                        values[6] = userName;
                        values[7] = String.valueOf(14);
                        values[8] = "";
                        values[9] = activity.currentTime();
                        values[10] = "1";
                        try {
                            database.setValues(ClientSession.messageColumnNames, values);
                            database.insert("MESSAGEOFFLINE");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            database.close();
                        }
                    }
                }
                // Every packet, of any type, is also handed as the whole buffer to the voicing
                // screen and triggers a status refresh on the profile screen while they are open.
                if (ClientSession.voicingContext != null)
                    ((VoicingActivity) ClientSession.voicingContext).handlePacket(buffer);
                if (ClientSession.profileContext != null)
                    ((UserProfileActivity) ClientSession.profileContext).handleUserStatus();
                // drop the handled packet and move the remaining bytes to the front
                ClientSession.packetLength = (ClientSession.packetLength - ClientSession.packetBodyLength) - 5;
                // E.g. 20 bytes held and a 10-byte body: 20 - 10 - 5 leaves 5, and buffer[15..19]
                // move to buffer[0..4]; a negative count copies nothing.
                int i = 0;
                do {
                    if (i >= ClientSession.packetLength)
                        break;
                    buffer[i] = buffer[(i + ClientSession.packetBodyLength) + 5];
                    i++;
                } while (true);
            } while (true);
            // Math.max keeps the next read's offset at zero or above when the handled packet
            // claimed more bytes than the buffer held.
            kept = Math.max(0, ClientSession.packetLength);
        } while (true);
    }
}

/*
 * Accepts a voice request: marks it answered, sends the server an invite-response packet naming
 * the requester, then opens VoicingActivity with voiceType 3. Nothing is sent or opened when
 * exitIfDisconnected returns true, and the dialog is dismissed on every path.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.content.Intent;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

final class SendPacketOpenVoicingListener implements DialogInterface.OnClickListener {
	private VoiceRequestDialogTask holder;

	SendPacketOpenVoicingListener(VoiceRequestDialogTask paramVoiceRequestDialogTask) {
		holder = paramVoiceRequestDialogTask;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		MainActivity.onRequestAnswered();
		MainActivity activity = holder.activity;
		String data = holder.activity.voiceUserName;
		if (!ClientSession.exitIfDisconnected()) {
			try {
				DataOutputStream outputstream = new DataOutputStream(
						ClientSession.socket.getOutputStream());
				// header: message code, then a 30-byte username field
				byte[] arrayOfByte = new byte[35];
				// Byte 2 holds 30, the payload length after the 5-byte header (35 − 5); the
				// requester's name fills bytes 5 onward and unused bytes stay zero.
				arrayOfByte[0] = (byte) ClientSession.inviteResponseCode;
				arrayOfByte[1] = 0;
				arrayOfByte[2] = 30;
				arrayOfByte[3] = 0;
				arrayOfByte[4] = 0;
				byte[] arrayOfByte2 = data.getBytes("utf-8");
				for (int i = 0;; i++) {
					if (i >= arrayOfByte2.length) {
						outputstream.write(arrayOfByte);
						// The voicing screen opens only after write returns, so a failed send goes
						// to scheduleExit instead.
						Intent localIntent = new Intent(activity,
								VoicingActivity.class);
						localIntent.putExtra("voiceType", 3);
						activity.startActivity(localIntent);
						break;
					}
					arrayOfByte[(i + 5)] = arrayOfByte2[i];
				}
			} catch (Exception localException) {
				ClientSession.scheduleExit(
						activity.getApplicationContext(), true);
				localException.printStackTrace();
			}
		}
		paramDialogInterface.dismiss();
	}
}

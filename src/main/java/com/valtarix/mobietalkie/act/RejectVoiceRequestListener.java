package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

/**
 * Sends message code 84 with the requesting username and closes the dialog.
 */
final class RejectVoiceRequestListener implements DialogInterface.OnClickListener {
	/**
	 * Supplies the activity for the exit path and voiceUserName for the frame.
	 */
	private VoiceRequestDialogTask holder;

	RejectVoiceRequestListener(VoiceRequestDialogTask paramVoiceRequestDialogTask) {
		holder = paramVoiceRequestDialogTask;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Called first, so the request counts as answered even if the send fails.
		MainActivity.onRequestAnswered();
		MainActivity activity = holder.activity;
		String data = holder.activity.voiceUserName;
		// The packet is only built when exitIfDisconnected returns false.
		if (!ClientSession.exitIfDisconnected()) {
			try {
				DataOutputStream os = new DataOutputStream(
						ClientSession.socket.getOutputStream());
				// header: message code, then a 30-byte username field
				byte[] arrayOfByte = new byte[35];
				arrayOfByte[0] = (byte) ClientSession.inviteRejectedCode;
				arrayOfByte[1] = 0;
				// Bytes 1 and 2 give a body length of 30 (0 * 256 + 30), and bytes 3 and 4 stay
				// zero.
				arrayOfByte[2] = 30;
				arrayOfByte[3] = 0;
				arrayOfByte[4] = 0;
				// A username longer than 30 UTF-8 bytes overruns the 35-byte array and throws,
				// which sends the call into the exit path below.
				byte[] arrayOfByte2 = data.getBytes("utf-8");
				// The frame is written once, after every name byte is copied. An empty name writes
				// the header with a zero-filled field.
				for (int i = 0;; i++) {
					if (i >= arrayOfByte2.length) {
						os.write(arrayOfByte);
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
		// The dialog is cancelled on every path, including after scheduleExit.
		paramDialogInterface.cancel();
	}
}

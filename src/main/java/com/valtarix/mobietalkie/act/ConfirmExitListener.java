/*
 * Handles the confirm button of the room exit dialog. Unless the session is already disconnected,
 * it sends a room-end packet over the shared socket. It then drops the room member list, finishes
 * the voicing activity and finishes the room activity.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.util.Log;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

final class ConfirmExitListener implements DialogInterface.OnClickListener {
	private ExitConfirmTask task;

	ConfirmExitListener(ExitConfirmTask task) {
		this.task = task;
	}

	public final void onClick(DialogInterface dialog, int id) {
		
		RoomChatActivity activity = task.activity;
		
		// tell the server that the room ends
		if (ClientSession.exitIfDisconnected() == false) {
			try {
				DataOutputStream os = new DataOutputStream(
						ClientSession.socket.getOutputStream());
				// Byte 0 holds the room-end code and bytes 1 to 4 hold fixed values. The UTF-8
				// username fills from byte 5 and the rest stays zero. A name over 30 bytes throws
				// here and takes the catch path.
				byte[] data = new byte[35];
				data[0] = (byte) ClientSession.roomEndCode;
				data[1] = 0; 
				data[2] = 30;
				data[3] = 0;
				data[4] = 0;
                
				final byte[] usernameData = ClientSession.lastUsername.getBytes("utf-8");
				for (int i = 0; i < usernameData.length; i++) {
					data[5 + i] = usernameData[i];
				}
				
				os.write(data);
			} catch (Exception e) {
				Log.e("jdoe", "setRoomEnd occured Exception");
				// On write failure, schedules the exit; local cleanup below still runs.
				ClientSession.scheduleExit(activity.getApplicationContext(), true);
				
			}				
		} 
		
		if (ClientSession.chatList != null) {
			ClientSession.chatList = null;
		}
		
		// voicingContext is assumed to be a VoicingActivity; any other type throws
		// ClassCastException.
		if (ClientSession.voicingContext != null) {
			((VoicingActivity) ClientSession.voicingContext).finish();
		}
		ClientSession.voicingContext = null;
		ClientSession.backgroundContext = null;
		task.activity.finish();
	}
}

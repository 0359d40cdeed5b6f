/*
 * After the user confirms, sends a remove-member command for the stored member name over the
 * session socket, then closes the dialog.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

final class RemoveMemberListener implements DialogInterface.OnClickListener
{
	private DeleteItemClickListener holder;
	private final String memberName;
	
	RemoveMemberListener(DeleteItemClickListener holder, String memberName){
		this.holder = holder;
		this.memberName = memberName;
	}

	public void onClick(DialogInterface dialog, int which) {
		RoomChatActivity activity = holder.activity;
		
		// Nothing is sent when exitIfDisconnected reports true.
		if(!ClientSession.exitIfDisconnected())
		{
			DataOutputStream printWriter = null;
			
			try {
				printWriter = new DataOutputStream(ClientSession.socket.getOutputStream());
				// Fixed 35-byte packet: a code byte, a big-endian length of 30 in bytes 1 and 2,
				// two zero bytes, then the UTF-8 name from offset 5, with unused bytes left zero.
				byte[] info = new byte[35];
				info[0] = (byte)ClientSession.removeMemberCode;
				info[1] = 0;
				info[2] = (byte) 30;
				info[3] = (byte) 0;
				info[4] = (byte) 0;
				
				// Names must fit in 30 UTF-8 bytes; a longer one throws and goes down the exit
				// path in the catch.
				byte[] msgArray = memberName.getBytes("utf-8");
				for(int i=0;i<msgArray.length;i++){
					info[i+5] = msgArray[i];
				}
				printWriter.write(info);
			} catch (Exception e) {
				e.printStackTrace();
				ClientSession.scheduleExit(activity.getApplicationContext(), true);
			}
		}
		// The dialog closes whether or not the packet was sent.
		dialog.dismiss();
	}
}

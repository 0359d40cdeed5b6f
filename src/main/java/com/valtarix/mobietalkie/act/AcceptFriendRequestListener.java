/*
 * Handles the accept button of a friend request dialog. It clears the pending request dialogs,
 * records the acceptance through MainActivity.acceptFriendRequest, and cancels notification 6.
 * When ClientSession.exitIfDisconnected() returns false, it also sends the server a 35-byte packet
 * naming the requester, taken from the owning task's activity.targetUserName. The dialog is
 * dismissed either way.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.DataOutputStream;

//好友请求对话框按钮: 执行对应操作并向服务器发送命令
final class AcceptFriendRequestListener implements DialogInterface.OnClickListener
{
	private AddFriendRequestDialogTask owner;
	
	AcceptFriendRequestListener(AddFriendRequestDialogTask addFriendRequestDialogTask)
	{
		this.owner = addFriendRequestDialogTask;
	}
	
	public final void onClick(DialogInterface dialog, int whatButton)
	{
		MainActivity.clearRequestDialogs();
		MainActivity.acceptFriendRequest(this.owner.activity,this.owner.activity.targetUserName);
		MainActivity mainActivity = this.owner.activity;
		String username = this.owner.activity.targetUserName;
		// RejectFriendRequestListener cancels the same id 6, so either button clears the friend
		// request notification.
		ClientSession.notificationManager.cancel( 6 );
		
		if ( !ClientSession.exitIfDisconnected() )
		{
			try
			{
				DataOutputStream outputStream = new DataOutputStream( ClientSession.socket.getOutputStream() );
				byte[] bytes = new byte[35];
				int i=0;
				
				for ( i=0; i<bytes.length; i++ )
				{
					bytes[i] = 0;
				}
				
				// Packet layout: byte 0 is the command code, byte 1 is 0, byte 2 is 30 (the width
				// of the name field), bytes 3 and 4 are 0, and bytes 5 to 34 hold the UTF-8 name
				// padded with zeros.
				bytes[0] = (byte)ClientSession.msgCode65;
				bytes[1] = 0;// 命令
				bytes[2] = 30;// 用户名长度
				
				byte[] fromNameBytes = username.getBytes("utf-8");
				
				for ( i=0; i<fromNameBytes.length; i++ )
				{
					// A name of more than 30 UTF-8 bytes runs past the array and ends in the catch
					// below. For example, ten three-byte characters fill bytes 5 to 34 exactly.
					bytes[i + 5] = fromNameBytes[i];
				}
				
				outputStream.write(bytes);
			}
			catch (Exception e)
			{
				// Failures from the stream, the encoding or an overrun all schedule an exit
				// through the application context.
				ClientSession.scheduleExit( mainActivity.getApplicationContext(), true );
				e.printStackTrace();
			}
		}
		dialog.dismiss();
	}

}

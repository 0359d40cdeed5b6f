/*
 * Confirms a friend invite from a user profile screen. If the user is already a friend, it shows a
 * toast and closes the screen after two seconds. Otherwise, when connected, it stores a row
 * describing the invite in MESSAGEOFFLINE, sends the server a 35-byte packet naming the invitee,
 * shows a toast and schedules the same delayed close. The invitee is ClientSession.foundUsers at
 * the activity's userIndex, and the sender is MainApplication's current user.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

import java.io.DataOutputStream;

//邀请对话框确认按钮: 保存离线消息并向服务器发送好友邀请
final class InviteDialogClickListener implements DialogInterface.OnClickListener
{
	private UserProfileActivity activity;

	InviteDialogClickListener(UserProfileActivity profileActivity)
	{
		this.activity = profileActivity;
	}

	public final void onClick(DialogInterface dialog, int state)
	{
		if ( !this.activity.checkIsFriend() )
		{
			if ( !ClientSession.exitIfDisconnected() )
			{
				// The finally block closes this database on every path after this point, including
				// failures.
				BaseDatabase baseDatabase = AssetDatabase.getInstance( this.activity );
				
				try
				{
					// Values line up by position with ClientSession.messageColumnNames: null, "0",
					// the invitee's id and name, the current user's id and then name twice, "11",
					// an empty string, the timestamp, and "1".
					baseDatabase.setValues(ClientSession.messageColumnNames, new String[]{null, "0", ClientSession.foundUsers.get(this.activity.userIndex).getUserid(), 
							ClientSession.foundUsers.get(this.activity.userIndex).getUsername(), ((MainApplication)this.activity.getApplication()).getCurrentUser().getUserid(), 
							((MainApplication)this.activity.getApplication()).getCurrentUser().getUsername(), ((MainApplication)this.activity.getApplication()).getCurrentUser().getUsername(), String.valueOf(11), "", 
							this.activity.currentTimestamp(), "1"});
					// The row is inserted before the packet is sent, so a failed send still leaves
					// the stored row behind.
					baseDatabase.insert("MESSAGEOFFLINE");
					DataOutputStream outputStream = new DataOutputStream( ClientSession.socket.getOutputStream() );
					byte[] bytes = new byte[35];

					// Same layout as the request replies: the code in byte 0, 30 as the name field
					// width in byte 2, and the UTF-8 name from byte 5, zero-padded to byte 34.
					bytes[0] = (byte)ClientSession.msgCode64;// 命令
					bytes[1] = 0;// 命令
					bytes[2] = 30;// 用户名长度
					bytes[3] = 0;
					bytes[4] = 0;

					byte[] toNameBytes = ClientSession.foundUsers.get( this.activity.userIndex ).getUsername().getBytes( "utf-8" );

					// An invitee name over 30 UTF-8 bytes overruns the buffer and goes to the
					// catch.
					for (int i = 0; i < toNameBytes.length; i++)
					{
						bytes[i + 5] = toNameBytes[i];
					}

					outputStream.write(bytes);
					Toast.makeText( this.activity, this.activity.getString( R.string.userprofile_dialoginvitemsg ), Toast.LENGTH_SHORT ).show();
					// The toast and the delayed finish happen only after the write has returned
					// without error.
					this.activity.handler.postDelayed( this.activity.finishRunnable, 2000 );
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Database, stream and overrun failures all end here with a scheduled exit,
					// and the screen is not closed by finishRunnable.
					ClientSession.scheduleExit(  this.activity.getApplicationContext(), true );
				}
				finally
				{
					baseDatabase.close();
				}
			}
		}
		else
		{
			Toast.makeText( this.activity, this.activity.getString(R.string.userprofile_areadyfriends), Toast.LENGTH_SHORT).show();
			this.activity.handler.postDelayed( this.activity.finishRunnable, 2000 );
		}
	}

}

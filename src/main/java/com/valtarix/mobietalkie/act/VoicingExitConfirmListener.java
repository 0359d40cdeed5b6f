package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;

final class VoicingExitConfirmListener implements DialogInterface.OnClickListener
{
	private ExitDialogRunnable holder;
	
	VoicingExitConfirmListener(ExitDialogRunnable holder)
	{
		this.holder = holder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The room end is sent first, before the random thread and the resources are torn down.
		holder.activity.sendRoomEnd();
		// Only for voiceType 0 is the random thread interrupted and an exit scheduled.
		if(ClientSession.voiceType == 0){
			// Thread.stop throws on Android; the teardown scheduled below closes the socket, which ends the thread's read.
			holder.activity.randomThread.interrupt();
			ClientSession.scheduleExit(holder.activity, false);
		}
		if(ClientSession.chatList != null)
			ClientSession.chatList = null;
		
		// Resources are released before finish, so nothing is still held when the activity ends.
		VoicingActivity.releaseResources(holder.activity);
		holder.activity.finish();
		System.gc();
	}
}

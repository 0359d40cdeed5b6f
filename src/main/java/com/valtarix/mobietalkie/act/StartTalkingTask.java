package com.valtarix.mobietalkie.act;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.RoomListAdapter;

final class StartTalkingTask implements Runnable
{
	private VoicingActivity activity;
	
	StartTalkingTask(VoicingActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{	
		if(!activity.listeningFlag)
		{
			VoicingActivity.talkerText.setText(activity.getString(R.string.voicing_iamtalking));
		
			if(activity.memberAdapterHolder == null)
			{
				activity.memberAdapterHolder = new RoomListAdapter();
				activity.memberAdapterHolder.begin();
			
				if(ClientSession.audioRecorder != null)
				{
					ClientSession.audioRecorder.release();
					ClientSession.recordBufferSize = 0;
					ClientSession.audioRecorder = null;
				}
			
				if(ClientSession.audioRecorder == null)
				{
					ClientSession.recordBufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
					ClientSession.audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,ClientSession.recordBufferSize);
				}

				ClientSession.audioRecorder.stop();
				ClientSession.audioRecorder.startRecording();
				activity.memberAdapterHolder.start();
			}
			else
				if(activity.memberAdapterHolder.finished)
				{
					activity.endTalkRunnable.run();
					activity.memberAdapterHolder.destroy();
					activity.memberAdapterHolder = null;
						
					activity.memberAdapterHolder = new RoomListAdapter();
					activity.memberAdapterHolder.begin();
				
					if(ClientSession.audioRecorder != null)
					{
						ClientSession.audioRecorder.release();
						ClientSession.recordBufferSize = 0;
						ClientSession.audioRecorder = null;
					}
				
					if(ClientSession.audioRecorder == null)
					{
						ClientSession.recordBufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
						ClientSession.audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,ClientSession.recordBufferSize);
					}

					ClientSession.audioRecorder.stop();
					ClientSession.audioRecorder.startRecording();
					activity.memberAdapterHolder.start();
				}
		}
	}
}

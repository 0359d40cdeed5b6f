/*
 * Starts recording for a talk when the activity is not listening. It shows the talking label,
 * creates and begins a VoiceRecorder, replaces the shared AudioRecord in ClientSession with a
 * fresh 8 kHz mono 16-bit one, starts recording and then starts the recorder thread. If a recorder
 * thread exists and has finished, the talk is ended first and the thread is rebuilt the same way;
 * a thread still running is left alone.
 */
package com.valtarix.mobietalkie.act;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.VoiceRecorder;

final class StartTalkingTask implements Runnable
{
	private VoicingActivity activity;
	
	StartTalkingTask(VoicingActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{	
		// While listeningFlag is set the task does nothing.
		if(!activity.listeningFlag)
		{
			VoicingActivity.talkerText.setText(activity.getString(R.string.voicing_iamtalking));
		
			if(activity.recorderThread == null)
			{
				activity.recorderThread = new VoiceRecorder();
				activity.recorderThread.begin();
			
				// Any earlier AudioRecord is released and its buffer size reset before a new one
				// is made, so only one instance holds the microphone.
				if(ClientSession.audioRecorder != null)
				{
					ClientSession.audioRecorder.release();
					ClientSession.recordBufferSize = 0;
					ClientSession.audioRecorder = null;
				}
			
				if(ClientSession.audioRecorder == null)
				{
					// The buffer size is the platform minimum for 8000 Hz mono 16-bit PCM.
					ClientSession.recordBufferSize = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
					ClientSession.audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,ClientSession.recordBufferSize);
				}

				ClientSession.audioRecorder.stop();
				ClientSession.audioRecorder.startRecording();
				activity.recorderThread.start();
			}
			else
				if(activity.recorderThread.finished)
				{
					// The finished talk is closed out: endTalkRunnable runs and the old thread is
					// destroyed and dropped before its replacement is built.
					activity.endTalkRunnable.run();
					activity.recorderThread.destroy();
					activity.recorderThread = null;
						
					activity.recorderThread = new VoiceRecorder();
					activity.recorderThread.begin();
				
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
					activity.recorderThread.start();
				}
		}
	}
}

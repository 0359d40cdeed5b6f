/*
 * Push-to-talk handler for the talk button. A press swaps the button image and starts a
 * MediaRecorder that writes to a new file under /sdcard/MobieTalkie/head/. The release stops it,
 * hides the record panel, sends the file as a "sound" message when the stop succeeded, and calls
 * endRecording. The recorder and file sit on the activity and are shared between the two events; a
 * null recorder makes the release do nothing.
 */
package com.valtarix.mobietalkie.act;

import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;

import com.valtarix.mobietalkie.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

final class MessageVoiceTouchListener implements View.OnTouchListener {

	private MessageActivity activity;

	MessageVoiceTouchListener(MessageActivity activity) {
		this.activity = activity;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			activity.talkButton.setBackgroundResource(R.drawable.talk_down);
			activity.talkStateText.setText(activity.getString(R.string.mes_down));
			try {

				// MediaRecorder needs this call order: source, output format, encoder, output
				// file, prepare, then start.
				activity.recorder = new MediaRecorder();

				// The millisecond time gives each recording its own file name; the folder is not
				// created here.
				String d = String.valueOf(new Date().getTime());

				activity.recordFile = new File("/sdcard/MobieTalkie/head/", d);

				// 设置音频录入源
				activity.recorder
						.setAudioSource(MediaRecorder.AudioSource.MIC);
				// 设置录制音频的输出格式
				activity.recorder
						.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				// 设置音频的编码格式
				activity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				// 设置录制音频输出文件
				activity.recorder.setOutputFile(activity.recordFile.getAbsolutePath());
				// 准备录制
				activity.recorder.prepare();
				// 开始录制
				activity.recorder.start();

			} catch (IOException e) {
				e.printStackTrace();
				// Nothing is recording, so the release has nothing to stop.
				activity.recorder.release();
				activity.recorder = null;
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			if (activity.recorder != null) {
				boolean recorded = true;
				try {
					activity.recorder.stop();
				} catch (RuntimeException e) {
					// A release right after the press records no data: there is no clip to send.
					recorded = false;
				}
				activity.recorder.release();
				activity.recorder = null;
				activity.talkStateText.setText(activity.getString(R.string.mes_up));
				activity.talkButton.setBackgroundResource(R.drawable.talk_up);

				activity.recordPanel.setVisibility(View.GONE);
				if (recorded)
					activity.sendFileMessage(activity.recordFile.getAbsolutePath(),
							"sound");
				activity.endRecording();
			}
		}
		// Returning false leaves the touch unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}

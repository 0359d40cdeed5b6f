/*
 * Press-to-talk recording for the chat screen. Pressing starts a MediaRecorder that writes to a
 * new file. Releasing stops it, restores the button, hides the recording layout, sends any
 * captured clip as type "sound" and resets the recording state. The recorder is kept in an
 * activity field, so when the field is null the release branch knows that nothing is running.
 */
package com.valtarix.mobietalkie.act;

import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;

import com.valtarix.mobietalkie.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

final class ChatVoiceTouchListener implements View.OnTouchListener {
    private ChatActivity activity;

    ChatVoiceTouchListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Pressing swaps in the talk_down image and the mes_down text before recording starts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.recordButton.setBackgroundResource(R.drawable.talk_down);
            activity.recordText.setText(activity.getString(R.string.mes_down));
            try {
                activity.recorder = new MediaRecorder();
                // The file is named after the current millisecond clock value, so each press gets
                // its own file.
                String fileName = String.valueOf(new java.util.Date().getTime());
                activity.soundFile = new File("/sdcard/MobieTalkie/head/", fileName);
                // MediaRecorder requires this order of calls: source, format, encoder, output
                // file, prepare and then start; calls out of order throw IllegalStateException.
                activity.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                activity.recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                activity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                activity.recorder.setOutputFile(activity.soundFile.getAbsolutePath());
                activity.recorder.prepare();
                activity.recorder.start();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing is recording, so the release has nothing to stop.
                activity.recorder.release();
                activity.recorder = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && activity.recorder != null) {
            boolean recorded = true;
            try {
                activity.recorder.stop();
            } catch (RuntimeException e) {
                // A release right after the press records no data: there is no clip to send.
                recorded = false;
            }
            // The recorder is released and cleared on both outcomes, so the next press builds a
            // fresh one.
            activity.recorder.release();
            activity.recorder = null;
            activity.recordText.setText(activity.getString(R.string.mes_up));
            activity.recordButton.setBackgroundResource(R.drawable.talk_up);
            activity.recordLayout.setVisibility(View.GONE);
            if (recorded)
                ChatActivity.sendImage(activity, activity.soundFile.getAbsolutePath(), "sound");
            ChatActivity.resetRecording(activity);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}

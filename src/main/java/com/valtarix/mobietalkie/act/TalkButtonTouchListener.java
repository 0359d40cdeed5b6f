/*
 * Drives push-to-talk from the talk button. A press shows the pressed background and schedules the
 * activity's talkingRunnable 500 ms later unless receivingFlag is set. A release cancels that
 * pending run, posts endTalkRunnable and resets the button. When a talk had started and
 * talkingFlag is set, it also sends a 35-byte stop packet, then clears the pending state and posts
 * refreshListRunnable. Any other action is consumed without change.
 */
package com.valtarix.mobietalkie.act;

import android.view.MotionEvent;
import android.view.View;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;

import java.io.DataOutputStream;

final class TalkButtonTouchListener
    implements View.OnTouchListener
{
    private VoicingActivity activity;

    TalkButtonTouchListener(VoicingActivity paramVoicingActivity)
    {
        this.activity = paramVoicingActivity;
    }

    public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
    {
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
	        if (!this.activity.receivingFlag)
	        {
	
	          VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg2);
	          // Because release removes this callback, a press shorter than 500 ms never runs
	          // talkingRunnable.
	          this.activity.handler.postDelayed(this.activity.talkingRunnable, 500L);
	        }
	        ClientSession.isStopped = false;
        }
        else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
        {
	        this.activity.handler.removeCallbacks(this.activity.talkingRunnable);
	        ClientSession.isStopped = true;
	        this.activity.handler.post(this.activity.endTalkRunnable);
	        this.activity.receivingFlag = false;
	        VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg1);
	        // talkStarted is only set by the start runnable, so the stop packet is sent only if a
	        // start actually ran.
	        if (this.activity.talkStarted)
	        {
	        	this.activity.talkStarted = false;
        	}
	        else return true;
	        // Both flags must be set; if talkingFlag is clear, only the UI reset above happens.
	        if (!this.activity.talkingFlag)
	          return true;
	        
	        if (!ClientSession.exitIfDisconnected())
	        {
	        try
	        {
	          DataOutputStream localDataOutputStream = new DataOutputStream(ClientSession.socket.getOutputStream());
	          // header: message code, then a 30-byte username field
	          byte[] arrayOfByte1 = new byte[35];
	          arrayOfByte1[0] = ((byte)ClientSession.talkStopCode);
	          arrayOfByte1[1] = 0;
	          // Byte 2 is the payload length, 35 − 5 = 30; with voiceType 0 that field is all
	          // zeros.
	          arrayOfByte1[2] = 30;
	          arrayOfByte1[3] = 0;
	          arrayOfByte1[4] = 0;
	          byte[] arrayOfByte4;
	          if (ClientSession.voiceType == 0)
	        	  arrayOfByte4 = "".getBytes("utf-8");
	          else
	        	  arrayOfByte4 = ((MainApplication)this.activity.getApplication()).getCurrentUser().getUsername().getBytes("utf-8");
	          for (int i = 0; i < arrayOfByte4.length; i++)
	          {
	        	  arrayOfByte1[(i + 5)] = arrayOfByte4[i];
	          }
	          localDataOutputStream.write(arrayOfByte1);
	        }
	         catch (Exception localException)
	         {
	          localException.printStackTrace();
	          this.activity.toastMessage = this.activity.getString(R.string.lookforfriends_servererror);
	          this.activity.handler.post(this.activity.showMessageRunnable);
	          ClientSession.scheduleExit(this.activity.getApplicationContext(), true);
	          // Returning false leaves this event unconsumed and skips the state reset below.
	          return false;
	        }}
	        // Reached after a sent packet or when exitIfDisconnected returned true; pendingText
	        // and pendingState are cleared before refreshListRunnable is posted.
	        this.activity.pendingText = "";
	        this.activity.pendingState = 0;
	        this.activity.handler.post(this.activity.refreshListRunnable);
	        this.activity.talkingFlag = false;
        }
        return true;
    }
}

/*
 * Starts WavePlayerService from its own thread, with an Intent aimed at that class whose MSG extra
 * is 1; the stored activity is the Context for both the Intent and startService.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;

import com.valtarix.mobietalkie.service.WavePlayerService;

final class StartWaveServiceThread extends Thread
{
    private VoicingActivity activity;

    StartWaveServiceThread(VoicingActivity paramVoicingActivity)
    {
        this.activity = paramVoicingActivity;
    }

    public final void run()
    {
        Intent localIntent = new Intent();
        localIntent.putExtra("MSG", 1);
        localIntent.setClass(this.activity, WavePlayerService.class);
        this.activity.startService(localIntent);
    }
}

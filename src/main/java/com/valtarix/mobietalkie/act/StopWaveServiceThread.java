/*
 * Stops WavePlayerService from its own thread, with an Intent aimed at that class whose MSG extra
 * is 3, using the stored activity as the Context.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;

import com.valtarix.mobietalkie.service.WavePlayerService;

final class StopWaveServiceThread extends Thread
{
    private VoicingActivity activity;

    StopWaveServiceThread(VoicingActivity paramVoicingActivity)
    {
        this.activity = paramVoicingActivity;
    }

    public final void run()
    {
        Intent localIntent = new Intent();
        localIntent.putExtra("MSG", 3);
        localIntent.setClass(this.activity, WavePlayerService.class);
        this.activity.stopService(localIntent);
    }
}

/*
 * Disables VoicingActivity's static talk button and sets its btn_talk_bg3 background.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.R;

final class DisableTalkButtonRunnable implements Runnable
{
    public final void run()
    {
        VoicingActivity.talkButton.setEnabled(false);
        VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg3);
    }
}

/*
 * Re-enables the static talk button with its btn_talk_bg1 background; it touches views, so it must
 * run on the UI thread.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.R;

final class VoicingEnableTalkRunnable implements Runnable {
    @Override
    public final void run() {
        VoicingActivity.talkButton.setEnabled(true);
        VoicingActivity.talkButton.setBackgroundResource(R.drawable.btn_talk_bg1);
    }
}

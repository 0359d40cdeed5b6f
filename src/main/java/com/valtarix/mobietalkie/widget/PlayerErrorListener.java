/*
 * Treats every player error as unhandled by returning false, so MediaPlayer then invokes its
 * completion listener if one is set.
 */
package com.valtarix.mobietalkie.widget;

import android.media.MediaPlayer;

final class PlayerErrorListener implements MediaPlayer.OnErrorListener {

    private AudioLoadTask task;

    PlayerErrorListener(AudioLoadTask loadTask) {
        task = loadTask;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }
}

/*
 * Loads a received audio file off the UI thread for one MessageItemView, reusing the cached copy
 * or downloading it. Back on the UI thread it hides that view's spinner and, if the file exists
 * and MediaPlayer can open it, sets up playback. It reads and writes the owner's package-private
 * fields directly, so the owner's setupLayout must already have bound progressBar, contentView and
 * timeView.
 */
package com.valtarix.mobietalkie.widget;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.valtarix.mobietalkie.R;

import java.io.File;

final class AudioLoadTask
extends AsyncTask {
	
	final MessageItemView owner;
	
	AudioLoadTask(MessageItemView itemView) {
		owner = itemView;
	}

	@Override
	final protected Object doInBackground(Object... params)
    {
        return loadAudio((String[])params);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        File audiofile = (File)obj;
        
        owner.progressBar.setVisibility(View.INVISIBLE);
            
        if(audiofile != null && audiofile.exists()) {
        	owner.player = MediaPlayer.create(owner.context, Uri.fromFile(audiofile));
            if(owner.player != null) {
            	owner.contentView.setBackgroundResource(R.drawable.btn_play);
            	// The duration is in milliseconds and is rounded to whole seconds: 2600 ms becomes
            	// 3 and shows as ' 3"'.
            	owner.timeView.setText(" " + String.valueOf(Math.round((float)owner.player.getDuration() / 1000F)) + "\"");
            	owner.player.setOnErrorListener(new PlayerErrorListener(this));
            	owner.player.setOnCompletionListener(new PlaybackCompletionListener(this));
            }
        }
    }

    @Override
    protected final void onPreExecute()
    {
    }

    private File loadAudio(String names[])
    {
        // Synchronizing on the task adds no ordering, because each task instance runs only once;
        // downloadFile itself is synchronized on the owner view.
        synchronized(this)
        {
            return owner.downloadFile(names[0]);
        }
    }

}

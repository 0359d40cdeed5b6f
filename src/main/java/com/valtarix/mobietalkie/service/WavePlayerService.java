package com.valtarix.mobietalkie.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.valtarix.mobietalkie.common.ClientSession;

/**
 * Plays PCM packets queued in ClientSession.receivedPackets through one static streaming
 * AudioTrack.
 */
public class WavePlayerService extends Service implements Runnable, MediaPlayer.OnCompletionListener {

    private int msgType;
    private static byte[] packet;
    private static int minSize;
    private static AudioTrack audioTrack;
	private int chunkcount = 0;
	   
	/**
	 * Drains the queue from the head, so packets added during the drain are played in the same
	 * call. isListening is set only once the queue is empty. Drains run one at a time.
	 */
	public final synchronized void playQueuedAudio() 
	{
		while(!ClientSession.receivedPackets.isEmpty()) 
		{
			chunkcount++;
			packet = (byte[]) ClientSession.receivedPackets.firstElement();
			audioTrack.write(packet.clone(),0,packet.length);	//play audio
			ClientSession.receivedPackets.removeElementAt(0);
		}
		ClientSession.isListening = true;
	}
    
    @Override  
    public void onCompletion(MediaPlayer player){
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // 8000 Hz mono 16-bit PCM is 16000 bytes per second. The track buffer is the platform
        // minimum for that format.
        minSize= AudioTrack.getMinBufferSize( 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
							AudioFormat.ENCODING_PCM_16BIT );    
        // The track of an earlier instance is released before it is replaced.
        if(audioTrack != null)
        	audioTrack.release();
        audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minSize, AudioTrack.MODE_STREAM );
        // The track is started before any write, so streamed data plays as soon as it is written.
        audioTrack.play();
        
    	chunkcount = 0;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // A missing "MSG" extra counts as 1. Each such start launches another playback thread. A
        // sticky restart (no intent) starts none.
        msgType = intent == null ? 0 : intent.getIntExtra("MSG", 1);
        
        switch(msgType) {
            
        case 1:
        	new WavePlayerThread(this, new WavePlayerRunnable(this)).start();
            break;
            
        }
        
        return super.onStartCommand(intent, flags, startId);
        
    }

    @Override
    public void run() {
        

    }

}

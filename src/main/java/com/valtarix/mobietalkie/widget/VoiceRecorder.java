/*
 * Recording thread that reads 480-byte frames from the session's audio recorder, queues a copy of
 * each, and posts PacketSender when no send is pending. begin must be called before start, to
 * allocate the buffer and set running. The Handler is bound to the thread that constructs the
 * recorder, so PacketSender runs there and not on this thread.
 */
package com.valtarix.mobietalkie.widget;

import android.os.Handler;

import com.valtarix.mobietalkie.common.ClientSession;

import java.net.DatagramPacket;
import java.util.Vector;

public final class VoiceRecorder
	extends Thread {

	boolean sendScheduled;
	DatagramPacket packet;
	
    Vector queue;
	private byte[] buffer;
    private Handler handler;
    private boolean running;
	int sequence;
	int level;
	public boolean finished;
	private Runnable sendTask;
	
    public VoiceRecorder() {
		this.queue = new Vector();
		this.handler = new Handler();
        this.sendScheduled = true;
        this.finished = false;
		this.packet = null;
        this.sequence = 0;
        this.level = 0;
		this.sendTask = new PacketSender(this);
    }

    public final void begin() {
        buffer = new byte[480];
        running = true;
        sequence = 0;
    }

    /**
     * This overrides Thread.destroy only to clear running; the loop exits after its current read.
     */
    public final void destroy() {
        running = false;
    }

    @Override
    public final void run() {
        finished = false;
        do {
            if(!running)
                break;
            int count = ClientSession.audioRecorder.read(buffer, 0, buffer.length);
            // A read of 0 bytes, or an error code below 0, ends recording.
            if(count <= 0) {
                running = false;
                break;
            }
            // The copy is needed because buffer is overwritten by the next read.
            queue.add(buffer.clone());
            // The flag is cleared before posting, so only one PacketSender run is pending at a
            // time until it sets the flag again.
            if(sendScheduled) {
                sendScheduled = false;
                handler.post(sendTask);
            }
        } while(true);
        // The recorder is stopped and finished is set whether the loop ended through destroy or
        // through a failed read.
        ClientSession.audioRecorder.stop();
        finished = true;
    }

}

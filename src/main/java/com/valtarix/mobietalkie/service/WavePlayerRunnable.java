/*
 * Hands WavePlayerService.playQueuedAudio to a thread; the drain is synchronized, so threads take
 * turns.
 */
package com.valtarix.mobietalkie.service;

final class WavePlayerRunnable implements Runnable {

    private WavePlayerService service;
    
    WavePlayerRunnable(WavePlayerService service) {
        
        this.service = service;
    }
    
    public final void run() {
        
        service.playQueuedAudio();
    }
}

/*
 * A Thread that runs the given task and keeps the service that created it.
 */
package com.valtarix.mobietalkie.service;

final class WavePlayerThread extends Thread {

    private WavePlayerService service;
    
    WavePlayerThread(WavePlayerService service, Runnable task) {
        
        super(task);
        this.service = service;
    }

}

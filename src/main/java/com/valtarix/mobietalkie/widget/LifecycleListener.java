package com.valtarix.mobietalkie.widget;

/**
 * Callbacks sent by MonitoredActivity after its own onDestroy, onStart and onStop.
 */
public interface LifecycleListener
{
    public abstract void onHostDestroy();

    public abstract void onHostStart();

    public abstract void onHostStop();

}

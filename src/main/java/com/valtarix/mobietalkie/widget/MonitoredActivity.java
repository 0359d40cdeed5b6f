/*
 * Activity that keeps a list of LifecycleListeners with no duplicates and forwards its onStart,
 * onStop and onDestroy to each, in the order added. Each call is made after the Activity's own
 * handling.
 */
package com.valtarix.mobietalkie.widget;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public class MonitoredActivity extends Activity
{

	private final ArrayList listeners;
	
	public MonitoredActivity() {
		this.listeners = new ArrayList();
	}

	/**
	 * contains compares with equals, so a listener equal to one already present is not added
	 * again.
	 */
	public final void addLifecycleListener(LifecycleListener listener)
    {
		if(!listeners.contains(listener))
			listeners.add(listener);
    }

    public final void removeLifecycleListener(LifecycleListener lifecyclelistener)
    {
        listeners.remove(lifecyclelistener);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Walks the listeners without notifying them.
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();)
            iterator.next();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LifecycleListener lifecyclelistener;
        // The loop's update clause calls the listener that the body just fetched, so each listener
        // is notified right after it is read.
        for(Iterator iterator = listeners.iterator(); iterator.hasNext(); lifecyclelistener.onHostDestroy())
            lifecyclelistener = (LifecycleListener)iterator.next();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleListener lifecyclelistener;
        for(Iterator iterator = listeners.iterator(); iterator.hasNext(); lifecyclelistener.onHostStart())
            lifecyclelistener = (LifecycleListener)iterator.next();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LifecycleListener lifecyclelistener;
        for(Iterator iterator = listeners.iterator(); iterator.hasNext(); lifecyclelistener.onHostStop())
            lifecyclelistener = (LifecycleListener)iterator.next();

    }

}

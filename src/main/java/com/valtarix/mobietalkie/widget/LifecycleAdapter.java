package com.valtarix.mobietalkie.widget;

/**
 * Empty implementations, so subclasses override only the events they need.
 */
public class LifecycleAdapter
	implements LifecycleListener
{
	
	@Override
	public void onHostDestroy()
    {
    }

    @Override
    public void onHostStart()
    {
    }

    @Override
    public void onHostStop()
    {
    }

}

/*
 * Keeps WelcomeActivity.lastLocation set to the latest fix this LocationListener receives.
 * Provider enable, disable and status callbacks do nothing.
 */
package com.valtarix.mobietalkie.act;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

//WelcomeActivity所获取位置信息的更新监听器
final class LocationUpdateListener implements LocationListener
{
	private WelcomeActivity activity;
	
	LocationUpdateListener(WelcomeActivity welcomeActivity)
	{
		this.activity = welcomeActivity;
	}
	
	public final void onLocationChanged(Location location)
	{
		// Each fix replaces the last one, so only the most recent location is kept.
		this.activity.lastLocation = location;
	}

	public final void onProviderDisabled(String s) { }

	public final void onProviderEnabled(String s) { }

	public final void onStatusChanged(String s, int i, Bundle bundle) { }

}

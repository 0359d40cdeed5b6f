/*
 * Passes each new location fix to SelectLocationActivity.updateLocation and ignores provider
 * enable, disable and status changes.
 */
package com.valtarix.mobietalkie;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {
	 
	private SelectLocationActivity activity;

		
		LocationUpdateListener(SelectLocationActivity activity){
			this.activity = activity;
		}
	    @Override
		public final void onLocationChanged(Location loc) {
			// The activity registers this listener with the location service and turns the fix
			// into its currentPoint.
			activity.updateLocation(loc);
		}

		@Override
		public final void onProviderDisabled(String provider) {
		}

		@Override
		public final void onProviderEnabled(String provider) {
		}

		@Override
		public final void onStatusChanged(String provider, int status, Bundle extras) {
		}

}

package com.valtarix.mobietalkie.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkStatus {

	/** @fn public static boolean isWifiConnected(Context context) {
	 *  @brief checks whether device is connected to a Wifi network
	 *  @param Context context
	 */
	public static boolean isWifiConnected(Context context) {

		// Returns true only when Wi-Fi is both available and connected. A null manager gives
		// false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			// Wifi connect
			try {
				NetworkInfo networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo.isAvailable() && networkInfo.isConnected()) {
					return true;
				}
			} catch (Exception e) {
			}

		}
		return false;
	}

	/** @fn public static boolean isMobileConnected(Context context) {
	 *  @brief checks whether device is connected to a cellular network
	 */
	public static boolean isMobileConnected(Context context) {

		// Same rule as the Wi-Fi check, applied to the mobile network type. Missing hardware or a
		// null manager gives false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			try {
				NetworkInfo networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo.isAvailable() && networkInfo.isConnected()) {
					return true;
				}
			} catch (Exception e) {

			}
		}
		return false;
	}

}

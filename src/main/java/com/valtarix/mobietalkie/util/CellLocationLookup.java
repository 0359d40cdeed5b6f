/*
 * Looks up the latitude and longitude of the serving GSM cell. It reads the cell ID, the area code
 * and the operator's country and network codes from the telephony service, posts them as JSON to
 * Google's location service, and copies the latitude and longitude strings of the reply's
 * "location" object into the returned map. Because the return sits in the finally block, failures
 * inside the request leave the map empty or partly filled instead of throwing.
 */
package com.valtarix.mobietalkie.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/** @class CellLocationLookup
 * @brief
 * Finds the latitude and longitude coordinates for the current
 * cell tower the phone using is connected to
 */
public final class CellLocationLookup {

	/** @fn public static HashMap lookupCellLocation(Context context) 
	 *  @param Context context 
	 *  @return hashmap containing longitude and latitude
	 */
	public static HashMap lookupCellLocation(Context context){
		HashMap hashMap = new HashMap();
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The cast and the reads before the try are outside the catch, so an exception here
		// reaches the caller, for example from a cell location that is not GSM or a short operator
		// string.
		GsmCellLocation gsmCellLocation = (GsmCellLocation) manager
				.getCellLocation();
		int cellid = gsmCellLocation.getCid();
		int locationCode = gsmCellLocation.getLac();
		// The operator string starts with the three-digit country code, and the next two
		// characters are taken as the network code; for "12345" this gives 123 and 45.
		int mobileCountryCode = Integer.valueOf(manager.getNetworkOperator()
				.substring(0, 3));
		int mobileNetworkCode = Integer.valueOf(manager.getNetworkOperator()
				.substring(3, 5));
		try {
			// Build the request for the Google location service
			JSONObject holder = new JSONObject();
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			holder.put("request_address", true);
			JSONArray array = new JSONArray();
			JSONObject data = new JSONObject();
			data.put("cell_id", cellid);
			data.put("location_area_code", locationCode);
			data.put("mobile_country_code", mobileCountryCode);
			data.put("mobile_network_code", mobileNetworkCode);
			array.put(data);
			holder.put("cell_towers", array);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(
					"http://www.google.com/loc/json");
			StringEntity query = new StringEntity(holder.toString());
			postRequest.setEntity(query);
			HttpResponse response = httpClient.execute(postRequest);
			HttpEntity entity = response.getEntity();

			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(entity.getContent()));
			StringBuffer strBuff = new StringBuffer();
			String result = null;
			while ((result = buffReader.readLine()) != null) {
				strBuff.append(result);

			}
			JSONObject jsonObject = new JSONObject(strBuff.toString());
			JSONObject subObject = new JSONObject(jsonObject
					.getString("location"));
			// Latitude is stored before longitude, so if reading longitude fails the map holds
			// only latitude.
			hashMap.put("latitude", subObject.getString("latitude"));
			hashMap.put("longitude", subObject.getString("longitude"));

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Return HashMap
			return hashMap;

		}

	}

}

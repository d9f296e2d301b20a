/*
 * Parses roaming hotspot results from "response.numFound" and "response.docs" into an ArrayList of
 * Hotspots. The total is overwritten per call and entries append to the instance's list, so
 * reusing one instance accumulates results.
 */
package com.daltator.wififree.parsers;

import com.daltator.wififree.models.Hotspot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSpotRoamingJSONParser {

	int numHotspots = 0;
	ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
	
	private static final String LOCATION_COUNTRY_NAME_KEY = "location_country_name";

	public void parseHotSpots(String data) throws JSONException{
		JSONObject rootObj = new JSONObject (data);
		JSONObject responseObj = rootObj.getJSONObject("response");
		numHotspots = responseObj.getInt("numFound");
		JSONArray docsArray = responseObj.getJSONArray("docs");
		for(int i=0; i<docsArray.length(); i++){
			hotspots.add(parseHotSpot(docsArray.getJSONObject(i)));
		}
	}
	
	public int getNumHotspots() {
		return numHotspots;
	}

	public ArrayList<Hotspot> getHotSpotsList() {
		return hotspots;
	}

	public Hotspot parseHotSpot(JSONObject obj) throws JSONException{
		Hotspot hotSpot = new Hotspot(obj.getDouble("latitude"), obj.getDouble("longitude"));
		hotSpot.setId(obj.getString("id"));
		// Both the NAS name and the address are filled from the single "address" key.
		hotSpot.setNasName(obj.getString("address"));
		hotSpot.setAddress(obj.getString("address"));
		hotSpot.setSsid(obj.getString("ssid"));
		hotSpot.setLatitude(obj.getDouble("latitude"));
		hotSpot.setLongitude(obj.getDouble("longitude"));
		// Country name is optional and sets the locale only when present.
		if(obj.has(LOCATION_COUNTRY_NAME_KEY)){
			hotSpot.setLocale(obj.getString(LOCATION_COUNTRY_NAME_KEY));
		}
		return hotSpot;
	}

}

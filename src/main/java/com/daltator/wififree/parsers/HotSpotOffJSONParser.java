/*
 * Parses the same "response"/"docs" layout into a Vector of Hotspots that carry activity, rating,
 * description, hostname and roaming values. Input comes either as a string or as a whole UTF-8
 * stream read into one string. Results append to the instance's list and the count is replaced on
 * each call.
 */
package com.daltator.wififree.parsers;

import com.daltator.wififree.models.Hotspot;

import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSpotOffJSONParser{

	int numHotspots = 0;
	Vector<Hotspot> hotspots = new Vector<Hotspot>();
	
	public void parseHotSpots(String data) throws JSONException{
		JSONObject rootObj = new JSONObject (data);
		JSONObject responseObj = rootObj.getJSONObject("response");
		numHotspots = responseObj.getInt("numFound");
		JSONArray docsArray = responseObj.getJSONArray("docs");
		for(int i=0; i<docsArray.length(); i++){
			hotspots.add(parseHotSpot(docsArray.getJSONObject(i)));
		}
	}
	
	public void parseHotSpots(InputStream is) throws JSONException{
		// read the whole stream as text
		Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
		// An empty stream becomes the empty string, which the JSONObject constructor rejects with
		// a JSONException.
		String data = scanner.hasNext() ? scanner.next() : "";
		parseHotSpots(data);
	}
	
	public int getNumHotspots() {
		return numHotspots;
	}

	public Vector<Hotspot> getHotSpotsList() {
		return hotspots;
	}

	/**
	 * Every key read here is required, "daysAgo" included: a missing one throws JSONException and
	 * stops the whole batch, leaving earlier hotspots in the list.
	 */
	public Hotspot parseHotSpot(JSONObject obj) throws JSONException{
		Hotspot hotSpot = new Hotspot(obj.getDouble("latitude"), obj.getDouble("longitude"));
		hotSpot.setId(obj.getString("id"));
		hotSpot.setSsid(obj.getString("ssid"));
		hotSpot.setActive(obj.getBoolean("active"));
		obj.getString("daysAgo");
		hotSpot.setRating(obj.getLong("rating"));
		hotSpot.setCoordenadas(obj.getString("coordenadas"));
		hotSpot.setDescription(obj.getString("description"));
		hotSpot.setHostname(obj.getString("hostname"));
		hotSpot.setLatitude(obj.getDouble("latitude"));
		hotSpot.setLongitude(obj.getDouble("longitude"));
		hotSpot.setRoaming(obj.getInt("roaming"));
		return hotSpot;
	}

}

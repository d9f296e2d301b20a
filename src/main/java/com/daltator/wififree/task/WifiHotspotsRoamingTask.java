/*
 * Fetches roaming hotspots, from a bundled JSON asset on the calling thread or asynchronously from
 * a web service. Each entry becomes a Hotspot tagged type 1, and the list is saved as the roaming
 * hotspots in the database. startTask chooses the source, and both paths end in processResult. No
 * observer callback is made in this class.
 */
package com.daltator.wififree.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.daltator.wififree.R;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.request.GsonResponseHandler;
import com.daltator.wififree.request.Network;
import com.daltator.wififree.request.responseModels.HotspotsOriginalModel;
import com.daltator.wififree.request.responseModels.RoamingHotspotsFullResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class WifiHotspotsRoamingTask {
	
	
	private final ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>(5000);
	private final TaskObserver observer;
	private final Context context;
	private boolean initializeFromLocalData = true;
	
	
	public WifiHotspotsRoamingTask(Context context,
			TaskObserver observer) {
		this.context = context;
		this.observer = observer;
		this.initializeFromLocalData=false;
	}
	
	public WifiHotspotsRoamingTask(Context context,
			TaskObserver observer, boolean initializeFromLocalData) {
		this.context = context;
		this.observer = observer;
		this.initializeFromLocalData = initializeFromLocalData;
        
	}

	
	public void startTask() {
		// The local path reads and parses on the calling thread. Any exception leaves response
		// null, and then nothing is stored. Only a response that reports more than zero results is
		// processed.
		if (initializeFromLocalData) {
			RoamingHotspotsFullResponse response = null;
			try {
				response = getResponseFromLocalFile();
			} catch (Exception e) {
			}
			if (response != null) {
				if (response.getResponse().getNumFound()>0) {
					processResult(response);
				}
			}
		} else {

			// GsonResponseHandler parses the body into RoamingHotspotsFullResponse. If parsing
			// yields the raw string instead, the cast in onSuccess throws, and GsonResponseHandler
			// turns that into a failure that ends in onFailure(-1, -1), which does nothing here.
			Network.sendRequestGet(context.getString(R.string.roamingHotspotsUrl), context,
					new GsonResponseHandler(RoamingHotspotsFullResponse.class) {
						@Override
						public void onSuccess(Object entity) {
							RoamingHotspotsFullResponse response = (RoamingHotspotsFullResponse) entity;
							processResult(response);
						}
						@Override
						public void onFailure(int httpStatus, int errorCode) {

						}
					});
		}
	}
	
	
	/**
	 * Called from both paths of startTask. Each converted hotspot is tagged type 1, which
	 * MapHotspotsManager draws with the roaming pin.
	 */
	protected void processResult(RoamingHotspotsFullResponse response) {
		ArrayList<HotspotsOriginalModel> roamingList;
		roamingList = response.getResponse().getDocs();
		ArrayList<Hotspot> hotspotsList = getHotspotsFromRoamingList(roamingList);
		for (Hotspot item : hotspotsList) {
			item.setType(1);
		}
		storeRoamingHotspotsInDDBB(hotspotsList);
	}

	
	private ArrayList<Hotspot> getHotspotsFromRoamingList(
			ArrayList<HotspotsOriginalModel> list) {
		ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
		for (int i = 0; i < list.size(); i++) {
			hotspots.add(convertOriginalRoamingModelToHotspot(list.get(i)));
		}
		return hotspots;
	}

	private Hotspot convertOriginalRoamingModelToHotspot(
			HotspotsOriginalModel roamingPoint) {
		Hotspot hp = new Hotspot(roamingPoint.getLatitude(),
				roamingPoint.getLongitude());
		// Every converted hotspot is marked active.
		hp.setActive(true);
		hp.setAddress(roamingPoint.getAddress());
		// Coordinates are stored as "longitude,latitude". For example, longitude -3.7 and latitude
		// 40.4 give "-3.7,40.4".
		hp.setCoordenadas(roamingPoint.getLongitude() + "," + roamingPoint.getLatitude());
		hp.setHostname(roamingPoint.getHostname());
		hp.setId(roamingPoint.getId());
		hp.setLatitude(roamingPoint.getLatitude());
		hp.setLongitude(roamingPoint.getLongitude());
		hp.setSsid(roamingPoint.getSsid());
		return hp;
	}

	
	public void storeRoamingHotspotsInDDBB(ArrayList<Hotspot> hotspots) {
		// A null or empty list is ignored, so the stored roaming hotspots are left as they were.
		if (hotspots != null && hotspots.size() > 0) {
			if (!DALTATORDataBaseManager.hasBeenInitialized()) {
				DALTATORDataBaseManager.initialize(context);
			}
			DALTATORDataBaseManager.getInstance().setRoamingHotspots(hotspots);
		}
		
	}
	
	private RoamingHotspotsFullResponse getResponseFromLocalFile()
			throws IOException {
		// Reads roamingHotspots.json as UTF-8 and lets Gson map it onto the response model. The
		// finally block closes the reader, which also closes the asset stream.
		InputStream is = context.getAssets().open("roamingHotspots.json");
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		try {
			Type responseType = new TypeToken<RoamingHotspotsFullResponse>() {}.getType();
			Gson gson = new Gson();
			return gson.fromJson(reader, responseType);
		} finally {
			reader.close();
		}
	}

}

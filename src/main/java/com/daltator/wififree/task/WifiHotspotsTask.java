/*
 * Loads a list of hotspots, either from the bundled asset "hotspots.json" parsed with Gson or from
 * a GET request to a URL built from two string resources. Both sources end in processResult, which
 * turns each record into a Hotspot tagged with type 0 and hands the list to the database manager.
 * It then starts the cluster task and the roaming task, passing on the same source flag and
 * observer. A failed network request is reported to the observer as a network error. With the
 * two-argument constructor, the bundled asset is read.
 */
package com.daltator.wififree.task;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.daltator.wififree.R;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.models.HotspotOldDaltator;
import com.daltator.wififree.request.GsonResponseHandler;
import com.daltator.wififree.request.Network;
import com.daltator.wififree.request.responseModels.HotspotsOldDaltatorFullResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Class in charge of calling the old REST service for DALTATOR hotspots and convert them into a unified list.
 */
public class WifiHotspotsTask {

    private ArrayList<Hotspot> points;
    private final Context context;
    private final ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>(5000);
    private final TaskObserver observer;
    private Exception exception;
    private boolean initializeFromLocalData = true;

    public WifiHotspotsTask(Context context, TaskObserver observer){
        this.context = context;
        this.observer = observer;
        this.initializeFromLocalData = true;
    }

    /**
     * loadFromFile picks the data source and is passed on to the cluster and roaming tasks that
     * processResult starts.
     */
    public WifiHotspotsTask(Context context, TaskObserver observer,
                            boolean loadFromFile){
        this.context = context;
        this.observer = observer;
        this.initializeFromLocalData = loadFromFile;
    }

    @SuppressLint("NewApi")
    public void startTask(){

        if (initializeFromLocalData){

            HotspotsOldDaltatorFullResponse loadedData = null;
            // If opening or parsing the asset throws, loadedData stays null and nothing more
            // happens on this path, not even a call to the observer.
            try {
                loadedData = getResponseFromLocalFile();
            } catch (Exception e) {
            }
            // A response whose getNumFound is zero is skipped, so nothing is stored and no
            // follow-up task starts.
            if (loadedData != null &&
                    loadedData.getResponse().getNumFound() > 0){
                processResult(loadedData);
            }

        } else {

            // The base URL and the query parameters come from separate string resources and are
            // joined with no separator.
            String url = context.getString(R.string.hotspotsUrl) +
                    context.getString(R.string.hotspotsUrlParams);

            // Only onSuccess continues the chain; a failed request stores nothing, starts no
            // cluster task and is reported to the observer as a network error.
            Network.sendRequestGet(url, context, new GsonResponseHandler(HotspotsOldDaltatorFullResponse.class) {
                @Override
                public void onSuccess(Object entity) {
                    HotspotsOldDaltatorFullResponse response = (HotspotsOldDaltatorFullResponse) entity;
                    processResult(response);
                }

                @Override
                public void onFailure(int statusCode, int serverErrorCode) {
                    // The HTTP status and server error codes are dropped; the observer gets only
                    // the network-error constant, with null for the other arguments.
                    observer.taskError(null, TaskObserver.STATUS_ERROR_NETWORK, null);
                }
            });
        }
    }

    /**
     * The asset is decoded as UTF-8. Closing the JsonReader in finally also closes the reader and
     * stream beneath it, whether parsing succeeds or throws.
     */
    private HotspotsOldDaltatorFullResponse getResponseFromLocalFile() throws IOException{

        // Open up the JSON file for parsing
        InputStream inputStream = context.getAssets().open("hotspots.json");

        // Parse the JSON using JSONReader
        JsonReader jReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            Type type = new TypeToken<HotspotsOldDaltatorFullResponse>(){}.getType();

            Gson gson = new Gson();
            return gson.fromJson(jReader, type);
        } finally {
            jReader.close();
        }
    }

    /**
     * The order is convert, tag, store, then start the cluster task and then the roaming task,
     * each only after the store call has returned.
     */
    protected void processResult(HotspotsOldDaltatorFullResponse response) {
        ArrayList<HotspotOldDaltator> oldHotspotsList = response.getResponse().getDocs();
        ArrayList<Hotspot> hotspotsList = getHotspotsFromList(oldHotspotsList);
        for (Hotspot hotspot : hotspotsList) {
            hotspot.setType(0);
        }
        storeHotspotsInDDBB(hotspotsList);
        new WifiHotspotsClusterTask(context, observer, initializeFromLocalData).startTask();
        new WifiHotspotsRoamingTask(context, observer, initializeFromLocalData).startTask();
    }

    /**
     * Keeps both order and count: one Hotspot per record, in list order.
     */
    private ArrayList<Hotspot> getHotspotsFromList(ArrayList<HotspotOldDaltator> list){

        ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();

        for (int i = 0; i < list.size(); i++){
            hotspots.add(convertOriginalModelToHotspot(list.get(i)));
        }

        return hotspots;
    }

    private Hotspot convertOriginalModelToHotspot(HotspotOldDaltator oldHotspot) {

        Hotspot hp = new Hotspot(oldHotspot.getLatitude(), oldHotspot.getLongitude());

        hp.setActive(true);
        hp.setAddress(oldHotspot.getLocationAddress());
        // The coordinates string puts longitude first, e.g. latitude 40.4 and longitude -3.7 give
        // "-3.7,40.4".
        hp.setCoordenadas(oldHotspot.getLongitude()+","+oldHotspot.getLatitude());
        hp.setHostname(oldHotspot.getHostname());
        hp.setId(oldHotspot.getId());
        hp.setLatitude(oldHotspot.getLatitude());
        hp.setLongitude(oldHotspot.getLongitude());
        hp.setSsid(oldHotspot.getSSID());

        return hp;
    }

    /**
     * A null or empty list leaves the database untouched. Otherwise the database manager is set up
     * with this context on first use, before the list is handed to it.
     */
    public void storeHotspotsInDDBB(ArrayList<Hotspot> hotspots){

        if (hotspots != null && hotspots.size() > 0){

            if (!DALTATORDataBaseManager.hasBeenInitialized()) {
                DALTATORDataBaseManager.initialize(context);
            }
            DALTATORDataBaseManager.getInstance().setHotspots(hotspots);
        }
    }

}

/*
 * Loads the default hotspot list in the background, from a bundled asset or from a web service,
 * parses it and tags every entry as type 3. On the UI thread it then stores the list in the
 * database and records the update time in preferences. The outcome goes to the TaskObserver:
 * taskCompleted on success, taskError with STATUS_ERROR_INTERNAL and the caught exception on
 * failure, and taskCancelled on cancellation.
 */
package com.daltator.wififree.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.daltator.wififree.R;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.parsers.HotSpotJSONParser;
import com.daltator.wififree.utils.DefaultRestConnector;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;

public class WifiHotspotsClusterTask extends AsyncTask<Void, Integer, Integer> {
	
	
	
	private final ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>(5000);
	private final TaskObserver observer;
	private final Context context;
	/**
	 * The two-argument constructor sets this to false, so the service is used unless the caller
	 * asks for local data.
	 */
	private boolean initializeFromLocalData = true;

	private Exception exception;

	ArrayList<Hotspot> points;
	

	@SuppressLint("NewApi")
	public void startTask(){
		Ln.d("Starting CLUSTER TASK");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
		    execute();
		}
	}
	
	public WifiHotspotsClusterTask(Context context,
			TaskObserver observer) {
		this.context = context;
		this.observer = observer;
		this.initializeFromLocalData=false;
	}
	
	public WifiHotspotsClusterTask(Context context,
			TaskObserver observer,boolean initializeFromLocalData) {
		this.context = context;
		this.observer = observer;
		this.initializeFromLocalData=initializeFromLocalData;
	}

	@Override
    protected Integer doInBackground(Void... notUsed) {
		
		Integer result = null;
		try {

			String stringData;
			if (initializeFromLocalData) {
				stringData = getDataStringFromLocalFile();
			} else {
				stringData = getDataStringFromService();
			}
			// Empty data means there is nothing to update. points stays null but the status is
			// still STATUS_OK, so onPostExecute skips the store and still reports completion.
			if (stringData.length() > 0 && !stringData.equals("")) {
				points = parseDefaultDaltatorHotspotsFromString(stringData, context);
			} else {
				Ln.v(null, "SSIDs currently UP TO DATE");
			}
			result = TaskObserver.STATUS_OK;
		} catch (Exception e) {
			Ln.e(e, "Error downloading hotspots.");
			exception = e;
			result = TaskObserver.STATUS_ERROR_INTERNAL;
		}

		return result;
    	
    }

    @Override
    protected void onPostExecute(Integer status) {

    	if (status.intValue() == TaskObserver.STATUS_OK) {


			// Only a non-empty list replaces the stored defaults and refreshes hotspotsLastUpdate,
			// stored in milliseconds since the epoch.
			if (points != null && points.size() > 0) {

				// The database manager is initialized on demand before its singleton is used.
				if (!DALTATORDataBaseManager.hasBeenInitialized()) {
					DALTATORDataBaseManager.initialize(context);
				}
				DALTATORDataBaseManager.getInstance().setDefaultHotspots(points);
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("hotspotsLastUpdate",
						System.currentTimeMillis());
				editor.commit();

			}

			if (observer != null) {
				observer.taskCompleted(this, null);
			}

		} else {
			// An error is reported only when the task was not cancelled.
			if (!isCancelled()) {
				if (observer != null) {
					observer.taskError(this, status, exception);
				}
			}
		}
    }
    
	private String getDataStringFromService()
			throws URISyntaxException {

		// The URL is the base hotspots URL from resources followed by the default parameters
		// string. The response body is converted to a string with the platform default charset.
		URI url = new URI(context.getString(R.string.hotspotsUrl)
				+ context.getString(R.string.defaultHotspotsUrlParams));
		ByteArrayOutputStream result = DefaultRestConnector.performGet(url);
		return result.toString();
	}

	private String getDataStringFromLocalFile() throws IOException {
		// Reads the bundled default_hotspots.dat asset as a single string.
		InputStream is = context.getAssets().open("default_hotspots.dat");
		return Utils.getStringFromInputStream(is);
	}

    @Override
    protected void onProgressUpdate(Integer... values) {
    	if (observer != null) {
    		observer.taskProgress(this, values[0]);
    	}
    }

    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	if (observer != null) {
    		observer.taskCancelled(this);
    	}
    }
    
	
	/**
	 * Static, so parsing can be used without running a task. Every parsed hotspot gets type 3,
	 * while WifiHotspotsRoamingTask tags its entries as type 1.
	 */
	public static ArrayList<Hotspot> parseDefaultDaltatorHotspotsFromString(String response, Context context) throws JSONException {

		HotSpotJSONParser parser = new HotSpotJSONParser();
		parser.parseHotSpots(response);
		ArrayList<Hotspot> points = parser.getHotSpotsList();
		for (Hotspot item : points) {
			item.setType(3);
		}
		return points;

	}
}

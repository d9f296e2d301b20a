/*
 * Downloads the roaming SSID list in the background and, when it differs from the stored one,
 * saves it on the UI thread. doInBackground reads the stored MD5 and sends it as a query parameter
 * when there is one. It then parses the response and reduces the outcome to a status code.
 * onPostExecute acts only on STATUS_LIST_UPDATED, handing the list and its new MD5 to the database
 * manager.
 */
package com.daltator.wififree.library.ssids;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.daltator.wififree.library.R;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.http.DefaultRestConnector;
import com.daltator.wififree.library.models.SSIDSRoamingData;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.utils.Ln;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

public class SSIDsRequestTask extends AsyncTask<Void, Integer, Integer> {
	
	public static final int STATUS_WORKING = 1;
	public static final int STATUS_NO_UPDATE_NEEDED = 2;
	public static final int STATUS_LIST_UPDATED = 3;
	
	public static final int STATUS_UNKNOWN_ERROR = 4;
	public static final int STATUS_ERROR_DATA = 5;
	public static final int STATUS_ERROR_URL = 6;
	public static final int STATUS_ERROR_CONNECTION = 7;
	

	private SSIDSRoamingData ssidsData;
	private Context context;
	
	private int status = STATUS_WORKING;

	public SSIDsRequestTask(Context context) {

		this.context = context;
	}

	/**
	 * Inicia el task
	 */
	@SuppressLint("NewApi")
	public void startTask() {

		// On API 11 and up the task runs on the shared thread pool instead of the default
		// executor; below 11 only execute() is available.
		if (Build.VERSION.SDK_INT >= 11) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			this.execute();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int returnedCode = STATUS_UNKNOWN_ERROR;
		try {
			SSIDRoamingParser ssidsRoamingParser = new SSIDRoamingParser();
			String url = "";

			// getStringValue returns "" when no MD5 is stored, and then the plain service URL is
			// requested. Otherwise the stored value is appended, so a stored abc gives
			// service?ssidsMD5=abc.
			String ssidCurrentListMD5 = ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.SSIDS_MD5);

			if (ssidCurrentListMD5.equals(""))
				url = context.getString(R.string.ssidRoamingOutService);
			else
				url = context.getString(R.string.ssidRoamingOutService)
						+ "?"
						+ String.format("ssidsMD5="
								+ ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.SSIDS_MD5));
			ByteArrayOutputStream resultData;

			URI dest = new URI(url);
			
			// Lanzo la petición y obtengo el resultado en un buffer
			resultData = DefaultRestConnector.performGet(dest);
			// creamos el objeto de los datos
			ssidsData = ssidsRoamingParser.parseSSIDsRoaming(resultData.toString());
			// No update when parsing gives null (a "{}" body or no SSIDs) or when the returned MD5
			// equals the stored one. A response without ssidsMD5 parses to "", so it counts as an
			// update whenever an MD5 is stored.
			if (ssidsData == null || ssidsData.ssids.size()==0 || ssidCurrentListMD5.equals(ssidsData.ssidsMD5)) {
				returnedCode = STATUS_NO_UPDATE_NEEDED;

			} else {
				returnedCode = STATUS_LIST_UPDATED;
			}

		} catch (URISyntaxException e) {
			// URL and JSON errors get their own codes; any other exception, from the request or
			// elsewhere, also yields STATUS_ERROR_DATA.
			returnedCode = STATUS_ERROR_URL;
			Ln.e(e, "SSIDsRequestTask: URISyntaxException: ");
		} catch (JSONException e) {
			returnedCode = STATUS_ERROR_DATA;
			Ln.e(e, "SSIDsRequestTask: JSONException: ");
		} catch (Exception e) {
			returnedCode = STATUS_ERROR_DATA;
			Ln.e(e, "SSIDsRequestTask: Exception: ");
		}
		return returnedCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// Runs on the UI thread; ssidsData is non-null whenever the result is STATUS_LIST_UPDATED.
		if (result == STATUS_LIST_UPDATED) {
			Ln.d("SSIDsRest STATUS = UPDATE REQUIRED");
			// Hands the new list and its MD5 to the database manager; the other results change
			// nothing here.
			GOWEXSSIDsDataBaseManager.setSSIDs(ssidsData.ssids,
					ssidsData.ssidsMD5);

		} else if (result == STATUS_ERROR_DATA || result == STATUS_ERROR_URL
				|| result == STATUS_ERROR_CONNECTION || status == STATUS_UNKNOWN_ERROR){

		} else if (result == STATUS_NO_UPDATE_NEEDED) {
		}

	}
}

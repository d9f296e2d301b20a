package com.daltator.wififree.library.ssids;

import com.daltator.wififree.library.models.SSIDModel;
import com.daltator.wififree.library.models.SSIDSRoamingData;
import com.daltator.wififree.utils.Ln;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSIDRoamingParser {

	private static final String USER_NAME_PATTERN_KEY = "userNamePattern";
	private static final String USER_NAME_FIELD_KEY = "userNameField";
	private static final String PASSWORD_FIELD_KEY = "passwordField";
	private static final String SSIDS_MD5_KEY = "ssidsMD5";

	/**
	 * Parsea la respuesta JSON del servicio de SSIDs en roaming.
	 * 
	 * @param jsonString
	 *            Cadena con los datos JSON obtenidos en la respuesta al Rest.
	 * @return Los datos de los SSIDs, o null si la respuesta está vacía, no
	 *         contiene SSIDs o se produce un error al parsearlos.
	 * 
	 * @throws JSONException
	 *             Si el texto no es un objeto JSON válido.
	 */
	public SSIDSRoamingData parseSSIDsRoaming(String jsonString)
			throws JSONException {
		SSIDSRoamingData ssidsRoamingData = null;

		// Only an exact "{}" after trimming counts as empty and returns null; a null string throws
		// NullPointerException.
		if (!jsonString.trim().equals("{}")) {
			ssidsRoamingData = new SSIDSRoamingData();
			// An unparsable body throws JSONException to the caller, unlike the errors caught
			// below.
			JSONObject jObject = new JSONObject(jsonString);
			String ssidsMD5 = "";

			// The MD5 is optional; when absent it stays an empty string.
			if (jObject.has(SSIDS_MD5_KEY)) {
				ssidsMD5 = jObject.getString(SSIDS_MD5_KEY);
				Ln.d("The SSIDs Roaming contains the SSIDs MD5 " + ssidsMD5);
			}

			ssidsRoamingData.ssidsMD5 = ssidsMD5;

			// Any failure here, even in a single element, discards the whole result and returns
			// null.
			try {
				ssidsRoamingData.ssids = new Vector<SSIDModel>();
				JSONArray ssidsArray = jObject.getJSONArray("ssids");

				int numSSIDS = ssidsArray.length();

				for (int i = 0; i < numSSIDS; i++) {
					// Each array entry wraps its fields in an "ssid" object.
					JSONObject element = ssidsArray.getJSONObject(i).getJSONObject(
							"ssid");
					SSIDModel newSSID = parseSSID(element);
					ssidsRoamingData.ssids.add(newSSID);
				}

			} catch (Exception e) {
				ssidsRoamingData = null;
				Ln.e(e, "SSIDRoamingParser: Error while parsing.");
			}

			// An empty "ssids" array also yields null.
			if (ssidsRoamingData != null && ssidsRoamingData.ssids != null
					&& ssidsRoamingData.ssids.size() <= 0) {
				ssidsRoamingData = null;
			}
		}

		return ssidsRoamingData;
	}

	public SSIDModel parseSSID(JSONObject jsonObject) throws JSONException {

		SSIDModel newSSID = new SSIDModel();

		// name, isDALTATOR and protocol are required; the optional fields below stay null when
		// absent.
		newSSID.name = jsonObject.getString("name");
		newSSID.isDaltator = jsonObject.getBoolean("isDALTATOR");
		newSSID.protocol = jsonObject.getString("protocol");

		if (jsonObject.has(USER_NAME_PATTERN_KEY)) {
			newSSID.userNamePattern = jsonObject
					.getString(USER_NAME_PATTERN_KEY);
		}

		if (jsonObject.has(USER_NAME_FIELD_KEY)) {
			newSSID.userNameField = jsonObject.getString(USER_NAME_FIELD_KEY);
		}

		if (jsonObject.has(PASSWORD_FIELD_KEY)) {
			newSSID.passwordField = jsonObject.getString(PASSWORD_FIELD_KEY);
		}

		return newSSID;
	}
}

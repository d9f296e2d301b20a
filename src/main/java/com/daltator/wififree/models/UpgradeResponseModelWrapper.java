/*
 * Parses an upgrade check reply and keeps its outcome. A status of "ok" means the version matches,
 * and the model gets an empty message and URL with no forced update. Any other status reads
 * message, urlToUpdate and forceUpdate from the info object. The three flat fields then copy the
 * model's values.
 */
package com.daltator.wififree.models;

import com.daltator.wififree.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeResponseModelWrapper
{
	private UpgradeResponseModel responseM;
	private boolean forceUpgrade;
	private String storeURL;
	private String msg;
	private boolean versionMatches;
	
	public UpgradeResponseModel getResponseM()
	{
		return responseM;
	}
	
	public void setResponseM(UpgradeResponseModel responseModel)
	{
		responseM = responseModel;
	}
	
	public void parseUpgradeResponse(String response) throws JSONException
	{
		Ln.v("Parsing: "+response);
		JSONObject responseJo = new JSONObject(response);
		
		String status = responseJo.getString("status");
		
		versionMatches = status.equals("ok");
		
		if (!versionMatches)
		{
			// A missing key throws JSONException to the caller. If info is missing, versionMatches
			// has already changed while the other fields keep their old values.
			JSONObject info = responseJo.getJSONObject("info");
			responseM = new UpgradeResponseModel(false, status, info.getString("message"), info.getString("urlToUpdate"),info.getBoolean("forceUpdate"));
		}
		else
		{
			responseM = new UpgradeResponseModel(false, status, "", "", false);
		}
		forceUpgrade = responseM.isForceUpdate();
		storeURL = responseM.getUrlToUpdate();
		msg = responseM.getMessage();
		
	}
	
	public boolean getVersionMatchesServer()
	{
		return this.versionMatches;
	}
	
	public boolean getForceUpgrade()
	{
		return forceUpgrade;
	}
	
	public String getStoreURL()
	{
		return storeURL;
	}
	
	public String getMsg()
	{
		return msg;
	}
}

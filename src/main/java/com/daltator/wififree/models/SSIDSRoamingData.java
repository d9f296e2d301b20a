/*
 * Roaming SSID entries plus a ssidsMD5 string; getSSIDsAsStringList copies the names in vector
 * order and needs ssids set.
 */
package com.daltator.wififree.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SSIDSRoamingData
{
	public Vector<SSIDModel> ssids;
	public String ssidsMD5;
	
	public List<String> getSSIDsAsStringList()
	{
		List<String> ret = new ArrayList<String>();
		for (SSIDModel aSSID : ssids)
			ret.add(aSSID.name);
		return ret;
	}
}

/*
 * Holds the SSID entries parsed from the roaming response and that list's MD5; names can be taken
 * out in list order.
 */
package com.daltator.wififree.library.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SSIDSRoamingData {

	public Vector<SSIDModel> ssids;
	public String ssidsMD5;
	
	public List<String> getSSIDsAsStringList() {
		List<String> ssidsList = new ArrayList<String>();
		for (SSIDModel ssid : ssids) {
			ssidsList.add(ssid.name);
		}

		return ssidsList;
	}
}

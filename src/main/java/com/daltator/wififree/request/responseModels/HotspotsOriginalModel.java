package com.daltator.wififree.request.responseModels;

/**
 * One hotspot of a roaming or off reply, filled by Gson through the field names.
 */
public class HotspotsOriginalModel {
	private String id;
	private String ssid;
	private String address;
	private String hostname;
	private double latitude;
	private double longitude;
	
	public String getId() {
		return id;
	}
	public String getSsid() {
		return ssid;
	}
	public String getAddress() {
		return address;
	}
	public String getHostname() {
		return hostname;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
}

/*
 * Top-level model of the roaming hotspots response: a header plus a RoamingHotspotsResponse body,
 * which WifiHotspotsRoamingTask reads through getResponse for the result count and the entries.
 */
package com.daltator.wififree.request.responseModels;

public class RoamingHotspotsFullResponse {
	private RoamingHotspotsResponseHeader responseHeader;
	private RoamingHotspotsResponse response;
	
	public RoamingHotspotsResponseHeader getResponseHeader() {
		return responseHeader;
	}
	public void setResponseHeader(RoamingHotspotsResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}
	public RoamingHotspotsResponse getResponse() {
		return response;
	}
	public void setResponse(RoamingHotspotsResponse response) {
		this.response = response;
	}
	
	
}

/*
 * Holds a response header and a HotspotsOldDaltatorResponse body, with plain getters and setters;
 * it uses the same header type as the roaming response model.
 */
package com.daltator.wififree.request.responseModels;

public class HotspotsOldDaltatorFullResponse {
	private RoamingHotspotsResponseHeader responseHeader;
	private HotspotsOldDaltatorResponse response;
	
	public RoamingHotspotsResponseHeader getResponseHeader() {
		return responseHeader;
	}
	public void setResponseHeader(RoamingHotspotsResponseHeader responseHeader) {
		this.responseHeader = responseHeader;
	}
	public HotspotsOldDaltatorResponse getResponse() {
		return response;
	}
	public void setResponse(HotspotsOldDaltatorResponse response) {
		this.response = response;
	}
	
	
}

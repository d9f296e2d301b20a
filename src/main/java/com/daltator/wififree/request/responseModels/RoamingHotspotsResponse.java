package com.daltator.wififree.request.responseModels;

import java.util.ArrayList;

/**
 * Gson mapping target for the body of the roaming (and off) hotspots replies.
 */
public class RoamingHotspotsResponse {
	private int numFound;
	private ArrayList<HotspotsOriginalModel> docs;
	
	public int getNumFound() {
		return numFound;
	}
	public ArrayList<HotspotsOriginalModel> getDocs() {
		return docs;
	}
}

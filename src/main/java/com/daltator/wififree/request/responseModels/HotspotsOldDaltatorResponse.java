package com.daltator.wififree.request.responseModels;

import com.daltator.wififree.models.HotspotOldDaltator;

import java.util.ArrayList;

/**
 * Gson mapping target for the body of the old hotspots service: how many were found and the
 * hotspots themselves.
 */
public class HotspotsOldDaltatorResponse {
	private int numFound;
	private ArrayList<HotspotOldDaltator> docs;
	
	public int getNumFound() {
		return numFound;
	}
	public ArrayList<HotspotOldDaltator> getDocs() {
		return docs;
	}
}

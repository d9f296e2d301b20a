// Stand-in for Google Maps Android API v2 SupportMapFragment (not served by any registry); shows a plain view, no tiles.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support Fragment holding one GoogleMap; its view is an empty light-coloured area whose size
 * gives the map's visible region its shape.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(0xFFE8E4D8);
		getMap().setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getMap().setView(null);
	}
}

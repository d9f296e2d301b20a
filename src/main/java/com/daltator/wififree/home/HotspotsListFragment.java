/*
 * Shows a list of hotspots ordered by distance from the device's last known location, and opens a
 * detail dialog when a row is tapped. The owner hands the list in through setHotspotToShow.
 * onViewCreated then reads the last location once and calls loadList, which builds a
 * HotspotListAdapter over that same list. The adapter's constructor writes a distance into each
 * hotspot and sorts the list in place, so the fragment and the adapter share one order and one set
 * of distances. currentLocation is read by the adapter, the dialog and the route button, and it is
 * only assigned in onViewCreated.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.popups.AlertDialogFragment;
import com.daltator.wififree.popups.ShareDialogActivity;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HotspotsListFragment extends HomeFragment {

	private TextView locationAlert;
	private ProgressBar prgLoadList;
	private TextView nopoints;
	/**
	 * Null until setHotspotToShow is called; loadList calls size() on it, so it must be set before
	 * the view is created.
	 */
	private List<Hotspot> hotspotToShow = null;

	/**
	 * Last known fix, read once in onViewCreated; null when no enabled provider matches or the
	 * provider has no fix, and every reader checks for null.
	 */
	private volatile Location currentLocation;

	public List<Hotspot> getHotspotToShow() {
		return hotspotToShow;
	}

	/**
	 * Keeps the caller's list object itself, so the adapter's later sort also reorders the
	 * caller's list.
	 */
	public void setHotspotToShow(List<Hotspot> hotspotsToAdd) {
		this.hotspotToShow = hotspotsToAdd;
		Ln.d("Added hotspots: " + hotspotToShow.size());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Ln.d("OnCreateView");
		View myFragmentView = inflater.inflate(R.layout.fragment_hotspot_list, null);
		prgLoadList = (ProgressBar) myFragmentView.findViewById(R.id.prgLoadList);
		locationAlert = (TextView) myFragmentView.findViewById(R.id.alert);
		nopoints = (TextView) myFragmentView.findViewById(R.id.nopoints);
		return myFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Ln.d("OnViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// The location must be read before loadList, because the adapter computes every distance
		// in its constructor.
		currentLocation = getLastLocation();
		loadList();
	}

	public void loadList() {
		Ln.d("LoadList");
		// An empty list shows the no-points text and hides the location alert without building an
		// adapter; the progress bar is hidden in every branch.
		if (hotspotToShow.size() < 1) {
			nopoints.setVisibility(View.VISIBLE);
			locationAlert.setVisibility(View.INVISIBLE);
		} else if (getView() != null) {
			ListView hotspotList = (ListView) getView().findViewById(R.id.hotspot_list);
			// The adapter sorts hotspotToShow in place, which is what lets onItemClick index
			// hotspotToShow by row position.
			HotspotListAdapter adapter = new HotspotListAdapter(getActivity(), R.layout.map_hotspot_list_row, hotspotToShow);
			hotspotList.setOnItemClickListener(adapter);
			hotspotList.setAdapter(adapter);
			locationAlert.setVisibility(View.GONE);
		} else {
			Ln.d("VIEW NULL");
		}
		prgLoadList.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		Ln.d("OnResume");
		super.onResume();
	}

	/**
	 * Asks for the best enabled provider with fine accuracy and returns null when there is none;
	 * getLastKnownLocation can also return null when that provider has no cached fix.
	 */
	private Location getLastLocation() {
		// Get the location manager
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = lm.getBestProvider(crit, true);
		if (provider == null) {
			return null;
		}
		return lm.getLastKnownLocation(provider);
	}

	public class HotspotListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final List<Hotspot> hotspots;

		/**
		 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			private ImageView image;
			private TextView name;
			private TextView location;
			private TextView distance;
		}

		/**
		 * Fills in each hotspot's distance and sorts nearest first, before any row is drawn.
		 */
		public HotspotListAdapter(Context context, int id, List<Hotspot> hotspots) {
			super();
			this.hotspots = hotspots;
			int numHotspots = hotspots.size();
			Location location = null;
			if (currentLocation != null) {
				// Copies the volatile field once, so every distance in the loop uses one fix even
				// if currentLocation is reassigned meanwhile.
				location = new Location(currentLocation);
			}
			for (int i = 0; i < numHotspots; i++) {
				Hotspot hotspot = hotspots.get(i);
				if (location != null) {
					hotspot.setDistance(DaltatorUtils.distance(location.getLatitude(), location.getLongitude(), hotspot.getLatitude(), hotspot.getLongitude()));
				} else {
					// Double.MAX_VALUE marks an unknown distance and getView shows it as blank.
					// With no location every hotspot gets it, and the stable sort then keeps the
					// incoming order.
					hotspot.setDistance(Double.MAX_VALUE);
				}
			}

			Collections.sort(hotspots, new Comparator<Hotspot>() {
				@Override
				public int compare(Hotspot hotspot1, Hotspot hotspot2) {
					// Maps the difference to its sign so fractional gaps still order: for 2.5 and
					// 0.8 the difference is 1.7, it returns 1, and the 0.8 hotspot sorts first.
					double difference = hotspot1.getDistance() - hotspot2.getDistance();
					return difference < 0.0 ? -1 : (difference > 0.0 ? 1 : 0);
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the view
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.map_hotspot_list_row, null);

				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView.findViewById(R.id.hotspotrow_image);
				viewHolder.name = (TextView) convertView.findViewById(R.id.hotspotrow_name_text);
				viewHolder.location = (TextView) convertView.findViewById(R.id.hotspotrow_location_text);
				viewHolder.distance = (TextView) convertView.findViewById(R.id.hotspotrow_location_distance);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// object item based on the position
			Hotspot objectItem = hotspots.get(position);

			// assign values if the object is not null
			if (objectItem != null) {
				// Type 0 gets the plain pin, type 1 the roaming pin, and any other value the off
				// pin.
				if (objectItem.getType() == 0) {
					viewHolder.image.setImageResource(R.drawable.map_pin);
				} else if (objectItem.getType() == 1) {
					viewHolder.image.setImageResource(R.drawable.map_pin_daltator_roaming);
				} else {
					viewHolder.image.setImageResource(R.drawable.map_pin_daltator_off_s);
				}

				String ssid = objectItem.getSsid();
				// A null or empty SSID falls back to the friendHotspot string; otherwise the SSID
				// is shown in quotes.
				if (ssid != null && !ssid.equals("")) {
					viewHolder.name.setText("\"" + ssid + "\"");
				} else {
					viewHolder.name.setText(getString(R.string.friendHotspot));
				}

				double distance = objectItem.getDistance();
				// Both the unknown marker and a negative distance show as blank; only values from
				// zero up are formatted.
				if (distance == Double.MAX_VALUE) {
					viewHolder.distance.setText("");
				} else if (distance >= 0) {
					viewHolder.distance.setText(DaltatorUtils.formatLocaleDistance(distance, getActivity()));
				} else {
					viewHolder.distance.setText("");
				}

				viewHolder.location.setText(objectItem.getAddress());
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return hotspots.size();
		}

		@Override
		public Object getItem(int position) {
			return hotspots.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
			// Indexing hotspotToShow matches the rows because it is the same list this adapter
			// sorted.
			final Hotspot dialogHotspot = hotspotToShow.get(position);
			// One listener serves both the share title button and the route button, and branches
			// on the clicked view's id.
			View.OnClickListener hotspotDialogFragmentListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = view.getId();
					if (id == R.id.hotspotDialogRoute) {
						// Without a fix no route is opened and the tap does nothing.
						if (currentLocation != null) {
							// Builds a Google Maps directions URL with saddr as the device
							// position and daddr as the hotspot, e.g.
							// saddr=40.4,-3.7&daddr=41.3,2.1.
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + "saddr=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "&daddr=" + dialogHotspot.getLatitude() + "," + dialogHotspot.getLongitude()));
							startActivity(intent);
						}
					} else if (id == R.id.dialogTitleImageButton) {
						Intent intent = new Intent(getActivity(), ShareDialogActivity.class);
						String address = dialogHotspot.getAddress();
						// Only a null address is replaced with the friendHotspot text; an empty
						// one is shared as is.
						if (address == null) {
							address = getString(R.string.friendHotspot);
						}
						intent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.shareHotspotPre) + " " + address + " " + getActivity().getString(R.string.shareHotspotPost));
						startActivity(intent);
					}
				}
			};

			AlertDialogFragment hotspotDialogFragment = new AlertDialogFragment(getActivity());
			hotspotDialogFragment.setTitle(R.string.hotspot);
			hotspotDialogFragment.setIcon(R.drawable.icon_wifi_blue);
			hotspotDialogFragment.setTitleImageButton(R.drawable.icon_share, hotspotDialogFragmentListener);
			View layout = View.inflate(getActivity(), R.layout.map_hotspot_dialog, null);
			hotspotDialogFragment.setContentView(layout);
			hotspotDialogFragment.setPositiveButton(android.R.string.ok, null);

			// Unlike the list rows, only type 0 gets the map_pin logo here; every other type,
			// including 1, gets the off pin.
			if (dialogHotspot.getType() == 0) {
				((ImageView) layout.findViewById(R.id.hotspotDialogLogo)).setImageResource(R.drawable.map_pin);
			} else {
				((ImageView) layout.findViewById(R.id.hotspotDialogLogo)).setImageResource(R.drawable.map_pin_daltator_off_s);
			}

			String address = dialogHotspot.getAddress();
			// A null or empty address leaves the description view with whatever text the layout
			// gives it.
			if (address != null && !address.equals("")) {
				((TextView) layout.findViewById(R.id.hotspotDialogDescription)).setText("(" + address + ")");
			}

			String ssid = dialogHotspot.getSsid();
			if (ssid != null && !ssid.equals("")) {
				((TextView) layout.findViewById(R.id.hotspotSSID)).setText("\"" + ssid + "\"");
			}

			// Hotspot Type
			int type = dialogHotspot.getType();
			final TextView typeView = (TextView) layout.findViewById(R.id.hotspotDialogType);
			// Types 0 and 1 are both described with the daltator text and style.
			if (type == 0 || type == 1) {
				//noinspection deprecation
				typeView.setTextAppearance(getActivity(), R.style.hotspotDialogType_daltator);
				typeView.setText(getResources().getString(R.string.hotspotTypeMessage_daltator));
			} else {
				//noinspection deprecation
				typeView.setTextAppearance(getActivity(), R.style.hotspotDialogType_off);
				typeView.setText(getResources().getString(R.string.hotspotTypeMessage_off));
			}

			// Location
			TextView distance = (TextView) layout.findViewById(R.id.hotspotDialogDistance);
			// Recomputes the distance from currentLocation instead of reading the value the
			// adapter stored, and hides the view when there is no fix.
			if (currentLocation != null) {
				double distanceKM = DaltatorUtils.distance(currentLocation.getLatitude(), currentLocation.getLongitude(), dialogHotspot.getLatitude(), dialogHotspot.getLongitude());
				distance.setText(DaltatorUtils.formatLocaleDistance(distanceKM, getActivity()));
				distance.setVisibility(View.VISIBLE);
			} else {
				distance.setVisibility(View.GONE);
			}

			// The route button sits in the inflated content layout, so it is wired directly rather
			// than through the dialog's setters.
			layout.findViewById(R.id.hotspotDialogRoute).setOnClickListener(hotspotDialogFragmentListener);
			hotspotDialogFragment.show(getActivity());
		}
	}
}

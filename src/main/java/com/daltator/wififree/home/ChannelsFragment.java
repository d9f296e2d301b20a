/*
 * Shows the top-level channel list, read from channels.json in the app directory. On first run
 * that file is seeded from a locale-matched default JSON in the assets, and the stored version is
 * set to "0". The file is parsed into ChannelModel objects for the list, and a background task
 * then asks the channels service for data. When the server's version differs from the stored one,
 * the response overwrites the file and the version, and the list is rebuilt from the file without
 * a further request. Tapping a channel opens a ChannelContentFragment with its contents, or
 * returns home for the map channel.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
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

import com.androidquery.AQuery;
import com.daltator.wififree.R;
import com.daltator.wififree.models.ChannelModel;
import com.daltator.wififree.parsers.ChannelsJSONParser;
import com.daltator.wififree.utils.Constants;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFragment extends HomeFragment {
	
	/**
	 * Name of the channel whose tap returns to home instead of opening contents.
	 */
	private static final String CHANNEL_MAP = "map";

	private Context context;
	private TextView numNewMessagesText;
	private ListView list;
	private boolean loadFromFile = false;
	/**
	 * Used both when seeding from the assets and when saving the server response.
	 */
	private String JSON_FILENAME = "channels.json";

	/**
	 * The activity becomes homeController only if it implements HomeController. The context is
	 * stored in either case and passed on to child fragments.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity != null) {
			if (activity instanceof HomeController) {
				homeController = (HomeController) activity;
			} else {
				Ln.e("OnAttach the activity passed is not instance of Homecontroller");
			}
		} else {
			Ln.e("The activity passed on OnAttach is null");
		}

		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channels, container, false);
		numNewMessagesText = (TextView) v.findViewById(R.id.numNewMessagesText);
		list = (ListView) v.findViewById(R.id.channelList);

		LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The header must be added before setAdapter on older Android versions. It shifts every
		// channel's list position by one, which onItemClick undoes.
		View header = inf.inflate(R.layout.channels_list_header, null, false);

		list.addHeaderView(header);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A failure reading the file is only logged, so the view still appears with whatever the
		// list holds.
		try {
			loadChannels(true);
		} catch (Exception e) {
			Ln.e(e, "Error loading channels.");
		}
	}

	/**
	 * Passing false skips the server request. The reload after an update uses false, so a refresh
	 * cannot trigger another refresh.
	 */
	private void loadChannels(boolean allowRequest) throws Exception {
		File channels = new File(Constants.APP_DIR, JSON_FILENAME);
		// no existe channels.json, es la primera vez, hay que copiar el
		// channel_tree_default.json
		if (!channels.exists()) {
			copyDefaultChannel();
			// The request then sends "0" as its version, and any other version in the response
			// replaces the seeded file.
			DaltatorPreferencesManager.setStringValue("channels_version",
					"0");
			channels = new File(Constants.APP_DIR, JSON_FILENAME);
		}

		// If seeding failed the file is still missing, and neither a list nor a request follows.
		if (channels.exists()) {
			InputStream jsonFile = new FileInputStream(channels);
			String jsonText = Utils.getStringFromInputStream(jsonFile);

			if (jsonFile != null) {
				parseChannels(jsonText);
				if (allowRequest)
					requestNewChannels();
			}
		}
	}

	/**
	 * Copy the JSON file which is in the assets to the application's
	 * channels file.
	 */
	protected void copyDefaultChannel() {
		try {
			InputStream in = getJsonFile();

			File appDir = new File(Constants.APP_DIR);
			// Creates APP_DIR and any missing parents before the file is written into it.
			appDir.mkdirs();

			File f = new File(Constants.APP_DIR, JSON_FILENAME);
			final FileOutputStream out = new FileOutputStream(f);
			Utils.copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Ln.e(e, "Error copying the default channel.");
		}
	}

	protected void parseChannels(String jsonString) {
		try {
			ChannelsJSONParser parser = new ChannelsJSONParser();
			// Each call builds a new adapter and replaces the old one, so the reload after a
			// server update swaps the whole list. On a JSONException the previous adapter stays.
			parser.parseChannels(jsonString, getActivity());

			Vector<ChannelModel> channels = parser.getChannelModelList();

			ChannelsListAdapter adapter = new ChannelsListAdapter(
					getActivity(), R.layout.channel_list_row, channels);
			list.setOnItemClickListener(adapter);
			list.setAdapter(adapter);

		} catch (JSONException e) {
			Ln.e(e, "Error parsing the stored channels.");
		}
	}

	private void requestNewChannels() {
		Ln.d("Request New Channel");
		// An AsyncTask instance can execute only once, so each request needs a new task.
		ChannelsRequestTask requestTask = new ChannelsRequestTask();
		requestTask.startTask();
	}

	/**
	 * Get the JSON file corresponding with the device locale.
	 * 
	 * @return InputStream which contains a JSON string.
	 * @throws IOException
	 */
	private InputStream getJsonFile() throws IOException {
		String path;
		InputStream jsonFile = null;
		// If the country is "ES" and the language "ca", this opens
		// "channel_tree_default_es_ca.json". The country is lowercased, but the language is used
		// as returned.
		path = "channel_tree_default_"
				+ DaltatorUtils.getLocaleCountry(getActivity()).toLowerCase()
				+ "_" + DaltatorUtils.getLocaleLanguage(getActivity()) + ".json";

		try {
			jsonFile = getActivity().getAssets().open(
					getActivity().getString(
							R.string.AssetsChannelsJsonsFolder)
							+ path);
		} catch (IOException e) {
			Ln.e(e, "Error Getting json File.");
		}

		// Next it tries the country-only file, e.g. "channel_tree_default_es.json".
		if (jsonFile == null) {
			try {
				path = "channel_tree_default_"
						+ DaltatorUtils.getLocaleCountry(getActivity())
								.toLowerCase() + ".json";
				jsonFile = getActivity().getAssets().open(
						getActivity().getString(
								R.string.AssetsChannelsJsonsFolder)
								+ path);
			} catch (IOException e) {
			}
		}

		// The final fallback is not caught, so a missing default file throws to
		// copyDefaultChannel, which logs it.
		if (jsonFile == null) {
			jsonFile = getActivity()
					.getAssets()
					.open(getActivity().getString(R.string.AssetsChannelsJsonsFolder)
							+ getActivity().getString(R.string.defaultJsonFile));
		}

		return jsonFile;
	}

	private void replaceMainFragment(ChannelModel channelModel) {
		// Unlike nested levels, the child fragment gets this channel's own title, colour and icon.
		ChannelContentFragment channelContentFragment = new ChannelContentFragment(
				context, channelModel.channelContents, channelModel.title,
				channelModel.colour, channelModel.iconURL);
		channelContentFragment.setHomeController(homeController);
		homeController.replaceContent(channelContentFragment, false, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A count of zero or less hides the badge. The view must already exist, because onCreateView
	 * sets numNewMessagesText.
	 */
	public void setNumMessagesText(int num) {
		if (num > 0) {
			numNewMessagesText.setText("" + num);
			numNewMessagesText.setVisibility(View.VISIBLE);
		} else {
			numNewMessagesText.setVisibility(View.GONE);
		}
	}

	public class ChannelsListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private final List<ChannelModel> channels;

		public ChannelsListAdapter(Context context, int resId,
				List<ChannelModel> channels) {
			this.channels = channels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is stored as the row's tag, so findViewById runs only when a row is first
			// inflated.
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.channel_list_row, null);

				// Usando el view holder pattern
				holder = new ViewHolder();
				holder.txtChannelTitle = (TextView) convertView
						.findViewById(R.id.txtChannelTitle);
				holder.imgChannelImage = (ImageView) convertView
						.findViewById(R.id.imgChannelImage);
				holder.imgChannelIcon = (ImageView) convertView
						.findViewById(R.id.imgChannelIcon);
				holder.prgBarChannelImage = (ProgressBar) convertView
						.findViewById(R.id.prgBarChannelImage);
				holder.imgChannelHead = (ImageView) convertView
						.findViewById(R.id.imgChannelHead);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AQuery aq = new AQuery(convertView);
			ChannelModel channelModel = channels.get(position);

			if (channelModel != null) {
				if (channelModel.imageURL != null) {
					if (DaltatorUtils.isURL(channelModel.imageURL)) {
						aq.id(R.id.imgChannelImage).image(channelModel.imageURL);
					} else {
						// This asset image is decoded synchronously on the calling thread, unlike
						// the task used in ChannelContentFragment.
						loadAssetImages(holder.imgChannelImage, channelModel.imageURL);
					}
				}

				if (channelModel.iconURL != null) {
					if (DaltatorUtils.isURL(channelModel.iconURL)) {
						aq.id(R.id.imgChannelIcon).image(channelModel.iconURL);
					} else {
						loadAssetImages(holder.imgChannelIcon, channelModel.iconURL);
					}
				}
				
				// The colour value is loaded as an image into the head view, by URL or from the
				// assets, like the other two images.
				if (channelModel.colour != null) {
					if (DaltatorUtils.isURL(channelModel.colour)) {
						aq.id(R.id.imgChannelHead).image(channelModel.colour);
					} else {
						loadAssetImages(holder.imgChannelHead, channelModel.colour);
					}
				}
				
				holder.txtChannelTitle.setText(channelModel.title);

				holder.prgBarChannelImage.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the list header
			if(position != 0) {
				// Tapping the first channel gives position 1, which maps to channels.get(0).
				ChannelModel channelModel = channels.get(position - 1);
				if (channelModel.name.equals(CHANNEL_MAP)) {
					homeController.returnToHome();
				} else {
					// Channels without contents ignore taps.
					if (channelModel.channelContents != null) {
						replaceMainFragment(channelModel);
					}
				}
			}
		}

		/**
		 * Failures are logged and leave the view's current image in place.
		 */
		private void loadAssetImages(ImageView imageView, String url) {
			Bitmap imageBitmap = null;
			try {
				imageBitmap = DaltatorUtils.getBitmapFromAsset(
						getString(R.string.AssetsChannelsResFolder), url,
						getActivity());

			} catch (IOException e) {
				Ln.e("ERROR Can not read the image " + url
						+ " from assets");
			}
			if (imageBitmap != null) {
				imageView.setImageBitmap(imageBitmap);
			}
		}

		private class ViewHolder {
			private TextView txtChannelTitle;
			private ImageView imgChannelImage;
			private ImageView imgChannelIcon;
			private ImageView imgChannelHead;
			private ProgressBar prgBarChannelImage;
		}
	}

	public class ChannelsRequestTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * In milliseconds, applied separately to connecting and to reading.
		 */
		private static final int TIMEOUT = 7000;

		@SuppressLint("NewApi")
		public void startTask() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				execute();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {

			boolean reloadRequired = false;

			try {
				String versionStr = DaltatorPreferencesManager
						.getStringValue("channels_version");
				// A missing or empty stored version is sent as "0".
				if (versionStr == null || versionStr.equals("")) {
					versionStr = "0";
				}
				String stringUrl = getResources().getString(
						R.string.channelsService);

				// Fills the placeholders of the channelsService string resource. For example,
				// version "3", language "en" and country "GB" replace %%VERSION%%, %%LANGUAGE%%
				// and %%OPERATOR_LOCALE%%.
				stringUrl = stringUrl.replace("%%VERSION%%", versionStr);
				stringUrl = stringUrl.replace("%%LANGUAGE%%", Locale
						.getDefault().getLanguage());
				stringUrl = stringUrl.replace("%%OPERATOR_LOCALE%%",
						DaltatorUtils.getLocaleCountry(getActivity()));
				URL url = new URL(stringUrl);

				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(TIMEOUT);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				InputStream in = urlConnection.getInputStream();
				String jsonStr = Utils.getStringFromInputStream(in);

				// The response must be a JSON object with a "version" field. If it matches the
				// stored value, nothing is written and the result stays false.
				String version = new JSONObject(jsonStr).getString("version");
				if (!version
						.equals(DaltatorPreferencesManager
								.getStringValue("channels_version"))) {
					File f = new File(Constants.APP_DIR, JSON_FILENAME);

					FileOutputStream out = new FileOutputStream(f);
					// Writes the raw response, encoded with the platform default charset, so the
					// next loadChannels parses exactly what the server sent.
					out.write(jsonStr.getBytes());
					out.close();

					DaltatorPreferencesManager.setStringValue("channels_version",
							version);
					reloadRequired = true;
				}

				int responseCode = urlConnection.getResponseCode();
				// A code other than 200 throws into the catch below, which sets the result to
				// false, so no reload runs.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new Exception("Server error. Response code: "
							+ responseCode + " Response message: "
							+ urlConnection.getResponseMessage());
				}

			} catch (IOException ioe) {
				// Every failure returns false, and the list already shown is left unchanged.
				Ln.e(ioe, "IOException getting channels.");
				reloadRequired = false;
			} catch (Exception e) {
				Ln.e(e, "Exception getting channels.");
				reloadRequired = false;
			}
			return reloadRequired;
		}

		@Override
		protected void onPostExecute(Boolean reloadRequired) {
			// Runs on the main thread. It re-reads the file just written and rebuilds the list,
			// without starting another request.
			if (reloadRequired) {
				try {
					loadChannels(false);
				} catch (Exception e) {
					Ln.e(e, "Error getting loading from server");
				}
			}
		}
	}
}

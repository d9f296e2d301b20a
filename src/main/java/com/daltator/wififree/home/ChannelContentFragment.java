/*
 * Shows one level of a channel tree: a header with the title and icon given to the constructor,
 * and a list of ChannelContent items. The inner adapter fills each row, loading images through
 * AQuery when DaltatorUtils.isURL accepts the value, and otherwise from the app assets with the
 * loadAssetImages task. View tags ensure that a late load lands only on a view still showing that
 * image. A tap on an item of type 0 opens a new instance of this fragment for its children,
 * keeping this screen's title, colour and icon; other items open a web view, launch an app or send
 * a view intent.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.daltator.wififree.models.ChannelContent;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.WebViewFragment;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The class has a constructor with arguments, so this lint check is suppressed. When the system
 * re-creates the fragment it uses the no-argument constructor, which sets no fields.
 */
@SuppressLint("ValidFragment")
public class ChannelContentFragment extends HomeFragment {

	/**
	 * AQuery bound to the fragment's root view, used only to load the header icon.
	 */
	private AQuery aq;
	/**
	 * The list passed to this instance's constructor, so a rebuilt view shows this screen's items.
	 */
	private Vector<ChannelContent> channelContents;
	private String title;
	private String iconURL;
	private String colour;
	private ListView channelsListView;
	/**
	 * Set only by the five-argument constructor and handed to the child fragments created on
	 * click.
	 */
	private Context context;

	public ChannelContentFragment() {
	}
	
	/**
	 * Stores the references as given, so the fragment shows whatever the caller's Vector holds
	 * when the adapter reads it.
	 */
	public ChannelContentFragment(Context context, Vector<ChannelContent> channelContents, String title, String colour, String iconURL) {
		this.context = context;
		this.channelContents = channelContents;
		this.title = title;
		this.colour = colour;
		this.iconURL = iconURL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_channel_content, container, false);
		
		TextView txtChannelTitle = (TextView) view.findViewById(R.id.txtChannelTitle);
		ImageView imgIconChannel = (ImageView) view.findViewById(R.id.imgIconChannel);
		// Kept in a field because the adapter is attached later, in onViewCreated.
		channelsListView = (ListView) view.findViewById(R.id.channelContentList);
		
		txtChannelTitle.setText(this.title);
		
		aq = new AQuery(view);
		// AQuery fetches the icon URL and sets it on the header image when the load completes.
		aq.id(R.id.imgIconChannel).image(this.iconURL);

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is both data source and click listener, so click positions index contentList
		// directly; this list has no header row to offset. With the no-argument constructor
		// channelContents is null and getCount gives 0 rows.
		ChannelsContentListAdapter adapter = new ChannelsContentListAdapter(getActivity(), R.layout.channel_content_list_row, channelContents);
		channelsListView.setOnItemClickListener(adapter);
		channelsListView.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The context and resId arguments are not kept; only the list reference is stored.
	 */
	public class ChannelsContentListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private final List<ChannelContent> contentList;

		public ChannelsContentListAdapter(Context context, int resId,
				List<ChannelContent> channelContentList) {
			contentList = channelContentList;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.channel_content_list_row, null);
			} else {
				// Reset recycled images until the new ones are loaded
				((ImageView) convertView.findViewById(R.id.imgChannelImage))
						.setImageResource(R.color.channel_content_background);
				((ImageView) convertView.findViewById(R.id.imgChannelIcon))
						.setImageResource(android.R.color.white);
				// Clears the tags that a late load for the row this view showed before, from the
				// assets or AQuery, matches, so it sets nothing here whatever this row shows
				convertView.findViewById(R.id.imgChannelImage).setTag(null);
				convertView.findViewById(R.id.imgChannelImage).setTag(AQuery.TAG_URL, null);
				convertView.findViewById(R.id.imgChannelIcon).setTag(null);
				convertView.findViewById(R.id.imgChannelIcon).setTag(AQuery.TAG_URL, null);
			}

			AQuery aq = new AQuery(convertView);
			// A null entry leaves the view as it is, apart from the image reset above.
			ChannelContent channelContent = contentList.get(position);

			if (channelContent != null) {
				if (channelContent.imageURL != null) {
					ImageView channelImageView = (ImageView) convertView
							.findViewById(R.id.imgChannelImage);
					// A late asset load for the row this view showed before sets nothing.
					channelImageView.setTag(channelContent.imageURL);
									
					// A value that isURL accepts goes to AQuery; anything else is read as a file
					// name inside the assets folder named by AssetsChannelsResFolder.
					if (DaltatorUtils.isURL(channelContent.imageURL)) {
						aq.id(R.id.imgChannelImage).image(channelContent.imageURL);
					} else {
						loadAssetImages assetLoader = new loadAssetImages();
						// From Honeycomb on, plain execute runs tasks one at a time on a serial
						// executor; the thread pool lets the row images decode in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							assetLoader.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									channelImageView, channelContent.imageURL);
						} else {
							assetLoader.execute(channelImageView,
									channelContent.imageURL);
						}
					}
				}

				if (channelContent.iconURL != null) {
					ImageView imgChannelIcon = (ImageView) convertView
							.findViewById(R.id.imgChannelIcon);
					imgChannelIcon.setImageResource(android.R.color.white);
					imgChannelIcon.setTag(channelContent.iconURL);
					if (DaltatorUtils.isURL(channelContent.iconURL)) {
						aq.id(R.id.imgChannelIcon).image(channelContent.iconURL);
					} else {
						loadAssetImages assetLoader = new loadAssetImages();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							assetLoader.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									imgChannelIcon, channelContent.iconURL);
						} else {
							assetLoader.execute(imgChannelIcon,
									channelContent.iconURL);
						}
					}
				}	
				
				TextView channelTitle = (TextView)convertView.findViewById(R.id.txtChannelTitle);
				channelTitle.setText(channelContent.title);
				
				ProgressBar prgBarChannelContentRow = (ProgressBar)convertView.findViewById(R.id.prgBarChannelContentRow);
				// The row is filled by now, so its progress bar is hidden.
				prgBarChannelContentRow.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so a fragment built with no contents shows no rows.
			return contentList == null ? 0 : contentList.size();
		}

		@Override
		public Object getItem(int position) {
			return contentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the ID, so IDs change if the list changes.
			return position;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ChannelContent channelContent = contentList.get(position);
			
			// Type 0 marks an item with children. The new fragment gets the child list, but this
			// screen's title, colour and icon, not the item's.
			if (channelContent.type == 0) {
				ChannelContentFragment channelContentFragment = new ChannelContentFragment(context, channelContent.channelContents, title, colour, iconURL);
				channelContentFragment.setHomeController(homeController);
				homeController.replaceContent(channelContentFragment, false, null);
			} else {
				if (channelContent.description == 0) {
					// Description 0 shows the url inside the app's web view fragment.
					WebViewFragment web = new WebViewFragment(channelContent.url);
					homeController.replaceContent(web, null);
				} else if (channelContent.description == 1) {
					try {
						// The package name is the text after the last "?id="; for a url ending in
						// "?id=org.example.app", start + 4 skips those four characters and yields
						// "org.example.app".
						int start = channelContent.url.lastIndexOf("?id="); 
						String packageName = channelContent.url.substring(start + 4, channelContent.url.length());
						// getLaunchIntentForPackage returns null when no such app is installed.
						// Any exception in this block falls back to viewing the url itself.
						Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
						startActivity(launchIntent);
					}catch (Exception e) {
						Ln.e(e, "Error starting the channels.");
						
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(channelContent.url));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e1) {
							// Neither the app nor a store for its link is installed.
							Ln.e(e1, "No activity for " + channelContent.url);
						}
					}
				}
				else {
					// Any other description opens the url with whatever app handles it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(channelContent.url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// No installed app opens this link; the channel stays shown.
						Ln.e(e, "No activity for " + channelContent.url);
					}
				}
			}
		}

		private class ViewHolder {
			private TextView txtChannelTitle;
			private ImageView imgChannelImage;
			private ImageView imgChannelIcon;
			private ProgressBar prgBarChannelContentRow;
		}
	}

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

	/**
	 * Takes two parameters, in order: the target ImageView and the asset file name. It decodes the
	 * bitmap on a worker thread and sets it on the main thread.
	 */
	private class loadAssetImages extends AsyncTask<Object, Bitmap, Bitmap> {
		ImageView imageView;
		String url;

		@Override
		protected Bitmap doInBackground(Object... objects) {
			imageView = (ImageView) objects[0];
			// Stored in fields so onPostExecute can compare the view's current tag with this url.
			url = (String) objects[1];

			Bitmap imageBitmap = null;
			// getActivity is null once the fragment is detached; the task then returns null and
			// sets nothing.
			Activity activity = getActivity();
			if (activity != null) {
				try {
					imageBitmap = DaltatorUtils
							.getBitmapFromAsset(
									getString(R.string.AssetsChannelsResFolder),
									url, getActivity());
				} catch (IOException e) {
					Ln.e("ERROR Can not read the image " + url
							+ " from assets");
				}
			}
			return imageBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap imageBitmap) {
			// A recycled view now showing another row keeps that row's image.
			if (imageBitmap != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(imageBitmap);
			}
		}
	}
	
	@Override
	public void onDestroyView()
	{
	   super.onDestroyView();
	   System.gc();
	}
}

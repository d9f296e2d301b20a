/*
 * Shows a banner web page in a WebView and only keeps it visible once the loaded page has the
 * title "App Banner". onCreateView picks a full-screen or inline layout from the placement field
 * and configures the WebView. It then starts OpenAd for the placement found in the arguments
 * bundle. OpenAd builds the banner URL on a background thread from string resources, the
 * placement, the device maker and a screen-width bucket, and loads it on the UI thread.
 * AdvertWebViewClient checks each finished page, turns on JavaScript and external links after the
 * first valid one, and reloads it with those features.
 */
package com.daltator.wififree.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltator.wififree.R;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.Constants;
import com.daltator.wififree.utils.Ln;

import java.util.Locale;

public class AdvertFragment extends Fragment {
	/**
	 * Arguments key read with getInt in onCreateView; a bundle without this key yields 0, which
	 * passes the non-negative check and loads placement 0.
	 */
	public final static String PLACEMENT = "placement";	
	/**
	 * Placement ids are formatted into the banner URL; PLACEMENT_INTERSTITIAL also selects the
	 * full-screen layout in onCreateView.
	 */
	public final static int PLACEMENT_MAPS = 90;
	public final static int PLACEMENT_SPLASH = 91;
	public final static int PLACEMENT_INTERSTITIAL = 152;		
	
	private WebView webView;
	private int placement;
	/**
	 * Until the page is validated, shouldOverrideUrlLoading drops every link tap instead of
	 * opening a browser.
	 */
	private boolean allowOpenLinks = false;
	/**
	 * Set by the first valid page so that the reload it triggers finds it true and does not reload
	 * again.
	 */
	private boolean firstTryOK = false;
	/**
	 * Cleared at the start of each OpenAd run and set by onReceivedError; while true, every
	 * finished page is hidden.
	 */
	private boolean error;
	/**
	 * Application context, set in showAdvertForPlacement and used later to start the browser for
	 * banner links.
	 */
	private Context context;
		
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {    
		WebSettings webViewSettings;
		
		// Reads the field set through setPlacement, not the bundle value read further down, so
		// setPlacement must run before the view is created to get the full-screen layout.
		if (placement==PLACEMENT_INTERSTITIAL) {
	        webView = (WebView)inflater.inflate(R.layout.fragment_advert_full_screen, container, false);		               
			webView.setWebViewClient(new AdvertWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			
			webViewSettings = webView.getSettings();
			// JavaScript stays off until onPageFinished accepts the page as the banner.
			webViewSettings.setJavaScriptEnabled(false);
			webViewSettings.setLoadWithOverviewMode(true);
			webViewSettings.setUseWideViewPort(true);
			
			webView.setHorizontalScrollBarEnabled(false);
			webView.setBackgroundColor(Color.TRANSPARENT); 			
		} else {   
	        webView = (WebView)inflater.inflate(R.layout.fragment_advert, container, false);		               
			webView.setWebViewClient(new AdvertWebViewClient());
			
			webViewSettings = webView.getSettings();
			webViewSettings.setJavaScriptEnabled(false);
			webViewSettings.setLoadWithOverviewMode(true);
			webViewSettings.setUseWideViewPort(false);
			webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setBackgroundColor(Color.TRANSPARENT); 
		}
		
		//Enable Cache 
		webViewSettings.setAppCacheMaxSize(1024*1024*8);
		webViewSettings.setAppCachePath(Constants.APP_DIR+"WEB_CACHE");
		webViewSettings.setAppCacheEnabled(true);
		webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// Use software rendering for the web view
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		  
		//Disable Scroll		
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_MOVE consumes drags, so the page cannot scroll. Taps
				// still reach the WebView, which never calls the click listener itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
				
		//Track clicks
		webView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap that ends in ACTION_UP reaches here through performClick and is
				// recorded as a banner click.
				AnalyticsManager.recordEvent("Banner");
			}
		});
		
        Bundle args = getArguments();
        if (args!=null) {
        	// This local value only feeds the URL; it does not change the field that chose the
        	// layout above.
        	int placement = args.getInt(PLACEMENT);
    		if (placement>=0) {
    			showAdvertForPlacement(getActivity(),placement);
    		}
        }
		           		
        return webView;
    }  
	 
	public void showAdvertForPlacement(Context context,int placement){
		// OpenAd gets the context as passed in, while the field keeps the application context for
		// starting activities later.
		this.context = context.getApplicationContext();
		OpenAd openAd = new OpenAd(context,placement);
		openAd.startTask();
	}
	  
    private class AdvertWebViewClient extends WebViewClient { 
		public void onPageFinished(WebView view, String url) {
    		if (view!=null) {
    			// Only an exact "App Banner" title with no load error keeps the view; a missing
    			// title, any other title or an earlier error hides it.
    			if (error || view.getTitle()==null || !view.getTitle().equals("App Banner")) {
    				Ln.d("AdvertFragment: App Banner web title '"+view.getTitle()+"' not valid. hidding banner");
    				view.setVisibility(View.GONE);
    			} else {
    				Ln.d("AdvertFragment: App Banner web title '"+view.getTitle()+"' VALID!.");
    				// Second pass after the reload: firstTryOK is already true, so the page just
    				// stays visible, now with JavaScript and links enabled.
    				if (!firstTryOK) {
    					firstTryOK=true;
    					enableFullWebViewFeatures();
    					view.setVisibility(View.VISIBLE);
    					view.reload();
    				}
    			}
    		}
         }
    	
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		// The flag stays set until the next OpenAd run, so later pages in this WebView are
    		// hidden too.
    		error = true;
    		view.setVisibility(View.GONE);
      	}
        
      	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if (allowOpenLinks) {
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        		
        		context.startActivity(browserIntent);
        	}
            // Returning true keeps every navigation out of the WebView, so a tap either opens the
            // external browser or does nothing.
            return true;
        }   
    }
    
    /**
     * Enables JavaScript and opening links once the banner page has been validated.
     */
    private void enableFullWebViewFeatures() {
    	// The caller reloads right after this, so the page is loaded again with scripts running
    	// and links allowed.
    	allowOpenLinks = true;
		webView.getSettings().setJavaScriptEnabled(true);
    }

    class OpenAd extends AsyncTask<Void, Void, String> {
    	/**
    	 * Width thresholds in pixels: up to 320 maps to "L", 321 to 480 to "M", anything wider to
    	 * "H" (a 720-pixel screen sends "H").
    	 */
    	private final static int LOW_SCREEN_RESOLUTION = 320;
    	private final static int MEDIUM_SCREEN_RESOLUTION = 480;
    	
    	private final static String KEY_LOW_SCREEN_RESOLUTION = "L";
    	private final static String KEY_MEDIUM_SCREEN_RESOLUTION = "M";
    	private final static String KEY_HIGH_SCREEN_RESOLUTION = "H";
    	
    	private final static String DEFAULT_SCREEN_RESOLUTION = KEY_HIGH_SCREEN_RESOLUTION;
    	
    	private Context context;
    	private int placement;
    	
		@SuppressLint("NewApi")
		public void startTask() {
			// On newer platforms the task runs in the shared thread pool instead of the serial
			// executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				execute();
			}
		}
    	
    	OpenAd(Context context,int placement) {
    		this.context = context;
    		this.placement = placement;
    	}
    	
		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(Void... params) {			
			String url = null;
			// Runs on the background thread; clearing the flag here lets a new load be judged
			// afresh.
			error = false;
			String lang = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			int screenWidth = 0;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			// Display.getSize exists only from this API level; older devices fall back to
			// getWidth.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
			} else {
				screenWidth = display.getWidth();
			}
			
			String screenSize = DEFAULT_SCREEN_RESOLUTION;
								
			if (screenWidth<=LOW_SCREEN_RESOLUTION){
				screenSize = KEY_LOW_SCREEN_RESOLUTION;				
			}
			else if (screenWidth<=MEDIUM_SCREEN_RESOLUTION){
				screenSize = KEY_MEDIUM_SCREEN_RESOLUTION;
			}
			try {
				// bannerParams is formatted with four values in this order: the name from
				// ConnectorUtils, the placement, Build.MANUFACTURER and the size key. If a
				// resource is missing, url stays null and that null is handed to loadUrl.
				url = context.getResources().getString(R.string.bannerUrl)+					
					  String.format(context.getResources().getString(R.string.bannerParams),
									ConnectorUtils.getGOWEXADNasName(context),placement,Build.MANUFACTURER,screenSize);
			} catch (Resources.NotFoundException e) {
				Ln.e(e,"Error resource not found.");
			}		
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			super.onPostExecute(url);
			// Runs on the UI thread, loading into the WebView created in onCreateView.
			webView.loadUrl(url);
		}    	
    }
    
    /**
     * Must be set before onCreateView for the interstitial layout to be used; it does not itself
     * load an advert.
     */
    public void setPlacement(int placement) {
    	this.placement = placement;
    }
    
    public int getPlacement() {
    	return placement;
    }
}

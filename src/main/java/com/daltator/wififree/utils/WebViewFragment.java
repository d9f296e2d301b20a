/*
 * Shows a web page in an embedded WebView, with a spinner while it loads and a logo, message and
 * reload button when loading fails. onCreateView configures the WebView, then loads the start URL
 * from saved state, the constructor or the arguments bundle. It uses GET, or POST when a post
 * string is given. The inner client swaps these views as pages start, finish or fail. A failure is
 * replaced by an empty data: page, which the finish handler reads as the no-connection state.
 * Apart from the two flag setters, the public methods use webView, so they need onCreateView to
 * have run.
 */
package com.daltator.wififree.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltator.wififree.R;

import org.apache.http.util.EncodingUtils;

/**
 * The lint check is silenced because of the one-argument constructor. A fragment the system
 * recreates goes through the empty constructor, so originalUrl is carried over through
 * onSaveInstanceState instead.
 */
@SuppressLint("ValidFragment")
public class WebViewFragment extends Fragment implements View.OnClickListener {

	public static final String ADJUST_PAGE_TO_FIT = "adjustPageToFit";
	/**
	 * URL and POST_STRING are the keys onCreateView reads from the arguments bundle.
	 */
	public static final String URL = "url";
	public static final String POST_STRING = "postString";
	
	private WebView webView;
	private View customSpinner;
	private ImageView logo;
	private Animation spinnerAnimation;
	/**
	 * When true, overview mode and the wide viewport are turned off, so the page is laid out at
	 * the WebView's own width.
	 */
	private boolean adjustPageToFit = false;
	/**
	 * Holds the URL last requested through loadUrl or postUrl; reload goes back to it after the
	 * error page has replaced the real one.
	 */
	private String originalUrl = null;
	private boolean historyEnabled = true;

	private ImageButton reloadButton;
	private TextView textNoConnection;
	
	public WebViewFragment() {}
	
	public WebViewFragment(String originalUrl) {
		this.originalUrl = originalUrl;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();

		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		
		customSpinner = view.findViewById(R.id.spinner);
		spinnerAnimation = AnimationUtils.loadAnimation(ctx, R.anim.spinner_animation);
				
		logo = (ImageView) view.findViewById(R.id.logo);
		
		reloadButton = (ImageButton) view.findViewById(R.id.buttonReload);
		reloadButton.setOnClickListener(this);
		
		textNoConnection = (TextView) view.findViewById(R.id.textNoConnection);
		
		webView = (WebView) view.findViewById(R.id.webView);
		
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings webViewSettings = webView.getSettings();

		webViewSettings.setJavaScriptEnabled(true);

		// These follow the flag as it stood at creation; setAdjustPageToFit applies later changes
		// directly.
		webViewSettings.setLoadWithOverviewMode(!adjustPageToFit);
		webViewSettings.setUseWideViewPort(!adjustPageToFit);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webViewSettings.setDisplayZoomControls(false);
        }
		
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);

		 /*
        * 8MB application cache stored under the app directory.
        */
       webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
       webView.getSettings().setAppCachePath(Constants.APP_DIR + "WEB_CACHE");
       webView.getSettings().setAppCacheEnabled(true);

       webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
       
		// Take focus on touch so that input fields inside the page can receive it.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returning false leaves the event to the WebView, so taps, scrolling and zooming
				// still work.
				return false;
			}
		});
		
		// Saved state wins over the constructor value. If it holds no URL, getString yields null
		// and the arguments bundle is used.
		if (savedInstanceState != null) {
			originalUrl = savedInstanceState.getString("originalUrl");
		}
		
		if (originalUrl == null) {
			Bundle arguments = getArguments();
			if (null != arguments) {
				originalUrl = arguments.getString(URL);
				if (null != originalUrl) {
					String postString = arguments.getString(POST_STRING);
					if (null != postString) {
						postUrl(originalUrl, postString);
					} else {
						loadUrl(originalUrl);
					}
				}
			}
		} else{
			// A URL from saved state or the constructor is fetched with GET, even if it was first
			// sent by POST.
			loadUrl(originalUrl);
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("originalUrl", originalUrl);
	}
	
	public void setHistoryEnabled(boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}
	
	public void setAdjustPageToFit(boolean adjustPageToFit) {
		this.adjustPageToFit = adjustPageToFit;
		
		// Before onCreateView there is no WebView yet, and the flag is picked up when the settings
		// are first made.
		if (null != webView && null != webView.getSettings()) {
			webView.getSettings().setLoadWithOverviewMode(!adjustPageToFit);
			webView.getSettings().setUseWideViewPort(!adjustPageToFit);
		}
	}
	
	public void setZoom() {
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
	}
	
	public void setUserAgent(String userAgent) {
		if (null != userAgent) {
			webView.getSettings().setUserAgentString(userAgent);
		}
	}

	public void loadUrl(String url) {
		originalUrl = url;
		webView.loadUrl(url);
	}
	
	public void postUrl(String url, String postString) {
		originalUrl = url;
		// Session cookies are dropped first, so the POST starts without an earlier session.
		CookieManager.getInstance().removeSessionCookie();
		webView.postUrl(url, EncodingUtils.getBytes(postString, "BASE64"));
	}
	
	public void reload() {
		// A data: URL means the empty error page is showing, and reloading it would only reload
		// the blank page, so the last requested URL is loaded again.
		if (webView.getUrl().startsWith("data:")) {
			webView.loadUrl(originalUrl);
		} else {
			webView.reload();
		}
	}
	
	/**
	 * Returns true when it went back a page, so the caller can skip its own back handling. Returns
	 * false when history is off or there is nothing to go back to.
	 */
	public boolean onBackPressed() {
		if (historyEnabled && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Set once the error page has finished, so the next real page clears history and back
		 * cannot return to the blank page.
		 */
		private boolean isEmpty;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			customSpinner.startAnimation(spinnerAnimation);
			customSpinner.setVisibility(View.VISIBLE);
			logo.setVisibility(View.INVISIBLE);
			
			reloadButton.setVisibility(View.GONE);
			textNoConnection.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			webView.setVisibility(View.VISIBLE);
			customSpinner.clearAnimation();
			customSpinner.setVisibility(View.INVISIBLE);

			// A data: URL is read as the error placeholder: the WebView is hidden, the
			// no-connection views are shown and history is cleared.
			if (url.startsWith("data:")) {
				isEmpty = true;
				webView.setVisibility(View.INVISIBLE);
				logo.setVisibility(View.VISIBLE);
				textNoConnection.setVisibility(View.VISIBLE);
				reloadButton.setVisibility(View.VISIBLE);
				webView.clearHistory();
			} else {
			    if (isEmpty) {
			        webView.clearHistory();
			        isEmpty = false;
                }
				webView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Each step has its own try, so a failure in one does not skip the rest or the
			// placeholder load.
			try {
				view.stopLoading();
			} catch (Exception e) {
				Ln.e(e, "Error stop loading");
			}

			try {
				view.clearView();
			} catch (Exception e) {
				Ln.e(e, "Error stop loading");
			}

			// Loading empty data gives a data: URL, which onPageFinished turns into the
			// no-connection screen.
			view.loadData(Uri.encode(""), "", "");
		}

	}

	@Override
	public void onClick(View v) {
		// Only the reload button is registered with this listener.
		reload();		
	}
}

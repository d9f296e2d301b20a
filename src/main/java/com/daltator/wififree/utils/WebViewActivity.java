/*
 * Shows a web page in a WebViewFragment that is set up from intent extras. The history, user agent
 * and fit-to-page settings are applied first. The URL is then loaded, or posted with POST_STRING
 * when that extra is present, and back presses go to the fragment first.
 */
package com.daltator.wififree.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.daltator.wififree.R;

public class WebViewActivity extends FragmentActivity
{
	
	public static final String URL = "url";
	public static final String USER_AGENT = "userAgent";
	public static final String POST_STRING = "postString";
	public static final String HISTORY_ENABLED = "historyEnabled";
	public static final String ADJUST_PAGE_TO_FIT = "adjustPageToFit";
	private WebViewFragment webViewFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webView);

		Intent intent = getIntent();
		// When the extras are missing, history is on and page fitting is off; the user agent is
		// set only if one is given.
		boolean historyEnabled = intent.getBooleanExtra(HISTORY_ENABLED, true);
		webViewFragment.setHistoryEnabled(historyEnabled);

		String userAgent = intent.getStringExtra(USER_AGENT);
		if (userAgent != null)
		{
			webViewFragment.setUserAgent(userAgent);
		}

		boolean adjustPageToFit = intent.getBooleanExtra(ADJUST_PAGE_TO_FIT, false);
		webViewFragment.setAdjustPageToFit(adjustPageToFit);

		String url = intent.getStringExtra(URL);
		final String postString = intent.getStringExtra(POST_STRING);
		if (postString != null)
		{
			webViewFragment.postUrl(url, postString);
		}
		else
		{
			webViewFragment.loadUrl(url);
		}

	}

	@Override
	public void onBackPressed()
	{
		// The activity's default back action runs unless the fragment exists, is visible and its
		// onBackPressed returns true.
		if (webViewFragment == null || !webViewFragment.isVisible() || !webViewFragment.onBackPressed())
		{
			super.onBackPressed();
		}
	}
}

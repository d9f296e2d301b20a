package com.daltator.wififree.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports through the listener whether a page load ended on requestedUrl.
 */
public class WebChecker
{
	public static final String requestedUrl = "http://www.apple.com";

	public static final int STATE_PAGE_LOADING = 0;
	public static final int PAGE_LOAD_SUCCESS = 1;
	public static final int PAGE_LOAD_FAILED = 2;

	private WebView webView;
	private WebClientListener listener;

	private class CustomWebViewClient extends WebViewClient
	{

		private boolean isEmpty = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			isEmpty = false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Success only if the load did not fail and the finished URL equals requestedUrl (with or
			// without the trailing slash), ignoring case. Any redirect to another URL reports PAGE_LOAD_FAILED.
			if (!isEmpty && (WebChecker.requestedUrl.equalsIgnoreCase(url) || (WebChecker.requestedUrl + "/").equalsIgnoreCase(url)))
			{
				// Success
				WebChecker.this.notifyListener(PAGE_LOAD_SUCCESS);
			}
			else
			{
				// Failed
				WebChecker.this.notifyListener(PAGE_LOAD_FAILED);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			try
			{
				view.stopLoading();
			}
			catch (Exception e)
			{
				Ln.e(e, "Error stopping the loading.");
			}
			try
			{
				view.clearView();
			}
			catch (Exception e)
			{
				Ln.e(e, "Error cleaning the view.");
			}
			// The page-finished callback of the failed load still carries its URL: it reports failure.
			isEmpty = true;
			view.loadData(Uri.encode(""), "", "");
		}

	}

	public WebChecker(Context context)
	{
		this.webView = new WebView(context);
		this.webView.setWebViewClient(new CustomWebViewClient());
	}

	public void setListener(WebClientListener listener)
	{
		this.listener = listener;
		this.webView.loadUrl(requestedUrl);
	}

	public void notifyListener(int webPageState)
	{
		// Without a listener the state is dropped.
		if (listener != null)
			listener.notifyWebPageLoaded(webPageState);
	}

	public interface WebClientListener
	{
		void notifyWebPageLoaded(int state);
	}
}

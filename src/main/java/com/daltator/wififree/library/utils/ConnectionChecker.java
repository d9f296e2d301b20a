/*
 * Checks whether the web can be reached by loading a fixed test URL in a WebView and reporting the
 * outcome to a listener. checkWebAccessible stores the listener and starts the load. The client
 * reports true only when the finished page's URL still equals the test URL, so a redirect
 * elsewhere reports false. After notifying, each callback clears the listener, so later callbacks
 * report nothing.
 */
package com.daltator.wififree.library.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.daltator.wififree.utils.Ln;

public class ConnectionChecker {

	private ConnectionCheckerListener listener;
	private WebView webView;

	public ConnectionChecker(Context context) {
		this.webView = new WebView(context);
		this.webView.setWebViewClient(new CustomWebViewClient());

	}

	public void checkWebAccessible(ConnectionCheckerListener listener) {

		this.listener = listener;
		webView.loadUrl(ConnectivityConstants.TEST_URL);

	}

	public void setListener(ConnectionCheckerListener listener) {
		this.listener = listener;
	}

	private void notifyListener(boolean result) {

		if (listener != null) {
			Ln.d("Notifying listeners");
			listener.notifyUnblockedConnection(result);
		}
	}

	private void removeListener() {
		if (listener != null)
			listener = null;
	}
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (url.equals(ConnectivityConstants.TEST_URL)) {
				notifyListener(true);
			} else {
				notifyListener(false);
			}

			removeListener();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			try {
				view.stopLoading();
			} catch (Exception e) {
			}

			try {
				view.clearView();
			} catch (Exception e) {
			}
			// A failed load reports false here, as the page-finished callback that follows it still
			// carries the original URL; the failed page is replaced with empty content.
			notifyListener(false);
			removeListener();
			// Loading empty data triggers another page-finished callback with a different URL, but
			// the listener is already cleared, so no second result is sent.
			view.loadData(Uri.encode(""), "", "");

		}
	}
}

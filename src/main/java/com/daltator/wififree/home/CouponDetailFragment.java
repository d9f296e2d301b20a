package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.daltator.wififree.R;
import com.daltator.wififree.messages.Message;
import com.daltator.wififree.messages.MessagesDBHelper;
import com.daltator.wififree.utils.Ln;

/**
 * Detail screen for one coupon Message. setData must be called before the view is created, because
 * onViewCreated reads the title, description and URLs from it.
 */
public class CouponDetailFragment extends HomeFragment {
	private View layoutView;
	private Context context;
	private ImageView headerBackground;
	private ImageView headerIcon;
	private ScrollView couponAvailableContent;
	private RelativeLayout couponEmptyContent;
	private LinearLayout couponMainContentLayout;
	Message coupon;
	private WebView descriptionTextWebView;
	/**
	 * null means no colour has been set. A colour set before the view exists is stored here and
	 * applied in onCreateView.
	 */
	private Integer backgroundColor;
	private MessagesDBHelper dbhelper;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		layoutView = inflater.inflate(R.layout.coupon, container, false);
		couponAvailableContent = (ScrollView) layoutView.findViewById(R.id.couponAvailableContent);
		couponEmptyContent = (RelativeLayout) layoutView.findViewById(R.id.couponEmptyContent);
		couponEmptyContent.setVisibility(View.GONE);
		couponAvailableContent.setVisibility(View.VISIBLE);

		context = this.getActivity();

		headerBackground = (ImageView) layoutView.findViewById(R.id.background);
		headerIcon = (ImageView) layoutView.findViewById(R.id.headerIcon);
		couponMainContentLayout = (LinearLayout) layoutView.findViewById(R.id.couponMainContentLayout);
		descriptionTextWebView = (WebView) layoutView.findViewById(R.id.couponDescription);
		descriptionTextWebView.setWebViewClient(new CouponWebViewClient());
		dbhelper = MessagesDBHelper.getInstance(getActivity());

		// Applies a colour that setBackgroundColor only stored because layoutView was still null.
		if (backgroundColor != null) {
			changeBackgroundColor();
		}
		return layoutView;
	}

	@Override
	public void setHomeController(final HomeController homeController) {
		this.homeController = homeController;
	}

	public void setData(final Message mensaje) {
		this.coupon = mensaje;
	}

	public void setBackgroundColor(final int backgroundColor) {
		this.backgroundColor = backgroundColor;
		if (layoutView != null) {
			changeBackgroundColor();
		}
	}

	private void changeBackgroundColor() {
		if ((layoutView != null) && (backgroundColor != null)) {
			layoutView.setBackgroundColor(backgroundColor);
			couponMainContentLayout.setBackgroundColor(backgroundColor);
			descriptionTextWebView.setBackgroundColor(backgroundColor);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final AQuery aq = new AQuery(view);
		final Button deleteButton = (Button) view.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Ln.d("Delete selected coupon");
				requestDeleteCurrentMessage();
			}
		});

		final TextView titleTextView = (TextView) view.findViewById(R.id.couponTitle);
		titleTextView.setText(coupon.title);
		// With a base URL the data is taken as is, so a '#' or '%' in the HTML stays text.
		descriptionTextWebView.loadDataWithBaseURL(null, coupon.description,
				"text/html", "UTF-8", null);
		// A null or empty URL skips loading, so the header keeps what the layout gives it; so does
		// a failed download, which puts it back after AQuery has emptied the header.
		if ((coupon.imageURL != null) && !coupon.imageURL.equals("")) {
			final Drawable layoutHeader = headerBackground.getDrawable();
			// Memory and file caching are both on. The callback puts the bitmap into
			// headerBackground itself.
			aq.id(R.id.background).image(coupon.imageURL, true, true, 0, 0, new BitmapAjaxCallback() {
				@SuppressLint("NewApi")
				@Override
				protected void callback(final String url, final ImageView iv, final Bitmap bm,
						final AjaxStatus status) {
					if (bm != null) {
						headerBackground.setImageDrawable(new BitmapDrawable(context.getResources(), bm));
					} else {
						headerBackground.setImageDrawable(layoutHeader);
					}
				}
			});
		}
		if ((coupon.iconURL != null) && !coupon.iconURL.equals("")) {
			aq.id(R.id.headerIcon).image(coupon.iconURL);
		}
	}

	/**
	 * Dialog to confirm deleting the current coupon
	 */
	private void requestDeleteCurrentMessage() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.delete_coupon_title)
		.setMessage(R.string.delete_coupon_detail)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The coupon is marked "D" locally, and an update request with the same status is
				// recorded for its notification token. The detail then leaves the back stack, back
				// to the wallet, since the deleted coupon should not stay shown.
				coupon.setStatus("D");
				dbhelper.update(coupon);
				dbhelper.insertUpdateRequest(coupon.idNotificationToken, "D");
				Ln.d("Open PassWallet");
				getFragmentManager().popBackStack();
				// A wallet still on screen (beside the detail pane) reloads its list without it.
				PassWallet walletFragment = (PassWallet) homeController.findFragmentByTag("tagPassWallet");
				if (walletFragment != null && walletFragment.isVisible()) {
					walletFragment.updateMessages(0);
				}
			}

		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private class CouponWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			boolean urlHasBeenProcessed = false;
			// A non-empty link opens in an external ACTION_VIEW activity, and returning true stops
			// the WebView from navigating itself. A null or empty URL returns false, so the
			// WebView handles it.
			if ((url != null) && !url.equals("")) {
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(browserIntent);
				} catch (final ActivityNotFoundException e) {
					// No installed app opens this link; the description stays shown.
					Ln.e(e, "No activity for the link " + url);
				}
				urlHasBeenProcessed = true;
			}

			return urlHasBeenProcessed;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {

		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
		}

	}
}

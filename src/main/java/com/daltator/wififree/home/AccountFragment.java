/*
 * Builds the account screen's six buttons and routes every click through one onClick that compares
 * the clicked view against the stored fields. User zone and news open in WebViewActivity. FAQ and
 * terms reuse a WebViewFragment already kept by homeController under a HomeActivity tag, or else
 * fetch the page URL asynchronously and then install a new fragment under that tag. Phone and
 * e-mail go to other apps through startIntent, which logs instead of crashing when no app can take
 * the intent.
 */
package com.daltator.wififree.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daltator.wififree.R;
import com.daltator.wififree.models.DaltatorOperatorManager;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.WebViewActivity;
import com.daltator.wififree.utils.WebViewFragment;

/**
 * Account screen: the operator's user zone and news pages, FAQ and terms, and support by phone or
 * e-mail. Everything comes from DaltatorOperatorManager, so it follows the stored operator.
 */
public class AccountFragment extends HomeFragment implements View.OnClickListener {

	private Button userZoneButton, newsButton, faqButton, termsButton, supportPhoneButton,
			supportEmailButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);

		userZoneButton = (Button) view.findViewById(R.id.accountUserZoneButton);
		newsButton = (Button) view.findViewById(R.id.accountNewsButton);
		faqButton = (Button) view.findViewById(R.id.accountFaqButton);
		termsButton = (Button) view.findViewById(R.id.accountTermsButton);
		supportPhoneButton = (Button) view.findViewById(R.id.accountSupportPhoneButton);
		supportEmailButton = (Button) view.findViewById(R.id.accountSupportEmailButton);

		// The number and address are read here for the labels and read again in onClick, so the
		// dialed number and the mail recipient come from DaltatorOperatorManager at click time.
		supportPhoneButton.setText(getString(R.string.account_support_phone,
				DaltatorOperatorManager.getSupportNumber(getActivity())));
		supportEmailButton.setText(getString(R.string.account_support_email,
				DaltatorOperatorManager.getSupportEmail(getActivity())));

		userZoneButton.setOnClickListener(this);
		newsButton.setOnClickListener(this);
		faqButton.setOnClickListener(this);
		termsButton.setOnClickListener(this);
		supportPhoneButton.setOnClickListener(this);
		supportEmailButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Comparing by identity works because these fields hold the very buttons that onCreateView
		// gave this listener.
		if (v == userZoneButton) {
			openWebPage(DaltatorOperatorManager.getUserZoneUrl(getActivity()));
		} else if (v == newsButton) {
			openWebPage(DaltatorOperatorManager.getNewsUrl(getActivity()));
		} else if (v == faqButton) {
			AnalyticsManager.recordEvent(AnalyticsManager.EV_ENTER_FAQ);
			// A FAQ page already registered under its tag is shown again instead of a new one.
			if (!showWebFragment(HomeActivity.tagFAQAccount)) {
				// This click returns at once; the URL arrives later in the overridden
				// onPostExecute, after the task started by startTask ends.
				new DaltatorOperatorManager.GetFaqUrl(getActivity()) {
					@Override
					protected void onPostExecute(String url) {
						showNewWebFragment(url, HomeActivity.tagFAQAccount);
					}
				}.startTask();
			}
		} else if (v == termsButton) {
			AnalyticsManager.recordEvent(AnalyticsManager.EV_ENTER_TERMS);
			// Same path as FAQ, under its own tag, so FAQ and terms each keep their own fragment
			// to reuse.
			if (!showWebFragment(HomeActivity.tagTERMSAccount)) {
				new DaltatorOperatorManager.GetLegalUrl(getActivity()) {
					@Override
					protected void onPostExecute(String url) {
						showNewWebFragment(url, HomeActivity.tagTERMSAccount);
					}
				}.startTask();
			}
		} else if (v == supportPhoneButton) {
			// ACTION_DIAL only opens the dialer with the number filled in; placing the call is
			// left to the user.
			startIntent(new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + DaltatorOperatorManager.getSupportNumber(getActivity()))));
		} else if (v == supportEmailButton) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type asks only for apps that handle e-mail messages.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { DaltatorOperatorManager.getSupportEmail(getActivity()) });
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			startIntent(intent);
		}
	}

	private boolean showWebFragment(String tag) {
		// A null result means nothing was stored under the tag, which sends onClick to fetch the
		// URL; the cast expects the tag to hold a WebViewFragment.
		WebViewFragment fragment = (WebViewFragment) homeController.findFragmentByTag(tag);
		if (fragment == null) {
			return false;
		}
		homeController.replaceContent(fragment, tag);
		return true;
	}

	/**
	 * Runs when the URL task ends; nothing is shown if the URL is missing or the screen was left.
	 */
	private void showNewWebFragment(String url, String tag) {
		if (url != null && isAdded()) {
			// The tag stored here is the one showWebFragment looks up, so a second tap on FAQ
			// shows this same fragment.
			homeController.replaceContent(new WebViewFragment(url), tag);
		}
	}

	private void openWebPage(String url) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra(WebViewActivity.URL, url);
		startActivity(intent);
	}

	private void startIntent(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Ln.e(e, "No application for " + intent.getAction());
		}
	}
}

package com.daltator.wififree.gcm;

import android.content.Context;

import com.daltator.wififree.R;
import com.daltator.wififree.request.Network;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.Ln;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Tells the Daltator server which push registration id belongs to the logged-in user.
 */
public class ServerUtilities {

	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_USER = "user";

	/**
	 * Posts the form fields token (pref GCM_TOKEN) and user (pref username) to tokenRegistrationUrl.
	 * The request runs on the shared client's threads; on a 2xx reply GCM_TOKEN_IN_DALTATOR is set.
	 * Nothing is sent while there is no registration id yet.
	 */
	public static void sendDataToDaltatorServer(Context context) {
		String token = DaltatorPreferencesManager.getStringValue(DaltatorPreferencesManager.GCM_TOKEN);
		if (token == null || token.equals("")) {
			Ln.d("No GCM token to send to the Daltator server.");
			return;
		}
		RequestParams params = new RequestParams();
		params.put(PARAM_TOKEN, token);
		params.put(PARAM_USER, DaltatorPreferencesManager.getStringValue(DaltatorPreferencesManager.USERNAME));

		Network.getClient().post(context, context.getString(R.string.tokenRegistrationUrl), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						DaltatorPreferencesManager.setBooleanValue(
								DaltatorPreferencesManager.GCM_TOKEN_ALREADY_REGISTRED_IN_DALTATOR, true);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Ln.e(error, "Error sending the GCM token to the Daltator server.");
					}
				});
	}
}

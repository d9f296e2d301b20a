package com.daltator.wififree.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.Ln;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with the push service and keeps the registration id in pref GCM_TOKEN,
 * from where ServerUtilities sends it to the Daltator server after a login.
 */
public class GCMDaltatorManager {

	// Project number the push registration is made for.
	public static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

	/**
	 * Returns at once; the registration runs on a background thread. A failure is only logged, so
	 * GCM_TOKEN stays empty and the next splash screen tries again.
	 */
	@SuppressLint("NewApi")
	public static void register(Context context) {
		RegisterTask task = new RegisterTask(context.getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private static class RegisterTask extends AsyncTask<Void, Void, Void> {

		private final Context context;

		RegisterTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
				// A new id has not reached the Daltator server yet.
				if (!registrationId.equals(DaltatorPreferencesManager.getStringValue(DaltatorPreferencesManager.GCM_TOKEN))) {
					DaltatorPreferencesManager.setBooleanValue(
							DaltatorPreferencesManager.GCM_TOKEN_ALREADY_REGISTRED_IN_DALTATOR, false);
				}
				DaltatorPreferencesManager.setStringValue(DaltatorPreferencesManager.GCM_TOKEN, registrationId);
				Ln.d("GCM registration id stored.");
			} catch (IOException e) {
				Ln.e(e, "Error registering in GCM.");
			}
			return null;
		}
	}
}

package com.daltator.wififree.messages;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.R;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.home.PassWallet;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** Shared set-up of the messages tests: a device whose message store is new, and the backend. */
class MessagesDevice {

	static final String UUID = "messages-test-device";

	/** A new device: a new message store, no last request, the backend's messages all unread. */
	static Application fresh() throws Exception {
		serverBack(StandInServers.start(), 14, 22, 31, 35);
		AppStart.device();
		Application app = RuntimeEnvironment.getApplication();
		forget();
		DaltatorPreferencesManager.initialize(app);
		DaltatorPreferencesManager.setStringValue("DEVICE_UDID", UUID);
		DaltatorPreferencesManager.setStringValue("lastRequest", "");
		DALTATORDataBaseManager.initialize(app);
		return app;
	}

	/** Robolectric keeps the app's statics between tests: drop the cached message stores. */
	static void forget() throws Exception {
		clear(MessagesDBHelper.class, "instance");
		clear(MessagesListFragment.class, "dbhelper");
		clear(PassWallet.class, "dbhelper");
	}

	private static void clear(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** HomeActivity as the launcher starts it, after its start-up download has come back. */
	static HomeActivity home() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DaltatorPreferencesManager.getStringValue("lastRequest").length() > 0;
			}
		});
		return home;
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static String rowTitle(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewTitle)).getText().toString();
	}

	/**
	 * Puts the messages' states on the backend back to unread (as another device or the operator would), then lets the clock pass the second:
	 * the app asks for changes after a date in whole seconds.
	 */
	static void serverBack(Backend backend, long... tokens) throws Exception {
		boolean changed = false;
		for (long token : tokens) {
			if (!Message.STATE_SENT.equals(backend.getMessageStatus(token))) {
				serverStatus(token, Message.STATE_SENT);
				changed = true;
			}
		}
		long second = System.currentTimeMillis() / 1000;
		while (changed && System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
	}

	/** Sets a message's state on the backend, as another device or the operator would. */
	static void serverStatus(long token, String status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServers.start().baseUrl()
				+ "/messages/notifications/update?id_not_token=" + token + "&status=" + status).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.close();
		c.getResponseCode();
		c.disconnect();
	}
}

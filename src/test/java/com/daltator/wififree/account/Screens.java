package com.daltator.wififree.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.library.utils.ConnectivityConstants;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** What the account tests share: the device online, fresh prefs, waiting for tasks, taps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.OnlineWebView.class)
public abstract class Screens {

	/** The device online, no captive portal: the probe page that ConnectionChecker loads finishes as asked. */
	@Implements(WebView.class)
	public static class OnlineWebView extends ShadowWebView {
		@RealObject
		private WebView real;

		@Implementation
		@Override
		protected void loadUrl(final String url) {
			super.loadUrl(url);
			if (ConnectivityConstants.TEST_URL.equals(url)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						getWebViewClient().onPageFinished(real, url);
					}
				});
			}
		}
	}

	/** Servers and device up, the app's prefs empty (DaltatorPreferencesManager's store outlives a test). */
	@Before
	public void device() {
		StandInServers.start();
		AppStart.device();
		DaltatorPreferencesManager.initialize(RuntimeEnvironment.getApplication());
		clearPrefs();
		ShadowToast.reset();
	}

	@After
	public void clearPrefs() {
		DaltatorPreferencesManager.getPreferencesManager(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/** Home, after the hotspot store that the splash opens. */
	static HomeActivity home() {
		if (!DALTATORDataBaseManager.hasBeenInitialized()) {
			DALTATORDataBaseManager.initialize(RuntimeEnvironment.getApplication());
		}
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Polls (tasks run on real threads, their results on the main looper) until the check holds. */
	static void until(String what, Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 150; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (check.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static void untilToast(final String text) throws Exception {
		until(text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the view showing that text once the screen is laid out (list headers join then). */
	static void tap(Activity activity, CharSequence text) {
		find(layout(activity), TextView.class, text).performClick();
		ShadowLooper.idleMainLooper();
	}

	static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return root;
	}

	/** The first view of that class under root (showing that text, unless null), or null. */
	static <T extends View> T find(View root, Class<T> type, CharSequence text) {
		if (type.isInstance(root) && (text == null || text.toString().equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

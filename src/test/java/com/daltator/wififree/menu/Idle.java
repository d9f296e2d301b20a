package com.daltator.wififree.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** The device as each test starts it, and the waits for the app's threads and timers. */
final class Idle {

	private Idle() {
	}

	/** Servers up, device set up, and no preferences left over (the app keeps them in a static). */
	static Backend freshDevice() {
		Backend backend = StandInServers.start();
		AppStart.device();
		DaltatorPreferencesManager.initialize(RuntimeEnvironment.getApplication());
		DaltatorPreferencesManager.clearAllAppData();
		// what the splash sets up before Home opens
		DALTATORDataBaseManager.initialize(RuntimeEnvironment.getApplication());
		return backend;
	}

	static void step() throws InterruptedException {
		Thread.sleep(100);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** The next activity the given one starts, waiting up to 8 s. */
	static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 80; i++) {
			step();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) return intent;
		}
		return null;
	}

	/** The shown view under root whose text is the string resource's. */
	static View withText(View root, int resId) {
		return withText(root, root.getResources().getString(resId));
	}

	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}

package com.daltator.wififree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.daltator.wififree.stubs.StandInServers;

/**
 * The app's start: Robolectric plays Android. It starts the stand-in servers, launches the
 * manifest's launcher activity, follows every activity the app starts (letting its timers and
 * tasks run) until a screen waits for the user, prints each screen and the texts of the last one,
 * and saves that screen to target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServers.start();
		Activity screen = run(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		File png = new File("target/start.png");
		save(screen, png);
		System.out.println("Texts shown on " + screen.getClass().getSimpleName() + ":");
		printTexts(screen.getWindow().getDecorView());
		System.out.println("Screen saved to " + png.getPath());
	}

	/**
	 * The device as the run sets it up: the app's data folder exists, as an install makes it
	 * (db/DALTATORDataBase opens its file there), and Google Maps is installed, as the splash
	 * requires.
	 */
	public static void device() {
		new File(Environment.getDataDirectory(), "data/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new android.content.pm.ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	/** Launches the intent's activity and follows the ones it starts; returns the last one. */
	public static Activity run(Intent intent) throws InterruptedException {
		device();
		Activity current = null;
		while (intent != null) {
			current = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			System.out.println("Screen: " + current.getClass().getSimpleName());
			intent = null;
			for (int i = 0; i < 80 && intent == null; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				intent = shadowOf(current).getNextStartedActivity();
				if (intent != null && intent.getComponent() == null) intent = null;
			}
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}

	public static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

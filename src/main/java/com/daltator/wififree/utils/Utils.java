package com.daltator.wififree.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.daltator.wififree.R;
import com.daltator.wififree.popups.ConnectDialogActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stream, device and notification helpers. The app posts a single notification, so a new one
 * replaces the previous one and clearNotification removes it.
 */
public class Utils {

	private static final int NOTIFICATION_ID = 1;
	private static final int BUFFER_SIZE = 1024;

	/**
	 * AUTO_CANCEL_NOTIFICATION goes away when tapped.
	 */
	public enum DaltatorNotificationType {
		AUTO_CANCEL_NOTIFICATION
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String getStringFromInputStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			char[] buffer = new char[BUFFER_SIZE];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Copies every byte of in to out. Neither stream is closed.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * The device's ANDROID_ID, or a random id when the device has none.
	 */
	public static String getUDID(Context context) {
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null || udid.equals("")) {
			udid = UUID.randomUUID().toString();
		}
		return udid;
	}

	/**
	 * The app's versionName, or "" when it cannot be read.
	 */
	public static String getVersionString(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e(e, "Error reading the version name.");
			return "";
		}
	}

	/**
	 * Tapping the notification opens the connect check list, which logs in on the hotspot that
	 * DaltatorService found (or shows why it cannot).
	 */
	public static void generateNotification(Context context, DaltatorNotificationType type, String title, String text) {
		Intent intent = new Intent(context, ConnectDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setAutoCancel(type == DaltatorNotificationType.AUTO_CANCEL_NOTIFICATION);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void clearNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
}

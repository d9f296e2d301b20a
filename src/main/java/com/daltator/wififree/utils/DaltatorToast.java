package com.daltator.wififree.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown for Constants.TOAST_DURATION. Android only offers a short (2 s) and a long toast, so
 * the nearest one is used. Must be called on the UI thread.
 */
public class DaltatorToast {

	private static final int SHORT_TOAST_MILLIS = 2000;

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}

	public static void show(Context context, String text) {
		int duration = Constants.TOAST_DURATION > SHORT_TOAST_MILLIS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText(context, text, duration).show();
	}
}

/*
 * A themed dialog with a fixed layout; setCancelable(false) stops the back key and outside touches
 * from closing it.
 */
package com.daltator.wififree.popups;

import android.app.Dialog;
import android.content.Context;

import com.daltator.wififree.R;

public class InstallGoogleMapsDialog extends Dialog {

	public InstallGoogleMapsDialog(Context context) {
		super(context, R.style.dialogTheme);
		setCancelable(false);
		setContentView(R.layout.install_google_maps_dialog);
	}
}

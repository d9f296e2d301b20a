/*
 * A modal dialog using the app's dialog theme and upgrade_dialog layout; setCancelable(false)
 * stops back presses and outside taps from dismissing it.
 */
package com.daltator.wififree.popups;

import android.app.Dialog;
import android.content.Context;

import com.daltator.wififree.R;

public class UpgradeDialog extends Dialog {

	public UpgradeDialog(final Context context) {
		super(context, R.style.dialogTheme);
		setCancelable(false);
		
		setContentView(R.layout.upgrade_dialog);
	}
}

/*
 * Shows a translucent, full-screen spinner dialog that a touch outside cannot dismiss, and passes
 * a cancel to the listener given through setOnCancelListener before the default handling runs.
 */
package com.daltator.wififree.popups;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.daltator.wififree.R;

/**
 * Dialog with progress indeterminate, can be canceled.
 */
public class ProgressDialogFragment extends DialogFragment {

	private DialogInterface.OnCancelListener onCancelListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_progress_dialog, null);
		View imageView = view.findViewById(R.id.spinner);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner_animation);
		imageView.startAnimation(animation);

		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// LoginFragment registers itself here, so canceling the spinner cancels its running login
		// task.
		if (this.onCancelListener != null) {
			this.onCancelListener.onCancel(dialog);
		}
		super.onCancel(dialog);

	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		this.onCancelListener = listener;
	}
}

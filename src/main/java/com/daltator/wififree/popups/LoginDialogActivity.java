/*
 * An activity shown in a dialog-style layout that hosts a LoginFragment with its register button
 * turned on. A broadcast receiver listens for the fragment's login and cancel actions and finishes
 * the activity when either arrives. The receiver is registered in onCreate and unregistered in
 * onDestroy. A positive button click asks the fragment to log in, and any other click closes the
 * activity.
 */
package com.daltator.wififree.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.daltator.wififree.R;
import com.daltator.wififree.utils.Ln;

public class LoginDialogActivity extends FragmentActivity implements
		View.OnClickListener {

	private LoginFragment loginFragment;
	private BroadcastReceiver loginReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.d("DALTATOR LoginDialogActivity");
		setContentView(R.layout.custom_dialog_no_button);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LoginFragment.ACTION_LOGIN);
		intentFilter.addAction(LoginFragment.ACTION_CANCEL_LOGIN);
		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// This must stay paired with the unregister in onDestroy; unregistering a receiver that
		// was never registered throws IllegalArgumentException.
		registerReceiver(loginReceiver, intentFilter);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		loginFragment = new LoginFragment();
		Bundle args = new Bundle();
		args.putBoolean(LoginFragment.INCLUDE_REGISTER_BUTTON, true);
		loginFragment.setArguments(args);
		// The fragment is placed in the layout's dialogContent container, replacing anything
		// already there.
		fragmentTransaction.replace(R.id.dialogContent, loginFragment);
		fragmentTransaction.commit();

		ViewGroup loginDialogLayout = (ViewGroup) findViewById(R.id.dialogLayout);
		ViewGroup.LayoutParams loginDialogLayoutParam = loginDialogLayout
				.getLayoutParams();
		// The params object is changed in place during onCreate, before the first layout pass, so
		// the dialog layout fills the whole window.
		loginDialogLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
		loginDialogLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(loginReceiver);
	}

	@Override
	public void onClick(View view) {
		// Only the positive button is told apart; every other view id closes the activity without
		// logging in.
		final int id = view.getId();

		if (id == R.id.dialogPositiveButton) {
			Ln.d("DALTATOR LoginDialogActivity - LoginPressed");
			loginFragment.login();
		} else {
			finish();
		}
	}
}

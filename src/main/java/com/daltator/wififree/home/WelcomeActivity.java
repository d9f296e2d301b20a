/*
 * Shows the first-run screen: a walkthrough fragment plus register, login and tour buttons.
 * Register and login open their dialog activities, while tour goes straight to HomeActivity. A
 * receiver for the ACTION_LOGIN broadcast marks welcomeDone and opens HomeActivity when a login is
 * announced. Back is first offered to a WebViewFragment tagged register before the default
 * handling runs.
 */
package com.daltator.wififree.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.daltator.wififree.R;
import com.daltator.wififree.popups.LoginDialogActivity;
import com.daltator.wififree.popups.SignUpDialogActivity;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.WebViewFragment;
import com.daltator.wififree.walkthrough.WalkthroughFragment;

/**
 * Welcome activity shown until the welcome step has been completed.
 */
public class WelcomeActivity extends FragmentActivity implements OnClickListener {
	
	/**
	 * Fragment tag by which onBackPressed looks up the WebViewFragment.
	 */
	private static final String REGISTER = "register";
	
	private SharedPreferences preferences;
	private FragmentManager fragmentManager;
	private BroadcastReceiver loginReceiver;
	
	private Button registerButton;
	private Button loginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.d("DALTATOR WELCOME");
		setContentView(R.layout.welcome);
		
		if(DaltatorUtils.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.daltator.wififree.ACTION_LOGIN");
		
		// The receiver lives as long as the activity; onDestroy unregisters it to pair with the
		// register call below, and leaving that out would leak it.
		loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Once logged in, mark the welcome as done and go to the home screen
            	DaltatorPreferencesManager.setBooleanValue("welcomeDone", true);
            	startActivity(new Intent(context, HomeActivity.class));
        		finish();
            }
        };
        
        registerReceiver(loginReceiver, intentFilter);

		registerButton = (Button) findViewById(R.id.buttonRegister);
		registerButton.setOnClickListener(this);
		
		loginButton = (Button) findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(this);
		
		Button tourButton = (Button) findViewById(R.id.buttonTour);
		tourButton.setOnClickListener(this);

		fragmentManager = getSupportFragmentManager();
        // Only on first creation; after recreation the fragment manager restores the walkthrough
        // itself instead of it being replaced by a fresh one.
        if (savedInstanceState == null) {
        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            
            WalkthroughFragment walkthroughFragment = new WalkthroughFragment();
            fragmentTransaction.replace(R.id.content, walkthroughFragment);
            
            fragmentTransaction.commit();
        }
        
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonRegister:
			startActivity(new Intent(this, SignUpDialogActivity.class));
			break;
		case R.id.buttonLogin:
			startActivity(new Intent(this, LoginDialogActivity.class));
			break;
		case R.id.buttonTour:
			startActivity(new Intent(this, HomeActivity.class));
			// Splash2Activity reads this flag to skip the welcome screen on later launches.
			DaltatorPreferencesManager.setBooleanValue("welcomeDone", true);
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		WebViewFragment webViewFragment = (WebViewFragment) fragmentManager.findFragmentByTag(REGISTER);
		
		// The fragment gets Back first only when it is present and visible; its own onBackPressed
		// returning true means it consumed the press.
		if(webViewFragment != null && webViewFragment.isVisible() && webViewFragment.onBackPressed()){
			// Nothing to do, already handled by the WebViewFragment
		}else{
			super.onBackPressed();
			// Back handled by default re-enables both buttons.
			registerButton.setEnabled(true);
			loginButton.setEnabled(true);
		}
	}
	
}

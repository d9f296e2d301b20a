/*
 * Shows the splash layout briefly and then hands over to Splash2Activity. Tablets are locked to
 * landscape and other devices to portrait, and the layout's spinner is hidden. After 500 ms the
 * next activity starts with no transition animation and this one finishes, so back navigation does
 * not return to it.
 */
package com.daltator.wififree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.daltator.wififree.home.Splash2Activity;
import com.daltator.wififree.utils.DaltatorUtils;

public class SplashActivity extends FragmentActivity {

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        if (DaltatorUtils.isTablet(SplashActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        findViewById(R.id.spinner).setVisibility(View.GONE);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.splashBackground);
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this,Splash2Activity.class));
                // Passing 0 for both the enter and the exit animation turns off the transition
                // between the two activities.
                SplashActivity.this.overridePendingTransition(0, 0);
                SplashActivity.this.finish();
                
            }
        }, 500L);
    }
}

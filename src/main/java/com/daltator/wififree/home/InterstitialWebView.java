/*
 * Shows an interstitial advert and returns to HomeActivity when it is closed. It locks orientation
 * to landscape on tablets and portrait otherwise, and it starts HomeActivity and finishes when no
 * data connection is available. It then hosts an AdvertFragment by calling its onCreateView
 * directly and adding the returned view to advertLayout.
 */
package com.daltator.wififree.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltator.wififree.R;
import com.daltator.wififree.popups.AdvertFragment;
import com.daltator.wififree.utils.DaltatorUtils;

public class InterstitialWebView extends Activity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial);
        context = this;

        if(DaltatorUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // If there's no Internet connectivity, restart the main Activity
        if(!DaltatorUtils.dataConnectionAvailable(context)){
            // No internet
            Intent intent = new Intent(context, HomeActivity.class);
            startActivity(intent);

            // Finish this activity
            finish();
        }

        RelativeLayout advertLayout = (RelativeLayout) findViewById(R.id.advertLayout);

        AdvertFragment advertFragment = new AdvertFragment();
        advertFragment.setPlacement(AdvertFragment.PLACEMENT_INTERSTITIAL);

        // The fragment is not added through a FragmentManager. Its view is built by calling
        // onCreateView with the activity's inflater and a null saved state, then placed in
        // advertLayout by hand.
        advertLayout.addView(advertFragment.onCreateView(
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), advertLayout, null));

        // The activity itself is passed in, since the fragment has no host to reach it through.
        advertFragment.showAdvertForPlacement(this, AdvertFragment.PLACEMENT_INTERSTITIAL);

        ImageView closeInterstitialButton = (ImageView) findViewById(R.id.closeInterstitialButton);
        closeInterstitialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open home activity
                startActivity(new Intent(context, HomeActivity.class));
                // Finishing removes the interstitial, so going back from HomeActivity does not
                // return to it.
                finish();
            }
        });
    }
}

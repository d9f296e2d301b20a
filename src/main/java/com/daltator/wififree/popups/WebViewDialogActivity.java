/*
 * Shows a WebViewFragment inside the custom dialog layout, stretched to full screen, with an OK
 * button that closes the activity. The url and postString extras from the starting intent are
 * copied into the fragment's arguments. Back presses go to the fragment first, and the activity
 * closes only when the fragment does not handle them.
 */
package com.daltator.wififree.popups;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daltator.wififree.R;
import com.daltator.wififree.utils.WebViewFragment;

public class WebViewDialogActivity extends FragmentActivity implements View.OnClickListener{
	
	public static final String URL = "url";
	public static final String POST_STRING = "postString";
	
	private WebViewFragment webViewFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.custom_dialog);
		
		// The starting intent must carry extras, but each of the two entries is optional.
		Bundle b = getIntent().getExtras();		
		String url = b.getString(URL);
		String postString = b.getString(POST_STRING);
		
		Bundle bundle = new Bundle();
		// Only keys that are present are copied, so the fragment sees an absent key rather than a
		// null value.
		if(url != null){
			bundle.putString(URL, url);
		}
		
		if(postString != null)
			bundle.putString(POST_STRING, postString);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		webViewFragment = new WebViewFragment();
		webViewFragment.setArguments(bundle);
		
		// replace puts this fragment in place of anything already shown in dialogContent.
		fragmentTransaction.replace(R.id.dialogContent, webViewFragment);
		
		fragmentTransaction.commit();

		//Make the dialog fill the screen:
		ViewGroup dialogView = (ViewGroup) findViewById(R.id.dialogLayout);
		ViewGroup.LayoutParams params = dialogView.getLayoutParams();
		
		// Stretches the dialog container to fill its parent instead of the wrap size from the
		// layout.
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        
		//Make OK button visible:
		Button okButton = (Button) findViewById(R.id.dialogPositiveButton);
		okButton.setOnClickListener(this);
		okButton.setText(android.R.string.ok);
		okButton.setVisibility(View.VISIBLE);
	}
	
    @Override
    public void onBackPressed() {
    	// If the fragment is showing and reports the back press as handled, the activity stays
    	// open. Otherwise the default back behaviour finishes it.
    	if(webViewFragment != null && webViewFragment.isVisible())
    		if(webViewFragment.onBackPressed())
    			return;
    	
    	super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
    	finish();
    }

}

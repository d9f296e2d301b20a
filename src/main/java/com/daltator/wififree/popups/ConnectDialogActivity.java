/*
 * Runs a three-step connection checklist on screen: a stored login flag, then Wi-Fi enabled and
 * the current hotspot supported, then a real connect through the Connector singleton. RunConnect
 * does the steps on a background thread and stops at the first failure. After each step it writes
 * a code to its progress field and calls publishProgress. onProgressUpdate turns that code into a
 * check or error icon and reveals either the next step's panel or the panel with solutions. The
 * connection result arrives through ConnectionListener callbacks that write the same field. On
 * full success the activity closes; on failure it stays open so the solution rows can be used.
 */
package com.daltator.wififree.popups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.library.connectors.ConnectionListener;
import com.daltator.wififree.library.connectors.Connector;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.Ln;

public class ConnectDialogActivity extends FragmentActivity {
	private ImageView closeChecklistImageButton;
	private RelativeLayout ssidPanel;	
	private RelativeLayout connectingPanel;    
	private LinearLayout checkListSSIDSolutionsPanel;
	private LinearLayout checkListLoginSolutionsPanel;	
	private ProgressBar checkListLoginProgress;
	private ProgressBar checkListSSIDProgress;
	private ProgressBar checkListConnectProgress;
	private ImageView loginCheck;
	private ImageView ssidCheck;
	private ImageView connectCheck;
	private TextView textSSIDProblemNowifi;
	private TextView textSSIDProblemNogowex;
	/**
	 * The activity itself; used to start the solution screens and passed to ConnectorUtils and
	 * Connector.
	 */
	private Context context;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		context = this;
		setContentView(R.layout.connect_dialog);

		//Close button
		closeChecklistImageButton = (ImageView) findViewById(R.id.close_check_list_button);
		closeChecklistImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//Init panels
		ssidPanel = (RelativeLayout) findViewById(R.id.checklist_SSID_Panel);		
		connectingPanel = (RelativeLayout) findViewById(R.id.checklist_Connecting_panel);
		checkListLoginSolutionsPanel = (LinearLayout) findViewById(R.id.checklist_login_solutions_panel);	

		// The same field is reused for both solution rows and only serves to attach their click
		// listeners; afterwards it holds the SSID row.
		solutionLayout = (RelativeLayout) findViewById(R.id.loginSolutionRelativeLayout);
		solutionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login solution opens LoginDialogActivity and closes this checklist.
				context.startActivity(new Intent(context,LoginDialogActivity.class));
				finish();
			}
		});
		
		checkListSSIDSolutionsPanel = (LinearLayout) findViewById(R.id.checklist_SSID_solutions_panel);
		
		solutionLayout = (RelativeLayout) findViewById(R.id.checkListSSIDSolutionRelativeLayout);
		solutionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SSID solution opens the system Wi-Fi settings screen.
				context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				finish();
			}
		});		
		
		//Init Texts
		textSSIDProblemNowifi = (TextView)findViewById(R.id.checlist_ssid_problem_wifi); 
		textSSIDProblemNogowex = (TextView)findViewById(R.id.checlist_ssid_problem_nogowex); 
		
		// Init images
		loginCheck = (ImageView)findViewById(R.id.checklist_login_check);
		ssidCheck = (ImageView)findViewById(R.id.checklist_hotspot_check);
		connectCheck = (ImageView)findViewById(R.id.checklist_connect_check);
		
		//Init Progress Bars
		checkListLoginProgress = (ProgressBar)findViewById(R.id.checklist_login_progress);
		checkListSSIDProgress = (ProgressBar)findViewById(R.id.checklist_SSID_progress);
		checkListConnectProgress = (ProgressBar)findViewById(R.id.checklist_connect_progress);
		
		// The checks start on every onCreate, including when the activity is recreated.
		processConnect();
	}
	
	@SuppressLint("NewApi")
	public void processConnect() {
		RunConnect asyncLoader = new RunConnect();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncLoader.execute();
		}
	}
	
	// check list asynchronous loader
	private class RunConnect extends AsyncTask<Void, Void, Integer> implements ConnectionListener {
		private final static int PROGRESS_LOGGED_IN_SUCCEED=1;
		private final static int PROGRESS_LOGGED_IN_FAILED=2;
		private final static int PROGRESS_SSID_SUCCEED=3;
		private final static int PROGRESS_SSID_FAILED=4;
		private final static int PROGRESS_CONNECTION_SUCCEED=5;
		private final static int PROGRESS_CONNECTION_FAILED=6;
		private final static int PROGRESS_START=0;
		
		/**
		 * Volatile because it is written on the background thread and by connection callbacks, and
		 * read by the polling loop and by onProgressUpdate on the UI thread.
		 */
		private volatile int progress = PROGRESS_START;
		/**
		 * Once true, the remaining steps are skipped and onPostExecute leaves the activity open.
		 */
		boolean errorFound = false;
		
		@Override
		protected Integer doInBackground(Void... params) {
			// A 500 ms pause before each step keeps each step's spinner visible for at least that
			// long.
			forceDelay();
			
			if (!DaltatorPreferencesManager.getBooleanValue("userLoggedIn")) {
				Ln.d("Connection Error: User Not Logged In");
				errorFound = true;
				progress = PROGRESS_LOGGED_IN_FAILED;
				// publishProgress carries no values; onProgressUpdate reads the progress field
				// when it runs on the UI thread.
				publishProgress();				
		    }else {
				progress = PROGRESS_LOGGED_IN_SUCCEED;
				publishProgress();
			}
			
			if (!errorFound) {
				forceDelay();
				
				WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				if (!wifi.isWifiEnabled()) {
					errorFound = true;
					// Views may only be touched on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textSSIDProblemNowifi.setVisibility(View.VISIBLE);
						}
					});
					progress = PROGRESS_SSID_FAILED;
					publishProgress();
					Ln.d("Connection Error: WIFI DISABLED");
				} else {					
					// Wi-Fi is on, but the network it is on must also pass
					// ConnectorUtils.isCurrentHotspotSupported.
					if (!ConnectorUtils.isCurrentHotspotSupported(context)) {
						errorFound = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								textSSIDProblemNogowex.setVisibility(View.VISIBLE);
							}
						});
						progress = PROGRESS_SSID_FAILED;
						publishProgress();
						Ln.d("Connection Error: NO VALID SSID");
					} else {
						progress = PROGRESS_SSID_SUCCEED;
						publishProgress();
					}
				}
			}

			if (!errorFound) {
				forceDelay();
				
				try {
					String username=DaltatorPreferencesManager.getStringValue("username");
					String password=DaltatorPreferencesManager.getStringValue("password");
					if (!Connector.hasBeenInitialized()){
						// Initialized once with the application context; later runs reuse the
						// existing singleton.
						Connector.initialize(getApplicationContext());
					}
					Connector connector = Connector.getInstance();
					// Uses the stored credentials; the result comes back asynchronously through
					// the notifyConnection callbacks below, with this task as listener.
					connector.connect(context, username, password,this);
					// Polls every 200 ms and exits only once a callback has written a success or
					// failure code; an interrupt is logged and polling goes on.
					do {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Ln.e(e,"Error thread interrupted.");
						} 
					} while (progress!=PROGRESS_CONNECTION_SUCCEED && progress!=PROGRESS_CONNECTION_FAILED);	    	
				} catch (Exception e) {
					errorFound = true;
					progress = PROGRESS_CONNECTION_FAILED;
					Ln.e(e,"Connection Error: Connection Failed");					
				} 
				// One update shows the connection result, whether it came from a callback or from
				// the catch block. The pause after it keeps the final icon on screen for 500 ms
				// before onPostExecute can close the activity.
				publishProgress();							
				forceDelay();
			}
			// The return value is unused; the outcome is carried by errorFound.
			return null;
		}

		private void forceDelay() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Ln.e(e,"Error forcing the delay.");
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {
			super.onProgressUpdate(params);			
			// Each code updates one step's icon and hides its spinner; successes reveal the next
			// step's panel and failures reveal that step's solutions. PROGRESS_START matches no
			// case and changes nothing.
			switch(progress) {
				case PROGRESS_LOGGED_IN_SUCCEED:
					loginCheck.setImageResource(R.drawable.checklist_test_ok);
					ssidPanel.setVisibility(View.VISIBLE);
					checkListLoginProgress.setVisibility(View.GONE);
					break;
				case PROGRESS_LOGGED_IN_FAILED:				
					loginCheck.setImageResource(R.drawable.checklist_test_error);
					checkListLoginSolutionsPanel.setVisibility(View.VISIBLE);
					checkListLoginProgress.setVisibility(View.GONE);
					break;
				case PROGRESS_SSID_SUCCEED:
					ssidCheck.setImageResource(R.drawable.checklist_test_ok);
					connectingPanel.setVisibility(View.VISIBLE);
					checkListSSIDProgress.setVisibility(View.GONE);
					break;
				case PROGRESS_SSID_FAILED:					
					ssidCheck.setImageResource(R.drawable.checklist_test_error);
					checkListSSIDSolutionsPanel.setVisibility(View.VISIBLE);
					checkListSSIDProgress.setVisibility(View.GONE);
					break;
				case PROGRESS_CONNECTION_SUCCEED:
					// The final icon is shown only once the connection step has an outcome.
					connectCheck.setVisibility(View.VISIBLE);
					connectCheck.setImageResource(R.drawable.checklist_test_final_ok);
					checkListConnectProgress.setVisibility(View.GONE);
					break;
				case PROGRESS_CONNECTION_FAILED:					
					connectCheck.setVisibility(View.VISIBLE);
					connectCheck.setImageResource(R.drawable.checklist_test_error);
					checkListConnectProgress.setVisibility(View.GONE);
					break;					
			}						
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Success closes the checklist; after a failure it stays open so the solution rows can
			// be used.
			if (!errorFound) {
				finish();
			}
		}
	
		@Override
		public void notifyConnectionProgress(int progress, String progressString) {
		}
		
		@Override
		public void notifyConnectionSuccessful() {
			// A terminal code that ends the polling loop in doInBackground.
			progress = PROGRESS_CONNECTION_SUCCEED;
		}

		@Override
		public void notifyConnectionError(int errorCode) {
			progress = PROGRESS_CONNECTION_FAILED;
			// Also sets errorFound so that onPostExecute keeps the activity open.
			errorFound = true;
		}

		@Override
		public void notifyDisconnectSuccessful() {
		}

		@Override
		public void notifyDisconnectError(int errorCode) {
		}
	}
	
	/**
	 * Declared here but only used in onCreate to wire both solution rows.
	 */
	private RelativeLayout solutionLayout;
	
}

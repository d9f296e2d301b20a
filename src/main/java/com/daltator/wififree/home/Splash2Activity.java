/*
 * Runs the launch screen. On creation it initialises preferences, databases, analytics and
 * advertising, refreshes hotspot data when it is stale, and starts an asynchronous upgrade check
 * while a one-shot timer waits four seconds. When the timer fires, openNextActivityOrUpgradeDialog
 * reads requestUpdateAppResponse and openUpdateDialog, both stored by UpdateCheckTask. An upgrade
 * response shows the upgrade dialog; otherwise startNextActivity picks the welcome, interstitial
 * or home screen from preference flags and finishes the splash. Buttons of the upgrade and Google
 * Maps dialogs route into onClick, where most choices end the process, and a first launch with
 * welcomeDone unset also wipes old app data.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.daltator.wififree.R;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.gcm.GCMDaltatorManager;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.ssids.SSIDSManager;
import com.daltator.wififree.models.UpgradeResponseModel;
import com.daltator.wififree.models.UpgradeResponseModelWrapper;
import com.daltator.wififree.popups.AdvertFragment;
import com.daltator.wififree.popups.InstallGoogleMapsDialog;
import com.daltator.wififree.popups.UpgradeDialog;
import com.daltator.wififree.task.WifiHotspotsTask;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.Constants;
import com.daltator.wififree.utils.DefaultRestConnector;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class Splash2Activity extends FragmentActivity implements OnClickListener{

	private boolean isWelcomeDone;
	public Context context;

	private DALTATORDataBaseManager daltatorDataBaseManager;

	private UpgradeDialog upgradeDialog;	

	private Button bt_upgrade;
	private Button bt_close;
	private Button bt_continue;
	private TextView upgradeMsg;
	/**
	 * Set from the upgrade response just before the dialog is filled in; onClick opens it when the
	 * upgrade button is pressed.
	 */
	private String urlToUpgrade;

	private Button installCloseButton;
	private Button installGoogleMapsButton;
	/**
	 * Assumed true until the package lookup in onCreate; when it is false, the timer path never
	 * opens the next screen.
	 */
	private boolean isGoogleMapsInstalled = true;
	/**
	 * Starts true but only matters once requestUpdateAppResponse is set; onPostExecute writes both
	 * and turns this off for an error or an "ok" status.
	 */
	private boolean openUpdateDialog = true;
	private Timer splashTimer;
	
	/** Duration of wait **/
	private static final int SPLASH_TIMEOUT = 4000;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		this.context = this;
		
		if(DaltatorUtils.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Initialize the preferences manager
		DaltatorPreferencesManager.initialize(getApplicationContext());
		// Reset on every splash, so startNextActivity picks the interstitial at most once per app
		// launch rather than once ever.
		DaltatorPreferencesManager.setBooleanValue("interstitial_shown", false);

		Ln.v("-----NEW SESSION -----");
		Ln.v(DateFormat.getDateTimeInstance().format(new Date()));
		Ln.v("----------------------");
		Ln.v("");

		// Set the cache directory for the web images (downloaded in the AQuery loads).
		File cacheDir = new File(Constants.APP_DIR, "images");
		AQUtility.setCacheDir(cacheDir);

		
		// The splash layout must hold a fragment with id advert; findFragmentById returns null
		// otherwise and the next call would throw.
		AdvertFragment advertFragment = (AdvertFragment) getSupportFragmentManager().findFragmentById(R.id.advert);
		advertFragment.showAdvertForPlacement(this, AdvertFragment.PLACEMENT_SPLASH);
		
		// Initialize the in-memory database able to communicate with the android SDK.
       	DALTATORDataBaseManager.initialize(this);
       	GOWEXSSIDsDataBaseManager.initIfRequired(this);
		daltatorDataBaseManager = DALTATORDataBaseManager.getInstance();

		// Spinner
		this.findViewById(R.id.spinner).startAnimation(AnimationUtils.loadAnimation(this, R.anim.spinner_animation));

		// Must run before the listeners below, because it is what assigns bt_upgrade, bt_close and
		// bt_continue.
		createAlertDialog();

		bt_upgrade.setOnClickListener(this);
		bt_close.setOnClickListener(this);
		bt_continue.setOnClickListener(this);
		
		// Analytics start
		AnalyticsManager.initialize(this);
		AnalyticsManager.start();
		
		// Hotspots:
		if (daltatorDataBaseManager.getNumHotspots() == 0) {
			new WifiHotspotsTask(context, null).startTask();
		}
		else{
			// Example: with a frequency of 7 days and a stored update 10 days ago, the shifted
			// calendar lands 3 days in the past and the task starts; a stored update 2 days ago
			// lands 5 days ahead and nothing runs.
			Calendar updateDateCalendar = Calendar.getInstance();
			long timeInMilis = DaltatorPreferencesManager.getLongValue("hotspotsLastUpdate", 0);
			updateDateCalendar.setTimeInMillis(timeInMilis);
			updateDateCalendar.add(Calendar.DAY_OF_YEAR, DaltatorPreferencesManager.HOTSPOTS_LAST_UPDATE_FREQUENCY_IN_DAYS);
			// Calendar.compareTo returns -1 when the stored time plus the update frequency is
			// before now. The default of 0 (the epoch) therefore always triggers a refresh.
			if(updateDateCalendar.compareTo(Calendar.getInstance()) == -1){
				new WifiHotspotsTask(context, null).startTask();
			}
		}
		
		
		
		// Runs in the background; its onPostExecute fills requestUpdateAppResponse on the UI
		// thread, which the timer below later reads.
		new UpdateCheckTask().execute();

		splashTimer = new Timer();
        TimerTask task = new TimerTask() {
                public void run() {
                        openNextActivityOrUpgradeDialog();
                }
        };
        
        // Fires once after 4000 ms on the Timer's own thread, not the UI thread. If the upgrade
        // check has not finished by then, requestUpdateAppResponse is still null and the splash
        // moves on without the upgrade dialog.
        splashTimer.schedule(task, SPLASH_TIMEOUT);
		
		try {
			// getApplicationInfo throws NameNotFoundException when the Maps package is absent,
			// which is the only way isGoogleMapsInstalled turns false.
			this.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
		    isGoogleMapsInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isGoogleMapsInstalled = false;
		}
		
		// Both buttons of this dialog end the process in onClick, and with Maps missing the timer
		// path never leaves the splash; only the upgrade dialog's continue button still can.
		if(!isGoogleMapsInstalled){
			InstallGoogleMapsDialog installGoogleMapsDialog = new InstallGoogleMapsDialog(context);
			installCloseButton = (Button) installGoogleMapsDialog.findViewById(R.id.installCloseButton);
			installGoogleMapsButton = (Button) installGoogleMapsDialog.findViewById(R.id.installGoogleMapsButton);
			
			installCloseButton.setOnClickListener(this);
			installGoogleMapsButton.setOnClickListener(this);
			
			installGoogleMapsDialog.show();
		}
		
		initImagesDB();
		
		String gcmString = DaltatorPreferencesManager.getStringValue("GCM_TOKEN");
		// Registration is attempted only while no token is stored, whether it is null or empty.
		if(gcmString==null || gcmString.equals("")){
			// GCM Register
			GCMDaltatorManager.register(this);
		}
		
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        isWelcomeDone = DaltatorPreferencesManager.getBooleanValue("welcomeDone");

		// Until startNextActivity sets welcomeDone, every launch repeats this wipe and rewrites
		// these filter defaults.
		if (!isWelcomeDone) {
			clearOldApplicationData();
			DaltatorPreferencesManager.setBooleanValue("filter_DALTATOR_enabled", true);
			DaltatorPreferencesManager.setBooleanValue("filter_OFF_enabled", false);
			DaltatorPreferencesManager.setBooleanValue("filter_ROAMING_enabled", true);
		}
		
		SSIDSManager.updateSSIDs(context);
		
		// Save the UDID always.
		String deviceUdid = DaltatorPreferencesManager.getStringValue("DEVICE_UDID");
		// Generated once and stored; later launches reuse the saved value.
		if(deviceUdid == null || deviceUdid.equals(""))
		{
			deviceUdid = Utils.getUDID(this);
			DaltatorPreferencesManager.setStringValue("DEVICE_UDID", deviceUdid);
		}		

		String currentOperator = DaltatorPreferencesManager.getStringValue("operator");
		Ln.d("Current Operator = "+currentOperator);
		// An empty or missing operator, or "daltator.com", keeps the stored credentials. Any other
		// operator wipes the login state.
		if(currentOperator!=null && !currentOperator.equals("daltator.com") && !currentOperator.equals("")){
			// Clear the user data of any operator other than daltator.com
			DaltatorPreferencesManager.setStringValue("operator", "");
			DaltatorPreferencesManager.setStringValue("username", "");
			DaltatorPreferencesManager.setStringValue("password", "");
			DaltatorPreferencesManager.setBooleanValue("premium", false);
			DaltatorPreferencesManager.setBooleanValue("userLoggedIn", false);
			DaltatorPreferencesManager.setBooleanValue("autologin", false);
			DaltatorPreferencesManager.setStringValue("LAST_USER_LOGGED_IN", "");
			DaltatorPreferencesManager.setStringValue("LAST_PASS_LOGGED_IN", "");
			DaltatorPreferencesManager.setStringValue("password", "");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void initImagesDB(){
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// When the activity handles the change itself it is not recreated, so the background is
		// reset by hand to pick up the drawable for the new configuration.
		findViewById(R.id.splashBackground).setBackgroundResource(R.drawable.splash);


	}

	/**
	 * Builds a fresh UpgradeDialog and rebinds the button and text fields to its views, dropping
	 * any reference to an earlier dialog's views.
	 */
	public void createAlertDialog(){

		this.upgradeDialog = new UpgradeDialog(this);	

		bt_upgrade=(Button)this.upgradeDialog.findViewById(R.id.upgradeButton);
		bt_close=(Button)this.upgradeDialog.findViewById(R.id.upgradeCloseButton);
		bt_continue=(Button)this.upgradeDialog.findViewById(R.id.upgradeContinueButton);
		upgradeMsg=(TextView)this.upgradeDialog.findViewById(R.id.upgradeText);
	}



	@Override
	public void onDestroy(){
		super.onDestroy();

		// A splash left before its timeout opens no next screen, and the timer thread ends.
		splashTimer.cancel();

		if (this.upgradeDialog != null){
			this.upgradeDialog.dismiss();
			this.upgradeDialog = null;
		}
        System.gc();
    }


	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Null until UpdateCheckTask.onPostExecute runs; it is written on the UI thread and read from
	 * the timer thread.
	 */
	UpgradeResponseModel requestUpdateAppResponse;

	/**
	 * Called from the splash Timer thread. A stored response with openUpdateDialog set shows the
	 * dialog; a forced update offers only close, which exits, and otherwise continue replaces
	 * close. With nothing to show and Maps installed it moves on, and with Maps missing it does
	 * nothing.
	 */
	public void openNextActivityOrUpgradeDialog(){

		if (requestUpdateAppResponse != null && openUpdateDialog){
			this.urlToUpgrade = requestUpdateAppResponse.getUrlToUpdate();
			this.upgradeMsg.setText(requestUpdateAppResponse.getMessage());
			this.bt_upgrade.setVisibility(View.VISIBLE);
			if(requestUpdateAppResponse.isForceUpdate()){
				this.bt_continue.setVisibility(View.GONE);
				this.bt_close.setVisibility(View.VISIBLE);
			}else{
				this.bt_continue.setVisibility(View.VISIBLE);
				this.bt_close.setVisibility(View.GONE);
			}

			if (this.upgradeDialog == null){
				createAlertDialog();
			}
			
			// Dialogs must be shown on the UI thread, and this method runs on the timer thread.
			runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 Splash2Activity.this.upgradeDialog.show();
			     }
			});
		}
		else if(isGoogleMapsInstalled){
			this.startNextActivity();
		}
	}

	public void startNextActivity(){
		isWelcomeDone = DaltatorPreferencesManager.getBooleanValue("welcomeDone");
		
		// Routes in order: a first run goes to WelcomeActivity, a launch whose interstitial flag
		// is still false goes to InterstitialWebView, and any other goes straight to HomeActivity.
		if (!isWelcomeDone) {
			isWelcomeDone = true;
			// Set before leaving, so the next launch skips the welcome screen even if
			// WelcomeActivity is left without completing it.
			DaltatorPreferencesManager.setBooleanValue("welcomeDone", true);
			startActivity(new Intent(this, WelcomeActivity.class));
		} else if (!DaltatorPreferencesManager.getBooleanValue("interstitial_shown")) {
			// The interstitial advert is shown once per session and leads on to HomeActivity.
			DaltatorPreferencesManager.setBooleanValue("interstitial_shown", true);
			startActivity(new Intent(this, InterstitialWebView.class));
		} else {
			startActivity(new Intent(this, HomeActivity.class));
		}

		// Removes the splash from the back stack so Back from the next screen does not return
		// here.
		finish();
	}

	/**
	 * Wipes preferences, daltator.db and the WebView cache. It also deletes everything in the app's
	 * data directory except lib, cache and databases.
	 */
	private void clearOldApplicationData() {
		DaltatorPreferencesManager.clearAllAppData();
		deleteDatabase("daltator.db");

		WebView webView = new WebView(this);
		webView.clearCache(true);

		// Delete files in /data/data/APP_PACKAGE/
		File appDataDir = null;

		// The app's data directory is found as the parent of its cache directory.
		File cacheDir = getCacheDir();
		if (cacheDir != null)	appDataDir = new File(cacheDir.getParent());

		if (appDataDir != null && appDataDir.exists()) {
			String[] deleteTarget = appDataDir.list();
			for (int i = 0; i < deleteTarget.length; i++) {
				// lib, cache and databases survive; every other entry is removed recursively.
				if(!deleteTarget[i].equals("lib") && !deleteTarget[i].equals("cache") && !deleteTarget[i].equals("databases")){
					File target = new File(appDataDir, deleteTarget[i]);
					deleteDirectory(target);
					Ln.v(null,"File /data/data/APP_PACKAGE/" + deleteTarget[i] + " deleted.");
				}
			}
		}
	}

	/**
	 * Delete a directory and all its contents.
	 * @param path Directory to delete.
	 * @return <code>true</code> if the directory was successfully deleted, <code>false</code> otherwise.
	 */
	public static boolean deleteDirectory(File path) {
		// Children go first because File.delete fails on a non-empty directory. A failed child is
		// only logged, and the return value reflects just the final delete of path, which then
		// also fails.
		if (path != null && path.isDirectory()) {
			String[] children = path.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDirectory(new File(path, children[i]));
				if (!success) {
					Ln.v(null,"Could not delete directory: " + children[i]);
				}
			}
		}

		return path.delete();
	}

	// The Android's OnClickListener
	public void onClick(View v) {

		// Buttons are matched by reference against the fields; the install buttons exist only when
		// the Maps dialog was created and stay null otherwise.
		if(v == this.bt_upgrade){
			Ln.d("Upgrade");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse(this.urlToUpgrade)); 
			startActivity(marketIntent);
			// System.exit ends the process right after the URL is handed to whatever app handles
			// ACTION_VIEW.
			System.exit(0);

		} else if (v == this.bt_close){
			Ln.d("bt_close");
			System.exit(0);

		}else if (v == this.bt_continue){
			Ln.d("bt_continue");

			this.startNextActivity();
		}else if(v == this.installGoogleMapsButton){
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")); 
			startActivity(marketIntent);
			System.exit(0);
		}else if (v == this.installCloseButton){
			System.exit(0);
		}
	}

	/**
	 * Runs the upgrade request off the UI thread and hands the resulting model to onPostExecute.
	 */
	public class UpdateCheckTask extends AsyncTask<Void, Void, UpgradeResponseModel>{


		@Override
		protected UpgradeResponseModel doInBackground(Void... params) {

			UpgradeResponseModel responseM = new UpgradeResponseModel();

			UpgradeResponseModelWrapper parser = new UpgradeResponseModelWrapper();

			try {

				// Arguments fill the upgradeParams format in this order: manufacturer, model, the
				// literal "android", OS release, language, country and app version. Only
				// manufacturer and model are URL-encoded.
				String urlString = context.getString(R.string.upgradeService)
						+ String.format(context.getString(R.string.upgradeParams), 
								URLEncoder.encode(android.os.Build.MANUFACTURER),
								URLEncoder.encode(android.os.Build.MODEL),
								"android",
								android.os.Build.VERSION.RELEASE,
								Locale.getDefault().getLanguage(),
								Locale.getDefault().getCountry(),
								Utils.getVersionString(context));


				Ln.v("URLString: " + urlString);

				URI url = new URI(urlString);

				ByteArrayOutputStream serverResponse = DefaultRestConnector.performGet(url);

				parser.parseUpgradeResponse(serverResponse.toString());

				responseM = parser.getResponseM();
			} catch (URISyntaxException e) {
				// On a bad URI or unparsable JSON, the fresh model is returned with its error flag
				// set, which onPostExecute treats as no upgrade.
				responseM.setError(true);
				Ln.e(e, "Error upgrading the response model.");	
			} catch (JSONException e) {
				responseM.setError(true);
				Ln.e(e, "Error upgrading the response model.");	
			}

			return responseM;

		}

		@Override
		protected void onPostExecute(UpgradeResponseModel responseM) {

			Ln.d("UPGRADE_RESPONSE:\n"+responseM);
			if (responseM == null || responseM.isError() ){
				openUpdateDialog = false;
			}else{
				// Example: a status of "OK" or "ok" means no dialog; any other status arms the
				// dialog for the timer.
				if(responseM.getStatus().equalsIgnoreCase("ok")){
					openUpdateDialog = false;
				}else{
					openUpdateDialog = true;
				}
			}

			// Stored even on error; openUpdateDialog, already false then, keeps the dialog hidden.
			requestUpdateAppResponse = responseM;

		}

	}
}

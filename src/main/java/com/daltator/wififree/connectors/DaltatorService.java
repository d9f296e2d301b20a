/*
 * Background started service that reacts to three intent actions by joining supported hotspots and
 * logging into them automatically. onStartCommand sets up the preferences manager, the Connector
 * singleton and the SSID database manager, and registers the service for SSID changes. The base
 * Service implementation then calls onStart, which dispatches the intent in handleCommand. A scan
 * while disconnected, an SSID list update or an SSID change runs CheckWifiScanResultsTask, which
 * enables an open configuration for the first supported network in range. A connection event runs
 * CheckCurrentWifiTask, which logs in through the Connector with the stored credentials, and each
 * task holds a partial wake lock while it runs and stops the service when it finishes.
 */
package com.daltator.wififree.connectors;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.daltator.wififree.R;
import com.daltator.wififree.db.GOWEXDDBBListener;
import com.daltator.wififree.library.callback.RequestBooleanCallback;
import com.daltator.wififree.library.callback.RequestIntegerCallback;
import com.daltator.wififree.library.connectors.ConnectionListener;
import com.daltator.wififree.library.connectors.Connector;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.ssids.GOWEXSSIDsChangeListener;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.AnalyticsManager;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.utils.Utils;

import java.util.List;

/**
 * Implements the SSID and database listener interfaces so it can re-check Wi-Fi when the supported
 * SSID list changes, and ConnectionListener so it receives the result of the login started in
 * doLogin.
 */
public class DaltatorService extends Service implements GOWEXDDBBListener, ConnectionListener, GOWEXSSIDsChangeListener {

	/**
	 * Minimum gap in milliseconds after the last successful auto login before a connection event
	 * starts another check, unless the Connector already reports a connected state.
	 */
	private static final long AUTO_LOGIN_DELAY_BETWEEN_CONNECTIONS = 8000; // 8 seg
	/**
	 * Preference key for the time in milliseconds of the last successful auto login, written in
	 * notifyConnectionSuccessful.
	 */
	private static final String LAST_AUTO_CONNECTION_TIMESTAMP = "lastAutoConnectionTimestamp";
	/**
	 * Sentinel meaning no configured network was found; Integer.MIN_VALUE cannot clash with a real
	 * network id or with the -1 that addNetwork returns on failure.
	 */
	private static final int NO_VALUE = Integer.MIN_VALUE;
	
	/**
	 * Intent actions matched in handleCommand; any other action is ignored.
	 */
	public static final String ACTION_WIFI_SCAN = "com.daltator.WIFI_SCAN";
	public static final String ACTION_SSIDS_UPDATED = "com.daltator.SSIDS_UPDATED";
	public static final String ACTION_WIFI_CONNECTED = "com.daltator.WIFI_CONNECTED";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started with intents.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Reached through super.onStartCommand, so the Connector and the preferences manager are
		// already initialized when the intent is handled.
		handleCommand(intent);
		AnalyticsManager.initialize(this);
		AnalyticsManager.start();

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Must run before super.onStartCommand, because that call leads to onStart, and the
		// handlers read preferences and the Connector instance.
		DaltatorPreferencesManager.initialize(this.getApplicationContext());
		if (!Connector.hasBeenInitialized()){
			Connector.initialize(getApplicationContext());
		}
		GOWEXSSIDsDataBaseManager.initIfRequired(this.getApplicationContext());
		GOWEXSSIDsDataBaseManager.addListener(this);
		super.onStartCommand(intent, flags, startId);
		
		// START_STICKY makes the system recreate the service after it is killed, possibly with a
		// null intent, which handleCommand ignores.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the listener added in onStartCommand, so the database manager keeps no
		// reference to a destroyed service.
		GOWEXSSIDsDataBaseManager.deleteListener(this);
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
    private void handleCommand(Intent intent) {
		
		if(intent != null) {
			
			String action = intent.getAction();
			try {
				
				// If the intent has no action, equals throws here; the catch below logs the
				// exception and stops the service.
				if(action.equals(ACTION_WIFI_SCAN)) {
					Connector connector = Connector.getInstance();
					// The connection check is asynchronous, and the scan check starts only when
					// the callback reports no connection.
					connector.isConnected(new RequestBooleanCallback() {
						
						@Override
						public void done(boolean isDeviceConnected) {
							if(!isDeviceConnected) {
								startWifiCheck();
							}
							
						}
					});
					
				} else if(action.equals(ACTION_WIFI_CONNECTED)) {
					
					// Read before the asynchronous state query, so the callback compares against
					// the value at the time of the event.
					final long lastAutoConnectionTimestamp = PreferenceManager.getDefaultSharedPreferences(this)
							.getLong(LAST_AUTO_CONNECTION_TIMESTAMP, 0);
					
					Connector connector = Connector.getInstance();
					connector.getConnectionState(new RequestIntegerCallback() {
						
						@Override
						public void done(int connectionState) {
							// Example: with the last auto login at time t and the device not
							// connected, an event at t + 5000 ms does nothing because 5000 is not
							// above 8000, while an event at t + 9000 runs the check. A connected
							// state runs the check at any time.
							if (connectionState == Connector.CONNECTION_STATE_CONNECTED || 
							System.currentTimeMillis() - lastAutoConnectionTimestamp > AUTO_LOGIN_DELAY_BETWEEN_CONNECTIONS) {
								// From API 11, plain execute() uses a serial executor, so the
								// thread pool lets this task run alongside other AsyncTasks; older
								// versions run it with execute().
								if (Build.VERSION.SDK_INT >= 11) {
									new CheckCurrentWifiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									new CheckCurrentWifiTask().execute();
								}
							}	
							
						}
					});
				} else if(action.equals(ACTION_SSIDS_UPDATED)) {
					startWifiCheck();
					
				}
				
			} catch(Exception e) {
				// Any exception thrown while dispatching is logged, and the service stops itself.
				Ln.e(e,"Error in DaltatorService handleCommand.");
				stopSelf();
				
			}
		}
	}
	
	
	/**
	 * Treats COMPLETED, the associating states and the handshake states as connected or
	 * connecting, and starts the scan-result task only outside them. An exception here is only
	 * logged.
	 */
	private void startWifiCheck() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		try {
			SupplicantState supState = wifiInfo.getSupplicantState();
			if(!(supState.equals(SupplicantState.COMPLETED) 
					|| supState.equals(SupplicantState.ASSOCIATED) 
					|| supState.equals(SupplicantState.ASSOCIATING)
					|| supState.equals(SupplicantState.FOUR_WAY_HANDSHAKE)
					|| supState.equals(SupplicantState.GROUP_HANDSHAKE)
					))
			{ //if not connected		
				new CheckWifiScanResultsTask().execute();
			} 
			 
		} catch (Exception e) {
			Ln.e(e,"Error while checking WiFi connection.");
		}
	}
	
	
	/**
	 * Starts the Connector login with this service as the listener; the outcome arrives through
	 * the ConnectionListener methods below, and success is handled in notifyConnectionSuccessful.
	 */
	private void doLogin(String username, String password, String ssid) {
		Context context = this.getApplicationContext();
		Connector connector = Connector.getInstance();
		connector.connect(context, username, password, this);
	}

    @Override
    public void notifySSIDSChanged() {
        // Any change to the supported SSID list triggers a new connection check.
        startWifiCheck();
    }

    @Override
    public void notifyDefaultHotspotsChanged() {

    }
    
    /**
     * Runs on a connection event: it decides whether the current network is a supported hotspot,
     * records the answer in the isCompatibleWiFi preference and starts the auto login when that is
     * allowed.
     */
    public class CheckCurrentWifiTask extends AsyncTask<Void, Void, Void> {
        
        private PowerManager.WakeLock wakeLock;
        
        @Override
        protected void onPreExecute() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); 
            // The partial wake lock keeps the CPU running while the work is done. It is acquired
            // on the UI thread before doInBackground and released in onPostExecute.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName()); 
            wakeLock.acquire();
        } 


        @Override
        protected Void doInBackground(Void... params) {
            Context context = DaltatorService.this.getApplicationContext();

            String currentSSID = ConnectorUtils.getCurrentSSID(context);
            try {
            	String username = DaltatorPreferencesManager.getStringValue("username");
            	String password = DaltatorPreferencesManager.getStringValue("password");
            	if(ConnectorUtils.isCurrentHotspotSupported(context)) {
            		// Auto login needs the autologin setting (true when unset), a previous user
            		// login (false when unset) and both stored credentials. If any of these is
            		// missing on a supported hotspot, isCompatibleWiFi keeps its previous value.
            		if (DaltatorPreferencesManager.getBooleanValue("autologin", true) &&
            			DaltatorPreferencesManager.getBooleanValue("userLoggedIn", false) && 
            			username != null && password != null) {

            			DaltatorPreferencesManager.setBooleanValue("isCompatibleWiFi",true);
            			// The login result comes back through the ConnectionListener callbacks,
            			// not through this task's return value.
            			doLogin(username, password, currentSSID);
            		}
            	} else {
            		DaltatorPreferencesManager.setBooleanValue("isCompatibleWiFi",false);
            	}
			} catch (Exception e) {
				Ln.e(e,"Error while checking wifi.");
			}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void next) {
            
            // Runs after doInBackground returns, including after an exception that was caught and
            // logged there; stopSelf ends the service that was started for this event.
            wakeLock.release();
            stopSelf();
        }
    }
    
    /**
     * Runs when the device is not connected. It picks the first scan result with a supported SSID,
     * reuses or creates an open configuration for that network and enables it, and returns true
     * only when a network was enabled.
     */
    public class CheckWifiScanResultsTask extends AsyncTask<Void, Void, Boolean> {
        
        private PowerManager.WakeLock wakeLock;
        
        @Override
        protected void onPreExecute() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); 
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName()); 
            wakeLock.acquire();
        } 


        @Override
        protected Boolean doInBackground(Void... notUsed) {
            Context context = DaltatorService.this.getApplicationContext();
            
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
                List<ScanResult> currentScanResults = wifiManager.getScanResults();
                ScanResult networkDaltator2AutoConnect = null;
                for (ScanResult scanResult: currentScanResults) {
                    // The first supported SSID in the order returned by getScanResults wins, and
                    // later matches are ignored.
                    if (ConnectorUtils.isSSIDSupported(scanResult.SSID, context)){
                    	networkDaltator2AutoConnect = scanResult;
                    	break;
                    }
                }
                if (networkDaltator2AutoConnect != null) {
                    String currentDaltatorSSID = networkDaltator2AutoConnect.SSID;
                    
                    int networkIdNetDaltator = NO_VALUE;
                    List<WifiConfiguration> wifis = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration wifi: wifis){
                        // Configured SSIDs are stored in double quotes, so the quotes are stripped
                        // before comparing; for example, "Net" becomes Net and matches the scan
                        // result SSID Net.
                        String ssid = wifi.SSID.replace("\"", "");
                        if (ssid.equals(currentDaltatorSSID)){
                            networkIdNetDaltator = wifi.networkId;
                            break;
                        }
                    }

                    if (networkIdNetDaltator == NO_VALUE){
                        // With no saved configuration, an open network entry is created (no key
                        // management, no pairwise cipher), with the SSID wrapped in quotes as
                        // WifiConfiguration expects.
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
                        wifiConfig.SSID = '"' + networkDaltator2AutoConnect.SSID + '"'; 
                        networkIdNetDaltator = wifiManager.addNetwork(wifiConfig);
                    }
                    
                    // addNetwork returns -1 when the configuration is rejected. In that case
                    // nothing is enabled, and the method falls through to clear the notification
                    // and return false.
                    if (networkIdNetDaltator != -1) {
                        // Passing true for disableOthers disables the other configured networks,
                        // so the device attempts this one.
                        wifiManager.enableNetwork(networkIdNetDaltator,true);
                        return true;
                    }
                }
            } catch (Exception e) {
                Ln.e(e,"Error while scanning available WiFis.");
            }
            // Reached only when no supported network is in range, its configuration could not be
            // added or the lookup threw.
            Utils.clearNotification(getApplicationContext());
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Only a successful enable shows the hotspot-detected notification; the false path has
            // already cleared the notification in doInBackground.
            if (result) {
                Utils.generateNotification(getApplicationContext(), Utils.DaltatorNotificationType.AUTO_CANCEL_NOTIFICATION,
                        getApplicationContext().getString(R.string.autologin_hotspot_detected), getApplicationContext().getString(R.string.autologin_hotspot_detected_summary));
            }
            wakeLock.release();
            stopSelf();
        }
    }

    @Override
    public void notifyConnectionProgress(int percent, String msg) {
        // Ignore connection progress notifications
    }

	/**
	 * Called by the Connector after a successful login started from doLogin. It shows a
	 * notification and stores the timestamp that the 8-second gate in handleCommand compares
	 * against.
	 */
	@Override
	public void notifyConnectionSuccessful() {
        Context context = this.getApplicationContext();
        Utils.generateNotification(getApplicationContext(), Utils.DaltatorNotificationType.AUTO_CANCEL_NOTIFICATION,
                context.getString(R.string.autologin_connected), context.getString(R.string.autologin_connected_summary));
        DaltatorPreferencesManager.setLongValue(LAST_AUTO_CONNECTION_TIMESTAMP, System.currentTimeMillis());
	}

	@Override
	public void notifyConnectionError(int errorCode) {
		
	}

	@Override
	public void notifyDisconnectSuccessful() {
	}

	@Override
	public void notifyDisconnectError(int errorCode) {
	}
}

/*
 * Keeps one process-wide record of whether the device is logged into a supported hotspot, and
 * tells registered listeners when that changes. initialize must run first: it stores the context,
 * registers a receiver for WiFi network-state broadcasts and sets the starting state, after which
 * getInstance works. Login and logoff are handed to the WISPr logger, which reports back through
 * the notifyWISPr methods. These methods set connectionState, fan out to the listeners and release
 * any callbacks queued by getConnectionState while the state was unknown. The logoff URL is
 * exchanged with other apps through a request/response broadcast pair, with a timer that falls
 * back to a default URL.
 */
package com.daltator.wififree.library.connectors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.daltator.wififree.library.callback.RequestBooleanCallback;
import com.daltator.wififree.library.callback.RequestIntegerCallback;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.Ln;
import com.daltator.wififree.library.wispr.WISPrListener;
import com.daltator.wififree.library.wispr.WISPrLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Connector implements WISPrListener {

	/**
	 * UNKNOWN holds only until the first notify method sets a real state, while the
	 * CONNECTION_RESULT codes below are passed to the listeners' error methods.
	 */
	public final static int CONNECTION_STATE_UNKNOWN = 0;
    public final static int CONNECTION_STATE_DISCONNECTED = 1;
    public final static int CONNECTION_STATE_CONNECTING = 2;
    public final static int CONNECTION_STATE_CONNECTED = 3;
    public final static int CONNECTION_RESULT_NO_ERROR = 0;
    public final static int CONNECTION_RESULT_ERROR_NO_WIFI_CONNECTION = 1;
    public final static int CONNECTION_RESULT_ERROR_NO_VALID_SSID = 2;
    public final static int CONNECTION_RESULT_ERROR_VALIDATING = 3;
    public final static int CONNECTION_RESULT_ERROR_WHILE_DISCONNECTING = 4;
    /**
     * Broadcast actions and extra key used to ask other apps for the WISPr logoff URL and to
     * answer such requests from them.
     */
    private static final String WISPR_LOGOFF_URL_REQUEST_ACTION = "com.daltator.wififree.wisprLogoffUrl.request.action";
    private static final String WISPR_LOGOFF_URL_RESPONSE_ACTION = "com.daltator.wififree.wisprLogoffUrl.response.action";
	private static final String WISPR_LOGOFF_URL_KEY = "com.daltator.wififree.wisprLogoffUrl.key";
    /**
     * Default logoff URL, used when no URL is stored or received before the timeout.
     */
    private static final String LOG_OFF_URL = "http://roaming1.hotspot-provider.example/logout";
    /**
     * Delay before the disconnect timer stops waiting for a logoff URL broadcast and logs off
     * anyway.
     */
    private static final int LOGOFF_URL_WAIT_TIME_MS = 10000;
    /**
     * Static so that initialize and the static WiFi receiver can reach them; context is the one
     * given to initialize and is also used by the instance methods.
     */
    private static Connector instance = null;
    private static Context context = null;
    private static WiFiConnectionStateChangeReceiver wifiConnectionStateChangeReceiver = null;
    /**
     * Reconciles connectionState with WiFi network-state broadcasts, since a hotspot session can
     * start or end outside connect and disconnect.
     */
    private static class WiFiConnectionStateChangeReceiver extends BroadcastReceiver {
		
    	@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// WiFi lost: any state other than DISCONNECTED, CONNECTING included, is turned
				// into a disconnect notification.
				if(networkInfo == null || !networkInfo.isConnected()) {
					// WiFi or WiFi + Hotspot connection lost
					final Connector connectorInstance = getInstance();
					connectorInstance.getConnectionState(new RequestIntegerCallback() {
						@Override
						public void done(int connectionState) {
							if(connectionState != Connector.CONNECTION_STATE_DISCONNECTED) {
								connectorInstance.notifyWISPrDisconnectSuccessful();	
							}
						}
					});
				}
				else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					// New WiFi connection
					if(ConnectorUtils.isCurrentHotspotSupported(context)) {
						// On a supported hotspot, internet access means a session exists; without
						// access, a previously connected session is treated as dropped.
						ConnectorUtils.isDeviceConnected(context, new RequestBooleanCallback() {
							@Override
							public void done(boolean isConnectedToInternet) {
								final Connector connectorInstance = getInstance();
								if(isConnectedToInternet) {
									// Potential WiFi-Free connection
									connectorInstance.getConnectionState(new RequestIntegerCallback() {
										@Override
										public void done(int connectionState) {
											// Only DISCONNECTED is upgraded, so a login already in
											// progress (CONNECTING) is left to finish and report
											// on its own.
											if(connectionState == Connector.CONNECTION_STATE_DISCONNECTED) {
												connectorInstance.notifyWISPrConnectionSuccessful();
											}
										}
									});
								}
								else {
									// Maybe a WiFi-Free connected a previous connection is dropped
									connectorInstance.getConnectionState(new RequestIntegerCallback() {
										@Override
										public void done(int connectionState) {
											// Only CONNECTED is downgraded; CONNECTING is left
											// alone so an ongoing login is not cut short.
											if(connectionState == Connector.CONNECTION_STATE_CONNECTED) {
												connectorInstance.notifyWISPrDisconnectSuccessful();
											}
										}
									});
								}
							}
						});
					}
					else {
						// Potential new connection, but not supported
						final Connector connectorInstance = getInstance();
						// WiFi joined on an unsupported network: any state that is not
						// DISCONNECTED is reset.
						connectorInstance.getConnectionState(new RequestIntegerCallback() {
							@Override
							public void done(int connectionState) {
								if(connectionState != Connector.CONNECTION_STATE_DISCONNECTED) {
									connectorInstance.notifyWISPrDisconnectSuccessful();	
								}
							}
						});
					}
				}
			}
		}
	}
    private WISPrLogger wisprLogger;
	/**
	 * Starts UNKNOWN, so getConnectionState callers are queued until some notify method runs.
	 */
	private int connectionState = CONNECTION_STATE_UNKNOWN;
	/**
	 * Listeners added through addListenerIfRequired, without duplicates.
	 */
	private Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();
	private WisprLogoffUrlRequestBReceiver wisprLogoffUrlRequestBReceiver;
	private WisprLogoffUrlResponseBReceiver wisprLogoffUrlResponseBReceiver;
    /**
     * Disconnect fallback timer; it is cancelled when a URL response is handled, when a disconnect
     * succeeds or fails, or when the URL is already known.
     */
    private Timer waitForLogoffUrlTimer;
    /**
     * Set by disconnect while it waits for a logoff URL response; the response receiver calls it,
     * and it is cleared once used.
     */
    private RequestBooleanCallback requestLogoffUrlCallback;
    /**
     * Chain of callbacks waiting for the first known state; every notify method fires it.
     */
    private RequestIntegerCallback requestConnectionStateCallback;

    /**
     * Private, so instances come only through getInstance.
     */
    private Connector() {
    	wisprLogger = WISPrLogger.getInstance();
	}
	
    /**
     * Must run before getInstance, which throws while context is null. The preference manager and
     * the WISPr logger are initialized here as well.
     */
    public static void initialize(Context ctx) {
    	context = ctx;
    	ConnectionPreferencesManager.initialize(context);
		
		wifiConnectionStateChangeReceiver = new WiFiConnectionStateChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(wifiConnectionStateChangeReceiver, intentFilter);
		
		// Sync the initial state: if a supported hotspot connection is already
		// active the library is marked as connected, otherwise as disconnected.
		WISPrLogger.initialize(context);
		// No WiFi or an unsupported hotspot gives DISCONNECTED at once. Otherwise an internet
		// check decides, and the state stays UNKNOWN until it answers.
		if(!ConnectorUtils.isWifiConnectionAvailable(context)) {
			getInstance().notifyWISPrDisconnectSuccessful();
		}
		else if(!ConnectorUtils.isCurrentHotspotSupported(context)) {
			getInstance().notifyWISPrDisconnectSuccessful();
		}
		else {
			// We check if there is a supported hotspot connection active
			ConnectorUtils.isDeviceConnected(context, new RequestBooleanCallback() {
				@Override
				public void done(boolean deviceConnected) {
					if(deviceConnected) {
						getInstance().notifyWISPrConnectionSuccessful();
					}
					else {
						getInstance().notifyWISPrDisconnectSuccessful();
					}
				}
			});
		}
    }
    
	/**
	 * Checks the instance rather than the context. After initialize this can stay false until the
	 * asynchronous device check calls getInstance.
	 */
	public static boolean hasBeenInitialized() {
		return instance != null;
	}

    /**
     * Synchronized lazy creation; throws IllegalArgumentException until initialize has set the
     * context.
     */
    public static synchronized Connector getInstance() {
		if(context == null)  throw new IllegalArgumentException(
				"Impossible to get the instance. The Connector must be initialized before");
		
    	if (instance == null) {
            instance = new Connector();
        }
        return instance;
	}
	
    /**
     * Unregisters the shared WiFi receiver when the object is finalized; an
     * IllegalArgumentException means it was not registered, and it is only logged.
     */
    @Override
    public void finalize() {
    	if(context != null && wifiConnectionStateChangeReceiver != null) {
			try {
				context.unregisterReceiver(wifiConnectionStateChangeReceiver);
			} catch (IllegalArgumentException e) {
				Ln.w(e, "Error unregistering the wifi state.");
			}
    	}
    }

    /**
     * Answers at once when the state is known. Otherwise the new callback is wrapped together with
     * any earlier waiting one. For example, two calls while UNKNOWN build a chain that, when a
     * notify method sets the state, runs the first caller, then the second, and then clears
     * itself.
     */
    public void getConnectionState(final RequestIntegerCallback requestIntegerCallback) {
    	if(connectionState != CONNECTION_STATE_UNKNOWN) {
    		requestIntegerCallback.done(connectionState);
    	}
    	else {
    		final RequestIntegerCallback earlierCallback = requestConnectionStateCallback;
    		requestConnectionStateCallback = new RequestIntegerCallback() {
				@Override
				public void done(int result) {
					if(earlierCallback != null) earlierCallback.done(result);
					requestIntegerCallback.done(result);
					requestConnectionStateCallback = null;
				}
			};
    	}
    }
    
    /**
     * True only for CONNECTED; CONNECTING and DISCONNECTED both give false.
     */
    public void isConnected(final RequestBooleanCallback requestBooleanCallback) {
    	getConnectionState(new RequestIntegerCallback() {
			@Override
			public void done(int connectionState) {
				boolean result = connectionState == CONNECTION_STATE_CONNECTED;
				requestBooleanCallback.done(result);
			}
		});
    }
    
	/**
	 * The listener is added first so it receives the CONNECTING progress and the outcome. If the
	 * device already has internet on a supported hotspot, no login is sent and the state is only
	 * marked connected. Otherwise the WISPr logger performs the login and reports back through the
	 * notify methods.
	 */
	public void connect(final Context context, final String user, final String pass, final ConnectionListener newListener) {
		addListenerIfRequired(newListener);
		
		notifyWISPrProgress(CONNECTION_STATE_CONNECTING, "Connecting");
		if(!ConnectorUtils.isWifiConnectionAvailable(context)) {
			notifyWISPrConnectionError(CONNECTION_RESULT_ERROR_NO_WIFI_CONNECTION);
		}
		else if(!ConnectorUtils.isCurrentHotspotSupported(context)) {
			notifyWISPrConnectionError(CONNECTION_RESULT_ERROR_NO_VALID_SSID);
		}
		else {
			ConnectorUtils.isDeviceConnected(context, new RequestBooleanCallback() {
				@Override
				public void done(boolean deviceConnected) {
					if(deviceConnected) {
						getConnectionState(new RequestIntegerCallback() {
							@Override
							public void done(int connectionState) {
								// An existing CONNECTED state gets no new notification; otherwise
								// the current SSID is checked again before success or
								// NO_VALID_SSID is reported.
								if(connectionState != CONNECTION_STATE_CONNECTED) {
									String ssid = ConnectorUtils.getCurrentSSID(context);
									if(ConnectorUtils.isSSIDSupported(ssid, context)) {
										notifyWISPrConnectionSuccessful();
									}
									else {
										notifyWISPrConnectionError(CONNECTION_RESULT_ERROR_NO_VALID_SSID);
									}
								}
							}
						});
					}
					else {
						// The logger calls back on the singleton, so its results go through the
						// notify methods below.
						wisprLogger.connect(user, pass, getInstance());
					}
				}
			});
		}
	}
	
	/**
	 * Ignores null and listeners already present; presence is found by equals through indexOf.
	 */
	public void addListenerIfRequired(ConnectionListener newListener) {
		if(newListener != null && listeners.indexOf(newListener) == -1) {
			listeners.add(newListener);
		}
	}
	
	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}
	
	public void removeAllListeners() {
		listeners.removeAllElements();
	}
	
	/**
	 * Logging off needs a logoff URL. If one is stored, logoff happens immediately. Otherwise a
	 * request is broadcast to other apps: a response carrying a URL triggers logoff, and an empty
	 * response uses the default. If nothing arrives within LOGOFF_URL_WAIT_TIME_MS, the timer logs
	 * off with the stored URL or the default.
	 */
	public void disconnect(final ConnectionListener newListener) {
		addListenerIfRequired(newListener);
		
		// Fallback: if no logoff url arrives in time, disconnect with the known/default one
		if(waitForLogoffUrlTimer != null) waitForLogoffUrlTimer.cancel();
		waitForLogoffUrlTimer = new Timer();
		waitForLogoffUrlTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				String logoffUrl = wisprLogger.getLogoffUrl();
				// No logoff is sent if a disconnect has already been reported during the wait.
				if(connectionState != CONNECTION_STATE_DISCONNECTED) {
					if(logoffUrl == null || logoffUrl.equals("")) {
						wisprLogger.setLogoffUrl(LOG_OFF_URL);
						wisprLogger.disconnect(instance);
					}
					else {
						wisprLogger.setLogoffUrl(logoffUrl);
						wisprLogger.disconnect(instance);
					}
					// Clearing the callback stops a late response from starting a second logoff.
					requestLogoffUrlCallback = null;
				}
			}
		}, LOGOFF_URL_WAIT_TIME_MS);
		
		String logoffUrl = wisprLogger.getLogoffUrl();
		if(logoffUrl == null || logoffUrl.equals("")) {
			// Reuses a response receiver left registered by notifyWISPrConnectionSuccessful
			// instead of registering a second one.
			if(wisprLogoffUrlResponseBReceiver == null) {
				wisprLogoffUrlResponseBReceiver = new WisprLogoffUrlResponseBReceiver();
				context.registerReceiver(wisprLogoffUrlResponseBReceiver, new IntentFilter(WISPR_LOGOFF_URL_RESPONSE_ACTION));
			}
			
			requestLogoffUrlCallback = new RequestBooleanCallback() {
				@Override
				public void done(boolean logoffUrlReceived) {
					if(waitForLogoffUrlTimer != null) waitForLogoffUrlTimer.cancel();
					// The response receiver has already stored the received URL, so the logger can
					// log off directly; a response without a URL falls back to the default.
					if(logoffUrlReceived) {
						wisprLogger.disconnect(instance);
						requestLogoffUrlCallback = null;
					}
					else {
						wisprLogger.setLogoffUrl(LOG_OFF_URL);
						wisprLogger.disconnect(instance);
						requestLogoffUrlCallback = null;
					}
				}
			};
			
			context.sendBroadcast(new Intent(WISPR_LOGOFF_URL_REQUEST_ACTION));
		}
		else {
			// The URL is already known, so the fallback timer is not needed.
			waitForLogoffUrlTimer.cancel();
			wisprLogger.disconnect(instance);
		}
	}

	@Override
	public void notifyWISPrProgress(int progress, String message) {
		Ln.v("Connect Progress: " + progress + " '" + message + "'");
		connectionState = CONNECTION_STATE_CONNECTING;
		for(ConnectionListener listener : listeners) {
			if(listener != null) {
				listener.notifyConnectionProgress(progress, message);
			}
			else {
				listeners.remove(listener);
			}
		}
		if(requestConnectionStateCallback != null) requestConnectionStateCallback.done(connectionState);
	}

	@Override
	public void notifyWISPrConnectionSuccessful() {
		// With no URL stored, asks other apps for the logoff URL; with one stored, starts
		// answering their requests. Each branch unregisters its previous receiver before
		// registering a new one, so repeated success notifications leave a single registration of
		// that kind.
		connectionState = CONNECTION_STATE_CONNECTED;
		
		String logoffUrl = wisprLogger.getLogoffUrl();
		if(logoffUrl == null || logoffUrl.equals("")) {
			// No logoff url stored: ask the other hotspot apps for it
			unregister(wisprLogoffUrlResponseBReceiver);
			wisprLogoffUrlResponseBReceiver = new WisprLogoffUrlResponseBReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WISPR_LOGOFF_URL_RESPONSE_ACTION);
			context.registerReceiver(wisprLogoffUrlResponseBReceiver, intentFilter);
			
			// With no callback, a response here only stores the URL and does not trigger a logoff.
			requestLogoffUrlCallback = null;
			
			context.sendBroadcast(new Intent(WISPR_LOGOFF_URL_REQUEST_ACTION));
		}
		else {
			// Logoff url stored: answer requests for it from other hotspot apps
			unregister(wisprLogoffUrlRequestBReceiver);
			wisprLogoffUrlRequestBReceiver = new WisprLogoffUrlRequestBReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WISPR_LOGOFF_URL_REQUEST_ACTION);
			context.registerReceiver(wisprLogoffUrlRequestBReceiver, intentFilter);
		}
		
		for(ConnectionListener listener : listeners) {
			if(listener != null) {
				listener.notifyConnectionSuccessful();
			}
			else {
				listeners.remove(listener);
			}
		}
		
		if(requestConnectionStateCallback != null) requestConnectionStateCallback.done(connectionState);
	}

	@Override
	public void notifyWISPrConnectionError(int result) {
		// A failed connect ends in DISCONNECTED, which also releases queued getConnectionState
		// callbacks.
		connectionState = CONNECTION_STATE_DISCONNECTED;
		for(ConnectionListener listener : listeners) {
			if(listener != null) {
				listener.notifyConnectionError(result);
			}
			else {
				listeners.remove(listener);
			}
		}
		if(requestConnectionStateCallback != null) requestConnectionStateCallback.done(connectionState);
	}

	@Override
	public void notifyWISPrDisconnectSuccessful() {
		// Ends the logoff session. It stops answering URL requests, stops listening for responses,
		// forgets the stored URL and cancels the fallback timer, so the next connection starts the
		// exchange afresh.
		connectionState = CONNECTION_STATE_DISCONNECTED;
		
		if(context != null && wisprLogoffUrlRequestBReceiver != null) {
			try {
				context.unregisterReceiver(wisprLogoffUrlRequestBReceiver);
			} catch (IllegalArgumentException e) {
				Ln.w(e, "Error unregistering the wifi state.");
			}
    	}
		unregister(wisprLogoffUrlResponseBReceiver);
		wisprLogoffUrlResponseBReceiver = null;

		// An empty string counts as no URL in every check in this class.
		wisprLogger.setLogoffUrl("");
		if(waitForLogoffUrlTimer != null) {
			waitForLogoffUrlTimer.cancel();
			waitForLogoffUrlTimer = null;
		}
		
		for(ConnectionListener listener : listeners) {
			if(listener != null) {
				listener.notifyDisconnectSuccessful();
			}
			else {
				listeners.remove(listener);
			}
		}
		
		if(requestConnectionStateCallback != null) requestConnectionStateCallback.done(connectionState);
	}

	@Override
	public void notifyWISPrDisconnectError(int result) {
		// Ignored when already DISCONNECTED. Otherwise the state is set to disconnected, and
		// listeners get the fixed code CONNECTION_RESULT_ERROR_WHILE_DISCONNECTING; the logger's
		// own result is only logged.
		if(waitForLogoffUrlTimer != null) waitForLogoffUrlTimer.cancel();
		if(connectionState != CONNECTION_STATE_DISCONNECTED) {
			Ln.e("Disconnection ERROR " + result);
			connectionState = CONNECTION_STATE_DISCONNECTED;
			for(ConnectionListener listener : listeners) {
				if(listener != null) {
					listener.notifyDisconnectError(Connector.CONNECTION_RESULT_ERROR_WHILE_DISCONNECTING);
				}
				else {
					listeners.remove(listener);
				}
			}
			if(requestConnectionStateCallback != null) requestConnectionStateCallback.done(connectionState);
		}
	}

	/**
	 * Accepts null, and ignores receivers that are no longer registered.
	 */
	private static void unregister(BroadcastReceiver receiver) {
		if(receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// not registered (any more)
			}
		}
	}

    /**
     * When this application is connected we open this BroadcastReceiver
     * to wait for another app that it is requested for the logout url.
     * 
     */
    private class WisprLogoffUrlRequestBReceiver extends BroadcastReceiver {
    	
		/**
		 * Replies with the stored logoff URL as an extra; if none is stored, it only logs an
		 * error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String logoffUrl = wisprLogger.getLogoffUrl();
			if(logoffUrl != null && !logoffUrl.equals("")) {
				Intent responseIntent = new Intent(WISPR_LOGOFF_URL_RESPONSE_ACTION);
				responseIntent.putExtra(WISPR_LOGOFF_URL_KEY, logoffUrl);
				context.sendBroadcast(responseIntent);
			}
			else {
				Ln.e("Received the WISPr Logoff url request but this app does not have it.");
			}
		}
    }

    /**
     * This BroadcastReceiver is only registered after a successful connection
     * or by a disconnect, and only when the logoff url is not set.
     * 
     */
    private class WisprLogoffUrlResponseBReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores a non-empty URL and stops listening. In both cases a waiting disconnect is
			// told whether a URL arrived.
			String logoffUrl = intent.getStringExtra(WISPR_LOGOFF_URL_KEY);
			boolean logoffUrlReceived = true;
			if(logoffUrl != null && !logoffUrl.equals("")) {
				wisprLogger.setLogoffUrl(logoffUrl);
				try {
					context.unregisterReceiver(wisprLogoffUrlResponseBReceiver);
				} catch (IllegalArgumentException e) {
					Ln.e(e, "Error unregistering the wispr logoff url response BRecceiver.");
				}
			}
			else {
				Ln.e("Asked for the logoff url but the intent does not has it.");
				logoffUrlReceived = false;
			}
			if(requestLogoffUrlCallback != null) {
				requestLogoffUrlCallback.done(logoffUrlReceived);
			}
		}
    }
}

/*
 * Wraps the app's default SharedPreferences behind static methods, with a single SharedPreferences
 * and a single Editor kept in static fields. getPreferencesManager, called directly or through
 * initialize, must run first. Every getter reads preferencesManager without a null check, and
 * every setter does nothing while the editor is still null. Each setter commits right after
 * writing, so a value is stored synchronously on return. Doubles are kept as floats, so they come
 * back with float precision. The constants are the keys and the frequency value used with these
 * methods.
 */
package com.daltator.wififree.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.daltator.wififree.library.utils.ConnectionPreferencesManager;

/**
 * Contains shared preferences keys solely used for the preference manager.
 */
@SuppressWarnings("unused")
public class DaltatorPreferencesManager {

	/**
	 * Null until getPreferencesManager runs; from then on it is shared by every static method.
	 */
	private static SharedPreferences preferencesManager;
    /**
     * Created alongside preferencesManager. Setters test it, and while it is null a write is
     * dropped with no error.
     */
    private static Editor preferencesEditor;

    // Keys.
    public final static String LAST_MESSAGE_REQUEST = "lastRequest";

	public static final String sharedPreferenceLastMapLat = "LAST_MAP_LAT";
	public static final String sharedPreferenceLastMapLon = "LAST_MAP_LON";
	public static final String sharedPreferenceLastMapZoom = "LAST_MAP_ZOOM";

	public static final String sharedPreferenceLastNetwork = "LAST_NETWORK_LOGGED_IN";
    public static final String sharedPreferenceLastLogin = "LAST_USER_LOGGED_IN";
  	public static final String sharedPreferenceLastPass = "LAST_PASS_LOGGED_IN";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PREMIUM = "premium";
    public static final String WELCOME_DONE = "welcomeDone";
	public static final String LOGGED_IN = "userLoggedIn";
    public static final String FILTER_DALTATOR_POINTS = "filter_DALTATOR_enabled";
    public static final String FILTER_SHOW_OFF_POINTS = "filter_OFF_enabled";
    public static final String FILTER_SHOW_ROAMING_POINTS= "filter_ROAMING_enabled";
    public static final String OPERATOR_NAME = "operator";
    public static final String SSIDS_MD5 = "ssidmd5";
    public static final String CHANNELS_VERSION = "channels_version";
    public static final String HOTSPOTS_LAST_UPDATE = "hotspotsLastUpdate";
    public static final String SHOWN_INTERSTITIAL = "interstitial_shown";
    public static final String GCM_TOKEN = "GCM_TOKEN";
    public static final String CONNECTION_STATE = "connectionState";
    public final static String SHOW_CONNECT_ADVERT_DIALOG_AGAIN = "showConnectDialogAgain";

    public final static String WISPR_LAST_SSID_CONNECTED = "wifiSSID";
    public final static String WISPR_LAST_LOGOFF_URL = "wifiLogoutUrl";
    public final static String WISPR_LAST_STATUS_URL = "wifiStatusUrl";
    public final static String WISPR_LAST_NAS_NAME = "wifiNasName";

    public final static String FOUND_COMPATIBLE_WIFI = "isCompatibleWiFi";
    public final static String AUTOLOGIN = "autologin";

	public final static String GCM_TOKEN_ALREADY_REGISTRED_IN_DALTATOR = "GCM_TOKEN_IN_DALTATOR";

    public static final int HOTSPOTS_LAST_UPDATE_FREQUENCY_IN_DAYS = 3;
    public static final String UDID_KEY = "DEVICE_UDID";

    // Class Managers.
    public static void initialize(Context context) {

        // Loads the default shared preferences and their editor.
        getPreferencesManager(context);

        // Initializes the connection preferences.
        ConnectionPreferencesManager.initialize(context);
    }

    // GETTER AND SETTER METHODS.
	public static SharedPreferences getPreferencesManager(Context context) {

        // Only the first call creates the instance. Later calls return the same object whatever
        // context they pass. The application context is used, so the stored reference does not
        // depend on the caller's context.
        if (preferencesManager == null){
            preferencesManager = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            preferencesEditor = preferencesManager.edit();
        }
		return preferencesManager;
	}

    private static Editor getPreferencesEditor() {

        // Creates the editor if it does not exist yet.
        if (preferencesEditor == null) {
            // Calls edit() on preferencesManager, so it needs getPreferencesManager to have run
            // first.
            preferencesEditor = preferencesManager.edit();
        }
        return preferencesEditor;
    }

    public static void setStringValue(String key, String value) {

        // Writes and commits at once. commit returns a success flag that is ignored here.
        if (preferencesEditor != null){
            preferencesEditor.putString(key, value);
            preferencesEditor.commit();
        }
    }

    public static String getStringValue(String key) {
        // A missing key reads as the empty string.
        return preferencesManager.getString(key, "");
    }

    /***
     * Returns a boolean preference.
     * @param key Variable key.
     * @param defValue Value returned when the key is missing.
     * @return The key requested in boolean type.
     */
    public static Boolean getBooleanValue(String key, Boolean defValue) {
        return preferencesManager.getBoolean(key, defValue);
    }

    public static String getStringValue(String key, String defaultString) {
        return preferencesManager.getString(key, defaultString);
    }

    public static void setBooleanValue(String key, Boolean value) {

        if (preferencesEditor != null){
            preferencesEditor.putBoolean(key, value);
            preferencesEditor.commit();
        }
    }

    /**
     * A missing key reads as false.
     */
    public static Boolean getBooleanValue(String key) {
        return preferencesManager.getBoolean(key, false);
    }

    public static void setIntValue(String key, int value) {

        if (preferencesEditor != null){
            preferencesEditor.putInt(key, value);
            preferencesEditor.commit();
        }
    }

    public static int getIntValue(String key) {

        // A missing key reads as 0.
        return preferencesManager.getInt(key, 0);
    }

    public static int getIntValue(String key, int defaultInt) {

        return preferencesManager.getInt(key, defaultInt);
    }

    /**
     * Removes every key in the default preferences file and commits right away.
     */
    public static void clearAllAppData(){

        if (preferencesEditor != null){
            preferencesEditor.clear();
            preferencesEditor.commit();
        }
    }

    public static void remove(String key){

        if (preferencesEditor != null){
            preferencesEditor.remove(key);
            preferencesEditor.commit();
        }
    }

	/**
	 * The setters already commit, so this writes only what may still be pending on the shared
	 * editor.
	 */
	public static void commit() {
		if (preferencesEditor != null){
			preferencesEditor.commit();
		} 
	}

	/**
	 * A call with a primitive boolean default resolves to this overload, and a Boolean object to
	 * the Boolean version. Both return the same stored value.
	 */
	public static boolean getBooleanValue(String key, boolean defValue) {
		return preferencesManager.getBoolean(key, defValue);
	}

	public static void registerOnSharedPreferenceChangeListener(
			OnSharedPreferenceChangeListener listener) {
		// Does nothing when preferences are not loaded yet or when the listener is null.
		if (preferencesManager != null && listener != null) {
			preferencesManager.registerOnSharedPreferenceChangeListener(listener);
		}
	}

	public static long getLongValue(String key, long defaultValue) {
		return preferencesManager.getLong(key, defaultValue);
	}

	public static double getDoubleValue(String key, double defaultValue) {
		// The value is read as a float and widened, so it keeps only about seven significant
		// digits. For example, 40.416775 comes back close to it but not exactly equal.
		return preferencesManager.getFloat(key, (float) defaultValue);
	}

	public static float getFloatValue(String key, float defaultValue) {
		return preferencesManager.getFloat(key, defaultValue);
	}

    public static void setFloatValue(String key, float value) {

        if (preferencesEditor != null){
            preferencesEditor.putFloat(key, value);
            preferencesEditor.commit();
        }
    }

    // Stored as a float so that getDoubleValue can read it back.
    public static void setDoubleValue(String key, double value) {

        if (preferencesEditor != null){
            // Narrowed to a float to match getDoubleValue, so precision beyond float is lost when
            // the value is stored.
            preferencesEditor.putFloat(key, (float) value);
            preferencesEditor.commit(); } }

    /**
     * Behaves the same as getBooleanValue(key, defValue).
     */
    public static boolean getBoolean(String key, boolean defValue) {
		return preferencesManager.getBoolean(key, defValue);
	}

    public static void setLongValue(String key, long value) {

        if (preferencesEditor != null){
            // Writes a long and commits it; it is read back with getLongValue.
            preferencesEditor.putLong(key, value);
            preferencesEditor.commit();
        }
    }
}

package com.daltator.wififree.utils;

import android.os.Environment;

import com.daltator.wififree.library.utils.ConnectivityConstants;

/**
 * Application-wide flags and fixed values. The final fields are compile-time constants, so
 * changing one needs a rebuild.
 */
public class Constants {

    // Boolean that defines if advertisements are shown on the application.
    public final static boolean SHOW_ADS = true;

    // Booleans to check which is the state of the application.
    public final static boolean DEBUG_POINTS_PAINTED = false;
    /**
     * Switches read by other classes, fixed at build time.
     */
    public final static boolean DISABLE_ROAMING_HOTSPOTS = true;
    public final static boolean ENABLE_BUFFERED_HOTSPOTS = true;

    // Wifi Roaming variables.
    public final static String CMCC_SSID = "CMCC";
    public final static String PCCW_SSID = "PCCW";

    // EMT Madrid SSID
    public static final String EMT_SSID = "EMT-Madrid";

    // User to log in en EMT Madrid.
    public static final String EMT_USER_VALUE = "emtmadrid";
    public static final String EMT_USER_PARAM = "auth_user";

    // Password to log in en EMT Madrid.
    public static final String EMT_PASS_VALUE = "EMT_PASSWORD_PLACEHOLDER";
    public static final String EMT_PASS_PARAM = "auth_pass";

    // Minimum number of years to sign up.
    public final static int MIN_YEARS_TO_SIGN_UP = 14;

    // Variables used to change the application state.
    public final static int CONNECTION_TIMEOUT = 30000; // in milliseconds.
    public final static int MAX_TEXT_LENGTH_TO_WRITE_IN_LOG = 1000;
    /**
     * This is the only field here that is not final. It starts as false.
     */
    public static boolean IS_SD_AVAILABLE = false;

    // External folder and log files.
    public final static String APP_DIR = Environment.getExternalStorageDirectory()+ "/Daltator/";
    public final static String DEBUG_LOG_FILE_NAME = "DALTATOR_log"+".txt";
    /**
     * Built once at class load from the external storage directory, e.g.
     * "<external>/Daltator/DALTATOR_log.txt".
     */
    public final static String DEBUG_LOG_FILE = APP_DIR+ DEBUG_LOG_FILE_NAME;
    public final static String DEBUG_CONNECTION_FILE_NAME = "DALTATOR_Connection_log.txt";
    /**
     * Comes from ConnectivityConstants, so changing DEBUG_CONNECTION_FILE_NAME above has no effect
     * on this path.
     */
    public final static String DEBUG_CONNECTION_FILE = ConnectivityConstants.DEBUG_LOG_FILE;

    // Booleans for logging custom classes; ONLY TO BE USED IF DEBBUGING IS ENABLED.
    public final static boolean LOG_DALTATOR_SERVICE_UTILITIES = false;
    /**
     * Per-area logging switches, all off.
     */
    public final static boolean LOG_LOGIN = false;
    public final static boolean LOG_CHANNELS = false;
    public final static boolean LOG_SSIDS=false;
    public final static boolean LOG_POINTS =false;
    public final static boolean LOG_WIFI = false;
    public final static boolean LOG_ANALYTICS = false;
    public final static boolean LOG_INTERSTITIAL = false;
    public final static boolean LOG_MAP = false;
    public final static boolean LOG_ADVERTS = false;
    public final static boolean LOG_MESSAGES_SERVICE =false;
    public final static boolean LOG_GCM = false; // GCM service/receiver/intent service
    public final static boolean LOG_WISPR = false; // WISPR connection
    public final static boolean LOG_CONNECTION = false; // WISPR connection Utilities
    public final static boolean LOG_DATA_BASE = false; // DDBB connections
    public final static boolean LOG_RESPONSES = false;
    public final static boolean LOG_REST_CONNECTIONS = false;
    public final static boolean LOG_REST_RESULTS = false;
    public final static boolean LOG_PREFERENCES_MANAGER = false;
    public final static boolean LOG_IMAGES_CACHE = false;

    public final static String TEST_URL = "http://www.google.com";
    /**
     * Value is in milliseconds.
     */
    public final static int TOAST_DURATION = 2000; // in milliseconds.

    // Boolean that tells the application if it must write the log to a file.
    public final static boolean WRITE_LOG_TO_FILE = false; // In production has to be FALSE.

    // Brand website variables.
    public final static String NPG_NEWS_URL = "http://blog.vendor.example";
    public final static String NPG_BRAND_NAME = "NPG";

    // Preference names.
    public static final String HOTSPOTS_LAST_UPDATE = "hotspotsLastUpdate";

    // Cache maximum bytes (10 MB).
    public static final int MAX_IMAGE_CACHE_SIZE = 10000000;
    // Target cache maximum bytes (8 MB).
    public static final int TARGET_IMAGE_CACHE_SIZE = 8000000;
}

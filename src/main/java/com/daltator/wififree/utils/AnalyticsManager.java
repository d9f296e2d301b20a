package com.daltator.wififree.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.flurry.android.FlurryAgent;
import com.daltator.wififree.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Records analytics events and sessions through Flurry.
 */
public class AnalyticsManager {

    // Generic variables.
    public static Context context;
    /**
     * Stays false until initialize runs.
     */
    private static boolean isDebuggable = false;

    /*
     * Flurry events
     */

    // OF GENERAL USE:
    /*** If there are events that contain a medium of their value, specified in the title, will always be a PART of the value
        of the recorded event and will NOT be used as a param. ***/
    public final static String EV_LOGOUT = "LogOut";
    public final static String EV_OPENED_A_NOTIFICATION = "Notifications";
    public final static String EV_BANNER_TOUCHED = "Banner";
    public final static String EV_VIEWED_TUTORIAL = "Help";

    // OF ENTERING ACTIONS (Not a body, but generally US, OR MEDIA in the value).
    public final static String EV_ENTER_USERZONE = "Userzone";
    public final static String EV_ENTER_WALLET = "Wallet";
    public final static String EV_ENTER_ACCOUNT = "Account";
    public static final String EV_ENTER_CHANNEL = "Channel";
    public static final String EV_ENTER_IN_A_CONTENT = "Content";
    public static final String EV_ENTER_FAQ = "FAQ";
    public static final String EV_ENTER_FEEDBACK = "Feedback";
    public static final String EV_ENTER_TERMS = "Terms";

    // OF LOGIN verification:
    public final static String EV_LOGIN_GOOD = "Login Success";
        /**
         * Indented constants are parameter keys or values for the event above, e.g. "Login
         * Success" with "USER TYPE" set to "PREMIUM" or "FREE".
         */
        public final static String EV_LOGIN_GOOD_PARAM_TYPE_TITLE = "USER TYPE"; // Param.
        public final static String EV_LOGIN_GOOD_PARAM_PREMIUM = "PREMIUM";
        public final static String EV_LOGIN_GOOD_PARAM_FREE = "FREE";
    public final static String EV_LOGIN_BAD = "Login Fail";
        public final static String EV_LOGIN_BAD_WISPR_CONNECTION_FAILED = "Login Fail: Blocked Connection";
    public final static String EV_LOGIN_ALERT = "Login Alert";

    // OF SIGN UP verification:
    public final static String EV_REG_GOOD = "Register Success";
    public final static String EV_REG_BAD = "Register Fail";

    // OF OTHER ACTIONS:
    public final static String EV_SHOW_HOW_IT_WORKS = "Walkthrough";
    public final static String EV_SHOW_ROUTE_TO_HOTSPOT = "Take me there";
    public final static String EV_APP_SHARED = "App shared";


    // OF WISPR connection:
    public final static String EV_CONNECTION_GOOD = "Connection Success";
        public final static String EV_CONNECTION_GOOD_SSID = "ssid"; // Param

    public final static String EV_CONNECTION_BAD = "Connection Fail";
        /**
         * Under this key, the value is one of the error strings that follow.
         */
        public final static String EV_CONNECTION_BAD_ERROR_KEY = "Error"; // Param

        // Not a DALTATOR hotspot:
        public final static String EV_CONNECTION_BAD_ERROR_NOT_DALTATOR_HOTSPOT = "Not A Daltator Hotspot"; // Value
            public final static String EV_CONNECTION_BAD_ERROR_NOT_DALTATOR_HOTSPOT_SSID_PARAM = "SSID"; // Param

        // There is not a wifi connection.
        public final static String EV_CONNECTION_BAD_ERROR_NO_WIFI_CONNECTION = "No Wifi Connection"; // Value
        public final static String EV_CONNECTION_BAD_ERROR_ALREADY_CONNECTED = "ALREADY CONNECTED"; // Value

         // Autoconnect events
         public final static String EV_AUTOCONNECT = "Autoconnect";

            public final static String EV_AUTOCONNECT_SUCCESS = "Autoconnect SUCCESS";
            public final static String EV_AUTOCONNECT_FAIL = "Autoconnect FAIL";
            public final static String EV_AUTOCONNECT_PARAM_SSID = "SSID"; // Param

    // Other variables.
    public static String flurryKey = "";

    /***
     * In this method all data set variables inherited from the application are instantiated.
     */
    public static void initialize(Context context) {

        AnalyticsManager.context = context;
        // The build counts as debuggable only when the FLAG_DEBUGGABLE bit is set in the
        // application flags.
        isDebuggable =  ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        // Debuggable builds use the development key.
        flurryKey = isDebuggable ?
                context.getResources().getString(R.string.flurryDevKey) :
                context.getResources().getString(R.string.flurryReleaseKey);
    }

    /**
     * All overloads forward to FlurryAgent.logEvent. The events are logged without checking
     * whether a session was started.
     */
    public static void recordEvent(String eventKey){
        FlurryAgent.logEvent(eventKey);
    }

    public static void recordEvent(String eventKey, Map<String, String> eventParams){
        FlurryAgent.logEvent(eventKey, eventParams);
    }

    /**
     * Builds a map with a single entry.
     */
    public static void recordEvent(String eventKey, String keyParam, String valueParam){
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(keyParam, valueParam);
        FlurryAgent.logEvent(eventKey, eventParams);
    }

    public static void recordEvent(String eventKey,
                                   String keyParam1, String valueParam1,
                                   String keyParam2, String valueParam2){
        // If both keys are equal, the second value replaces the first, and only one parameter is
        // sent.
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put(keyParam1, valueParam1);
        eventParams.put(keyParam2, valueParam2);
        FlurryAgent.logEvent(eventKey, eventParams);
    }

    /***
     * Calling this method opens an analytics session.
     */
    public static void start() {

        // Needs initialize first, because context and flurryKey come from there. Any exception is
        // logged and not rethrown, so an analytics failure never reaches the caller.
        try {
            FlurryAgent.onStartSession(context, flurryKey);

        } catch(Exception e) {
            Ln.e(e, "Error while starting the session.");
        }
    }

    /***
     * Calling this method finishes the analytics session.
     */
    public static void stop() {

        try {
            // Skips ending the session if initialize never ran.
            if (context != null) {
                FlurryAgent.onEndSession(context);
            }

        } catch (Exception e) {
            Ln.e(e, "Error stopping the AnalyticsManager");
        }
    }
}

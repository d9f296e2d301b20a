package com.daltator.wififree.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.daltator.wififree.library.R;
import com.daltator.wififree.library.callback.RequestBooleanCallback;
import com.daltator.wififree.library.db.GOWEXSSIDsDataBaseManager;
import com.daltator.wififree.library.models.SSIDModel;
import com.daltator.wififree.library.wispr.WISPrLogger;
import com.daltator.wififree.library.wispr.WISPrXMLInfoParser;
import com.daltator.wififree.utils.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class ConnectorUtils {
	
	private static Boolean isSmallScreen;
	private static String  localeCountry;
	public static final String LOCALE_LANGUAGE_ES = "es";
	public static final String LOCALE_LANGUAGE_FR = "fr";
	public static final String LOCALE_LANGUAGE_EN = "en";
	public static final String LOCALE_COUNTRY_ES = "ES";
	public static final String LOCALE_COUNTRY_FR = "FR";
	public static final String LOCALE_COUNTRY_US = "US";
	public static final String LOCALE_COUNTRY_UK = "UK";
	
	private static String hashKey = "HASH_KEY_PLACEHOLDER";

	/**
	 * Returns a uniform hash for the given string, computed as the SHA-1 of the hash key
	 * followed by the input string.
	 * 
	 * @param inputString
	 * @return the hex encoded hash
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String daltatorGetHashString(String inputString) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The key goes before the input, so the same input hashes differently under a different
		// key.
		return ConnectorUtils.sha1HashString(ConnectorUtils.hashKey + inputString);
	}

	/**
	 * Computes the SHA-1 of the given string and returns it as a lowercase hex string.
	 * @param hashString
	 * @return the hex encoded SHA-1 hash
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */
	public static String sha1HashString(String hashString) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// The length passed is the char count, which matches the byte count only because
		// ISO-8859-1 encodes every char as exactly one byte; characters outside that charset
		// become one substitute byte each.
		md.update(hashString.getBytes("iso-8859-1"), 0, hashString.length());
		byte[] sha1hash = md.digest();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sha1hash.length; i++) {
			// Bytes are signed, so the shift sign-extends; the mask keeps only the high nibble.
			// For example, byte 0xA3 (-93) gives 0xA here, then 0x3 below, and appends "a3".
			int halfbyte = (sha1hash[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// Runs exactly twice per byte, high nibble first, so the result is always 40 lowercase
			// hex chars for the 20-byte digest.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = sha1hash[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Utility method used to check wether the Wi-Fi network is connected or not.
	 * 
	 * @param context the application context used to retrieve the Connectivity service needed inside the method.
	 * @return true if the network is connected otherwise false.
	 */
	public static boolean isWifiConnectionAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// getNetworkInfo may return null when the device has no Wi-Fi, and that case is treated as
		// disconnected.
		if (wifiNetworkInfo == null || !wifiNetworkInfo.isConnected()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Method used to check if there is a working connection opened, it should work with data and Wi-Fi, but first checks if there is a connection available 
	 * in the device, and then try to connect with a HTTP server on the net.
	 * @param context
	 * @param booleanCallback
	 */
	public static void isDeviceConnected(Context context, RequestBooleanCallback booleanCallback) {	
		// First check if there is any kind of connection available.
		if (!isConnectionAvailable(context)) {
			booleanCallback.done(false);
		} else {
			// First created Asyncronous task then executed in a synchronous way invoking get method.
			boolean internetConnectionAvailable = false;
			try {
				// get() blocks the calling thread until doInBackground finishes, so the callback
				// below runs on the caller's thread.
				internetConnectionAvailable = new ConnectionCheckerAsyncTask().execute(context).get();
			} catch (InterruptedException e) {
				Ln.e(e, "The Connection checker async task has been Interrupted.");
			} catch (ExecutionException e) {
				Ln.e(e, "There was some problema executing the Connection checker async task.");
			}finally{
				// Runs on every path, so the callback is always invoked exactly once; interruption
				// or failure reports false.
				booleanCallback.done(internetConnectionAvailable);
			}
		}
	}
	
	/**
	 * Utility method to check if mobile network connection is available or not. This is a private method not visible to outside.
	 * @param ctx
	 * @return true if there is an active network connected or connecting
	 */
	private static boolean isConnectionAvailable(Context ctx) {
		 boolean	data_connection_available = false;
        try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // if no network is available networkInfo will be null,
                // otherwise check if we are connected
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                	data_connection_available = true;
                } 
        } catch (Exception e) {
        		Ln.e( e,"Error checking if there is any data connection available.");
        }
        return	data_connection_available;
	}
	
	/**
	 * Utility method used to get the AD nas name if the current connected SSID is supported. It try to get this 
	 * by first checking to invoke method in the WISPr Logger and if there is some problem the last nas name stored
	 * in the connections preferences manager for the current SSID will be used, otherwise the default nas name
	 * for the device locale country.
	 * @param context 
	 * @return the nas name of the current Hotspot, the stored or default one, or an empty string or null if none could be found
	 */
	public static String getGOWEXADNasName(Context context) {
		// initialize the info to null
		WISPrXMLInfoParser info = null;
    	
    	// get the WISPr logger instance
    	WISPrLogger wisprLogger = WISPrLogger.getInstance();
    	if ( wisprLogger!=null ) {	
		    try {
	    		// so get information in URL http://clients3.google.com/generate_204
			    info = wisprLogger.getWISPrInfo(ConnectivityConstants.TEST_URL);
			    
			} catch (Exception e) {
				Ln.e( e, "Error getting the DALTATOR AD Nas name.");
			}
		}
    	
    	// the result to return 
    	String result = "";
    	
    	// first get the Nas from the current information retrieved
		if ( info != null  && ConnectorUtils.isCurrentHotspotSupported(context) ) {
			try {			
				result = ConnectorUtils.getNasFromAccessLocationString(info.getAccessLocation());
				
			} catch (Exception e) {
				Ln.e(e, "Error getting the nas from accessLocation string.");
				
			} finally {
				// Cached WISPr info is cleared only on this branch. When the hotspot is
				// unsupported, the info stays in the logger.
				wisprLogger.removeWISPrInfo();
			}
		}
		
		// if any of the above failed get the last knowed nas name
		if ( info == null || result == null || result.equals("") ) {
			
			// get the current SSID
			String ssid = ConnectorUtils.getCurrentSSID(context);
			
			// initialize the preferences manager 
			ConnectionPreferencesManager.initialize(context);
			
			// check if they are the same
			if ( ssid != null && ssid.equals(ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.WISPR_LAST_SSID_CONNECTED)) ) {
				
				// yes so get get stored nas name 
				String storedNasName = ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.WISPR_LAST_NAS_NAME);
				 
				// use it if it is not empty
				if ( storedNasName != null && !storedNasName.equals("") ) {
					return storedNasName;
				}
			}
					
			// get the device default locale country.
    		String deviceCountry = Locale.getDefault().getCountry();

    		// get the locales
    		String[] locales =  context.getResources().getStringArray(R.array.locales);

    		// init the current index
    		int current_index = 0;

    		// iterate the locales
    		for (int i=0; i<locales.length; i++) {

    			// get the current locale
    			String locale = locales[i];

    			// compare them with the device language
    			if ( locale.equalsIgnoreCase(deviceCountry) ) {

    				// yes update the current index
    				current_index = i;

    				// get the default nas name using the current index
    				String[] defaultNasNames =  context.getResources().getStringArray(R.array.nasNames);

    				// assign the default nas name
    				result = defaultNasNames[current_index];

    				// break for
    				break;
    			}
    		}
		}
		
		// return result
		return result;
	}
	
	/**
	 * Retrieves the current ssid if available. It will remove the possible quotation marks included in the SSID.
	 * @param context needed to initialize Wi-Fi manager and get Wi-Fi connection information.
	 * @return the SSID of the current Wi-Fi connection or empty string if no SSID is available.
	 */
	public static String getCurrentSSID(Context context) {
		String ssid = "";
		try{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo infoWifi = wifiManager.getConnectionInfo();
			
			// Quotes are only stripped when the SSID is longer than 2 chars. Any failure leaves
			// "", and null becomes "", so callers never get null.
			ssid = infoWifi.getSSID();
				
			// remove the quotes
			if (ssid != null && ssid.length() > 2) {
				ssid = ssid.replaceAll("\"", "");
			}
			
		}catch(Exception e){
			
		}
			
		if (ssid == null)
			ssid = "";

		return ssid;
	}
	
	/**
	 * Utility method to check if the device is connected to a supported Wi-Fi SSID.
	 * @param context 
	 * @return true if the current SSID is a supported Hotspot otherwise false
	 */
	public static boolean isCurrentHotspotSupported(Context context) {
		// get the current SSID
		String ssid =  getCurrentSSID(context);

		// init the db_manager
		GOWEXSSIDsDataBaseManager.initIfRequired(context);
		
		return isSSIDSupported(ssid, context);
	}
	
	
	/**
	 * Utility method to check if an SSID is supported. For example is possible to check if a SSID
	 * which is stored in our configuration preferences. This is supposed to be used assuming the databaseManager 
	 * is already initialized as usual.
	 * @param ssid
	 * @return true if the SSID is in the supported SSIDs list otherwise false
	 */
	public static boolean isSSIDSupported(String ssid, Context context) {
		boolean ssidIsSupported = false;
				
		if ( ssid != null && !ssid.equals("") ) {
			
			// need to remove quotes in case they are there 
			final String cleanSSID = ssid.replaceAll("\"", "");
			
			// check using the ssid model
			try {
				
				List<SSIDModel> ssidList = GOWEXSSIDsDataBaseManager.getSSIDs();
				
				for ( SSIDModel  ssidModel: ssidList ) {
					// Names match ignoring case. GOWEXSSIDsDataBaseManager must already be
					// initialized; errors are logged and reported as unsupported.
					if ( ssidModel.name.equalsIgnoreCase(cleanSSID) ) {
						ssidIsSupported = true;
						break;
					}
				}
				
			} catch (Exception e) {
				Ln.e( e, "Error checking if the wifi is supported or not.");
			}
		}
		
		// return the result
		return ssidIsSupported;
	}
	
	/**
	 * Extracts the nas name that follows the last smart zone prefix in the access location string.
	 * @param accessLocation
	 * @return the nas name or null if no prefix was found
	 */
	public static String getNasFromAccessLocationString(String accessLocation) {
		
		String nasName = null;
		try {
			// When the prefix is absent, lastIndexOf returns -1 and substring(-1) throws, which
			// moves on to the second spelling. A null accessLocation throws in both attempts and
			// yields null.
			nasName = accessLocation.substring(accessLocation.lastIndexOf("DALTATOR_SmartZone_"));
			// 19 is the length of "DALTATOR_SmartZone_"; for example, "loc,DALTATOR_SmartZone_ABC" gives
			// "ABC".
			nasName = nasName.substring(19);
		} catch(Exception e) {
			try {
				nasName = accessLocation.substring(accessLocation.lastIndexOf("DALTATOR_Smart_Zone_"));
				// 20 is the length of "DALTATOR_Smart_Zone_".
				nasName = nasName.substring(20);
			} catch(Exception e1) {
				nasName = null;
			}
		}
		return nasName;
	}
	
	/***
	 * Utility method used to decide if the device which is using the app is a tablet or not by looking to the screen layout.
	 * @param context
	 * @return true if it is a tablet otherwise false.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;		
	}
	
	/***
	 * Return sEmpty string if no country could be found or the ISO Alpha-2 of the device language country.
	 * @param context to init the resources
	 * @return the country.
	 */
	public static String getLocaleCountry(Context context) {
		// The country is cached on first call, so a later locale change is not picked up until the
		// process restarts.
		if (localeCountry == null) {
			localeCountry = context.getResources().getConfiguration().locale.getCountry();
		}
		return localeCountry;
	}
	
	/***
	 * Format the distance in miles or feet for the US locale country and in kilometers or meters otherwise.
	 * @param km devide distance in km 
	 * @param context needed to initialize locale.
	 * @return the formated distance in string.
	 */
	public static String formatLocaleDistance(double km, Context context) {
		String formatedDistance = null;
		if ( getLocaleCountry(context).equals( LOCALE_COUNTRY_US ) ){
			
			// get the distance in feet
			double mile = km * 3280.8399;
			
			// check if the distance >= 5280 since that is one mile
			if ( mile >= 5280 ) {
				
				try {
					
					// format the distance in miles and set the suffix
					formatedDistance = String.format("%.1f", mile/5280) + " mi";
					
				} catch (Exception e) {
					Ln.e("ERROR " + e.getLocalizedMessage());
				}
			} else {
				// create the suffix
				formatedDistance = (int)mile + " ft";
			}
		} else {
			
			// verify if it is >= 1 kilometer
			if ( km >= 1 ) {
				// format the km so according to the device locale, this method will use the default Locale so ',' or '.' whichever is needed. 
				formatedDistance = String.format("%.1f", km) + " km";
			} else {
				// format to meters
				formatedDistance = (int)(1000.0 * km) + " m";
			}
		}
		return formatedDistance;
	}
	
	/***
	 * Computes the difference in minutes between 2 dates.
	 * @param earlyDate earlier date
	 * @param laterDate later date
	 * @return the difference in minutes between the dates, or 0 if any of them is null.
	 */
	public static int minutesDiff(Date earlyDate, Date laterDate) {
		
		if ( earlyDate!=null && laterDate!=null ) {
			// Each timestamp is truncated to whole minutes before subtracting, so 10:00:59 to
			// 10:01:00 counts as 1. The result is negative when the dates are reversed.
			return (int) ( (laterDate.getTime() / 60000) - (earlyDate.getTime() / 60000) );
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the sign up nas name. Currently the nas name is defined taking the information
	 * from the WISPr logger and parsing its access location string looking for the smart zone
	 * prefix. If there is no WISPr information the fallback nas name will be used.
	 * @param context
	 * @param fallbackNasName
	 * @return the nasName to use for sign up
	 */
	@SuppressWarnings("finally")
	public static String getSignUpNasName(Context context, String fallbackNasName) {
    	
    	// initially the nas name used is the same as the fallback nas name
    	String nasName = fallbackNasName;
    	
		WISPrXMLInfoParser info = null;
		
		// get the instance of the wispr logger
		WISPrLogger wisprLogger = WISPrLogger.getInstance();
		if ( wisprLogger != null ) {
			// get the information from the WISPr logger
			info = wisprLogger.getWISPrInfo(ConnectivityConstants.TEST_URL);
		}
		
		// Checks if there is information and try to get the current nas name in use in case
		// it is different than the one provided by default. 
		if ( info != null ) {
			
			nasName = info.getAccessLocation();
			Ln.d("DaltatorUtils.getSignupNasName", "nasName" + nasName);
			
			try {
				
				// If neither prefix is present, nasName keeps the whole access location string
				// rather than the fallback. If getAccessLocation returned null, both attempts
				// throw and null is returned.
				nasName = nasName.substring(nasName.lastIndexOf("DALTATOR_SmartZone_"));
				nasName = nasName.substring(19);
				
			} catch (Exception e) {
				Ln.e( e, "Error getting the sign up nas name.");
				try {
					
					nasName = nasName.substring(nasName.lastIndexOf("DALTATOR_Smart_Zone_"));
					nasName = nasName.substring(20);
				} catch (Exception ex) {
					Ln.e( ex, "Error getting the sign up nas name.");
				}
			} finally {
				// Clears the cached WISPr info whether or not parsing succeeded.
				wisprLogger.removeWISPrInfo();
			}
		}
		
		Ln.d("DaltatorUtils.getSignupNasName", "Using nasName = " + nasName);
		
		// return the nasName value
		return nasName;
	}

	public static <T> List<T> listUnion(List<T> list1, List<T> list2) {
		// The HashSet drops duplicates and does not keep the input order.
		Set<T> set = new HashSet<T>();

		set.addAll(list1);
		set.addAll(list2);

		return new ArrayList<T>(set);
	}

	public static <T> List<T> listIntersection(List<T> list1, List<T> list2) {
		List<T> list = new ArrayList<T>();

		// Keeps list1's order and its duplicates. Each contains call scans list2, so the cost
		// grows with the product of the sizes.
		for (T t : list1) {
			if (list2.contains(t)) {
				list.add(t);
			}
		}

		return list;
	}

	public static <T> List<T> listReverseIntersection(List<T> list1,
			List<T> list2) {
		List<T> list = new ArrayList<T>();

		// Returns the elements of list1 that do not appear in list2, in list1's order.
		for (T t : list1) {
			if (!list2.contains(t)) {
				list.add(t);
			}
		}

		return list;
	}
	
	public static boolean isURL(String string) {
		boolean isURL = false;
		
		if (string.length() > 7) {
			if (string.contains("https://") || string.contains("http://")) {
				isURL = true;
			}
		}
		return isURL;
	}

	/***
	 * Calculate the distance in kilometers between the geographical points using the spherical law of cosines.
	 * @param lat1
	 * @param lon1
	 * @param lat2
	 * @param lon2
	 * @return the distance in kilometers
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		  double theta = lon1 - lon2;
		  double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		  // rounding may push the value slightly outside the acos domain
		  dist = Math.min(1.0, Math.max(-1.0, dist));
		  dist = Math.acos(dist);
		  dist = rad2deg(dist);
		  // 60 nautical miles per degree of arc times 1.1515 statute miles per nautical mile; one
		  // degree of latitude comes to about 111.19 km after the next line.
		  dist = dist * 60 * 1.1515;
		  dist = dist * 1.609344; // convert to kilometers
		  return dist;
	}

	/***
	 * Convert degrees to radians.
	 * @param deg
	 * @return the angle in radians
	 */
	public static double deg2rad(double deg) {
		  return (deg * Math.PI / 180.0);
	}

	/***
	 * Convert radians to degrees.
	 * @param rad
	 * @return the angle in degrees
	 */
	public static double rad2deg(double rad) {
		  return (rad * 180.0 / Math.PI);
	}

	/***
	 * Method to decode a Bitmap from an asset file
	 *
	 * @param folder
	 * @param strName
	 * @param context
	 * @return the decoded bitmap
	 * @throws IOException
	 */
	public static Bitmap getBitmapFromAsset(String folder, String strName, Context context) throws IOException
	{
	    AssetManager assetManager = context.getAssets();

	    // The folder is concatenated directly, so it must end with "/" or be empty.
	    InputStream inputStream = assetManager.open(folder+strName);
	    // decodeStream returns null when the asset is not a decodable image.
	    Bitmap res = BitmapFactory.decodeStream(inputStream);
	    inputStream.close();
	    return res;
	}
	
	/***
	 * Check if it is a small screen or not. 
	 * @param ctx
	 * @return true if the screen is small otherwise false.
	 */
	@SuppressLint("NewApi")
	public static boolean isSmallScreen(Context ctx) {
		// The result is cached in a static field for the process lifetime. Width times height is
		// the same in either orientation.
		if ( isSmallScreen==null ) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			// Initialize the variables we need
			Point size = new Point();
			int measuredWidth = 0;
			int measuredHeight = 0;
			
			// if sdk below 13 we need to use the deprecated ones
			if ( Build.VERSION.SDK_INT < 13 ) {
				measuredWidth = display.getWidth();
				measuredHeight = display.getHeight();
			}
			else {
				display.getSize(size);
				measuredWidth = size.x;
				measuredHeight = size.y; 				
			}

			// Check if the screen area is lower than 382721 px
			if( measuredWidth * measuredHeight < 382721) {
				//if yes return a true
				isSmallScreen = true;  
			} else {
				//if not return a false
				isSmallScreen = false; 
			}
		}
		return isSmallScreen;
	}
	
	/**
	 * Determine if the device is in landscape (true) or portrait (false) 
	 * @param context
	 * @return boolean
	 */
	public static boolean isLandscape(Activity context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		// A square display counts as portrait.
		if ( width > height ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static int getDiffYears(Date first, Date last, Context context) {
	    Calendar a = getCalendar(first);
	    Calendar b = getCalendar(last);
	    // Counts whole years: the difference is reduced by one when last's month and day fall
	    // before first's. For example, day 15 of month 6 against day 14 of month 6 ten years later
	    // gives 9.
	    int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
	    if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) || 
	        (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
	        diff--;
	    }
	    return diff;
	}

	public static Calendar getCalendar(Date date) {
	    // Locale.US yields a Gregorian calendar, so YEAR is not affected by the device locale.
	    Calendar cal = Calendar.getInstance(Locale.US);
	    cal.setTime(date);
	    return cal;
	}
	
	public static String getStringFromInputStream(InputStream is) {
		
	    String result = "";
		
		try {
		
			// create a string builder to read the input stream 
			StringBuilder strHeaders = new StringBuilder();
				
			// the last char read
			int c;
			
			// populate the string builder
			for ( ;(c = is.read())!=-1; ) {
				
				// append the char read
				strHeaders.append((char)c);
								
				// check if it reached the end of the headers
				int len = strHeaders.length();
									
				// The terminator is checked only once more than five chars have been read.
				if ( len > 5 && (strHeaders.substring(len - 4).equals("\r\n\r\n")) )
					break;
			}

			// Only reached when the loop ends normally; if an exception is thrown, the partial
			// text is dropped and "" is returned.
			result = strHeaders.toString();
			
		} catch (Exception e) {
			Ln.e( e, "Error getting hte string from input stream.");
		}
		return result;
	}
	
	private static class ConnectionCheckerAsyncTask extends AsyncTask<Context, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Context... params) {
			Boolean noCaptiveNetwork = true;
			Context context = null;
			if (params.length < 1) { 
				Ln.e("Error checking the connection. The context is not present.");
				noCaptiveNetwork = false;
			} else {
				context = params[0];
				if (!WISPrLogger.hasInitialized()) {
					WISPrLogger.initialize(context);
				}
				// A null result means no captive portal intercepted the request, so the connection
				// is treated as usable.
				WISPrXMLInfoParser info = WISPrLogger.getInstance().getWISPrInfo(ConnectivityConstants.TEST_URL);
				if (info == null) { // In case the info is null then there is no captive network around and the phone can send the data to the intended endpoint.
					noCaptiveNetwork = true;
				} else {
					// Found info is discarded here so that a later caller does not reuse it.
					WISPrLogger.getInstance().removeWISPrInfo();
					noCaptiveNetwork = false;
				}
			}
			return noCaptiveNetwork;
		}
	}
}

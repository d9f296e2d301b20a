/*
 * Shared settings for per-area log switches, network timeouts, the reachability test URL and the
 * debug log file location.
 */
package com.daltator.wififree.library.utils;

import android.os.Environment;

public class ConnectivityConstants {

	// Settings for logs
	public static final boolean LOG_CONNECTION = false;
	public static final boolean LOG_WISPR = false;
	public static final boolean LOG_SSIDS = false;
	public static final boolean LOG_PREFERENCES_MANAGER = false;
	public static final boolean LOG_WIFI = false;
	public static final boolean LOG_DATA_BASE = false;
	public static final boolean LOG_REST_CONNECTIONS = false;
	public static final boolean LOG_REST_RESULTS = false;

	public static final int MAX_TEXT_LENGTH_TO_WRITE_IN_LOG = 1000;
	
	// Task Settings
	public static final int SOCKET_TIMEOUT = 30 * 1000;
	public static final int CONNECTION_TIMEOUT = 20 * 1000;

	/**
	 * ConnectionChecker compares finished page URLs with this exact string, so changing it changes
	 * what counts as unblocked.
	 */
	public static final String TEST_URL = "http://clients3.google.com/generate_204";

	// Log to file
	public static final boolean WRITE_LOG_TO_FILE = false;
	/**
	 * Not final, unlike the others, so it can be set while the app runs.
	 */
	public static boolean IS_SD_AVAILABLE = false;
	/**
	 * Built once when the class loads, and the trailing slash lets DEBUG_LOG_FILE be this
	 * directory plus the file name.
	 */
	public static final String APP_DIR = Environment
			.getExternalStorageDirectory() + "/Daltator/";
	public static final String DEBUG_LOG_FILE_NAME = "DALTATOR_Connection_log.txt";
	public static final String DEBUG_LOG_FILE = APP_DIR + DEBUG_LOG_FILE_NAME;
}

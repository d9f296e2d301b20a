package com.daltator.wififree.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper around one SharedPreferences file. Setters silently do nothing before
 * initialization, while getters dereference the preferences directly and throw
 * NullPointerException.
 */
public class ConnectionPreferencesManager {

	/**
	 * Nombre del fichero utilizado para almacenar las preferencias del usuario
	 */
	private static final String FILE_NAME = "ConnectionPreferencesWifiFree";



	/**
	 * The stored key strings differ from the constant names; changing a string orphans values
	 * already saved under it.
	 */
	public static final String OPERATOR_NAME = "operator";
	public static final String LAST_DISCONNECT_URL = "lastDisconnectUrl";
	public static final String WISPR_LAST_SSID_CONNECTED = "wifiSSID";
	public static final String WISPR_LAST_STATUS_URL= "wifiStatusUrl";
	public static final String WISPR_LAST_LOGOFF_URL= "wifiLogoutUrl";
	public static final String WISPR_LAST_NAS_NAME="wifiNasName";
	/**
	 * Read by SSIDsRequestTask; an empty value makes it request the full list without a hash.
	 */
	public static final String SSIDS_MD5 = "ssidmd5";

	/**
	 * Shared by all callers; set once and never reset.
	 */
	private static SharedPreferences preferencesManager;
	private static SharedPreferences.Editor preferencesEditor;


	/**
	 * Inicializa el manager de preferencias de usuario (Fichero)
	 * @param ctx
	 */
	public static void initialize(Context ctx) {

		// Must run before any getter.
		getPreferencesManager(ctx);
	}
	/**
	 * Obtiene el motor de preferencias de usuario (Fichero)
	 * @param ctx
	 * @return
	 */
	public static SharedPreferences getPreferencesManager(Context ctx) {

		// Only the first call creates the instances; later contexts are ignored.
		if (preferencesManager == null) {
			preferencesManager = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			// One editor is reused for every write below.
			preferencesEditor = preferencesManager.edit();
		}

		return preferencesManager;
	}

	/**
	 * Almacena un valor en las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param value
	 *            Valor que se almacena, este valor no puede ser nulo.
	 */
	public static void setStringValue(String key, String value) {

		if (preferencesEditor != null) {
			preferencesEditor.putString(key, value);
			// commit writes to disk synchronously on the calling thread.
			preferencesEditor.commit();
		}
	}

	/**
	 * Obtiene el valor de las preferencias del usuario.
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @return String si encuentra el valor en las preferencias del usuario para
	 *         la clave que se le pasa, ok, y en el caso de no existir el valor
	 *         en las preferencias, devuelve una cadena vacía
	 */
	public static String getStringValue(String key) {

		// Absent keys read as an empty string.
		return preferencesManager.getString(key, "");
	}
	/**
	 * Obtiene el valor de las preferencias del usuario.
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @return Boolean si encuentra el valor en las preferencias del usuario
	 *         para la clave que se le pasa, ok, y en el caso de no existir el
	 *         valor en las preferencias, devuelve el valor por defecto
	 */
	public static Boolean getBooleanValue(String key, Boolean defaultValue) {

		// A null defaultValue is unboxed and throws NullPointerException.
		return preferencesManager.getBoolean(key, defaultValue);
	}

	/**
	 * Obtiene el valor de las preferencias del usuario.
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param defaultValue
	 *            Valor por defecto que devuelve el manager en el caso de que no
	 *            se encuentre el valor en las preferencias del usuario.
	 * @return String si encuentra el valor en las preferencias del usuario para
	 *         la clave que se le pasa, ok, y en el caso de no existir el valor
	 *         en las preferencias, devuelve el valor por defecto
	 */
	public static String getStringValue(String key, String defaultValue) {

		return preferencesManager.getString(key, defaultValue);
	}

	/**
	 * Almacena un valor en las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param value
	 *            Valor que se almacena, este valor no puede ser nulo.
	 */
	public static void setBooleanValue(String key, Boolean value) {

		if (preferencesEditor != null) {
			preferencesEditor.putBoolean(key, value);
			preferencesEditor.commit();
		}
	}

	/**
	 * Obtiene el valor de las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @return Boolean si encuentra el valor en las preferencias del usuario
	 *         para la clave que se le pasa, ok, y en el caso de no existir el
	 *         valor en las preferencias, devuelve false
	 */
	public static Boolean getBooleanValue(String key) {

		return preferencesManager.getBoolean(key, false);
	}

	/**
	 * Almacena un valor en las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param value
	 *            Valor que se almacena, este valor no puede ser nulo.
	 */
	public static void setIntValue(String key, int value) {

		if (preferencesEditor != null) {
			preferencesEditor.putInt(key, value);
			preferencesEditor.commit();
		}
	}
	/**
	 * Almacena un valor en las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param value
	 *            Valor que se almacena, este valor no puede ser nulo.
	 */
	public static void setLongValue(String key, long value) {

		if (preferencesEditor != null) {
			preferencesEditor.putLong(key, value);
			preferencesEditor.commit();
		}
	}
	/**
	 * Almacena un valor en las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param value
	 *            Valor que se almacena, este valor no puede ser nulo.
	 */
	public static void setFloatValue(String key, float value) {

		if (preferencesEditor != null) {
			preferencesEditor.putFloat(key, value);
			preferencesEditor.commit();
		}
	}

	/**
	 * Obtiene el valor de las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @return int si encuentra el valor en las preferencias del usuario para la
	 *         clave que se le pasa, ok, y en el caso de no existir el valor en
	 *         las preferencias, devuelve 0
	 */
	public static int getIntValue(String key) {

		// Reading a key stored with another type throws ClassCastException.
		return preferencesManager.getInt(key, 0);
	}

	/**
	 * Obtiene el valor de las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param defaultValue
	 * @return int si encuentra el valor en las preferencias del usuario para la
	 *         clave que se le pasa, ok, y en el caso de no existir el valor en
	 *         las preferencias, devuelve el valor por defecto
	 */
	public static int getIntValue(String key, int defaultValue) {

		return preferencesManager.getInt(key, defaultValue);
	}


	/**
	 * Limpia todos los valores almacenados en las preferencias del usuario.
	 */
	public static void clearAllAppData() {

		if (preferencesEditor != null) {
			// Removes every key in this file, including SSIDS_MD5, so the next SSID request asks
			// for the full list.
			preferencesEditor.clear();
			preferencesEditor.commit();
		}
	}

	/**
	 * Elimina un valor de las preferencias del usuario
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 */
	public static void remove(String key) {

		if (preferencesEditor != null) {
			preferencesEditor.remove(key);
			preferencesEditor.commit();
		}
	}

	/**
	 * Realiza un commit de los datos a disco
	 */
	public static void commit() {

		if (preferencesEditor != null) {
			preferencesEditor.commit();
		}

	}

	/**
	 * Obtiene el valor de las preferencias del usuario.
	 * 
	 * @param key
	 *            Clave con la que se almacena el valor
	 * @param defaultValue
	 *            Valor por defecto que devuelve el manager en el caso de que no
	 *            se encuentre el valor en las preferencias del usuario.
	 * @return Boolean si encuentra el valor en las preferencias del usuario
	 *         para la clave que se le pasa, ok, y en el caso de no existir el
	 *         valor en las preferencias, devuelve el valor por defecto
	 */
	public static boolean getBooleanValue(String key, boolean defaultValue) {

		// Calls with a primitive boolean resolve to this overload rather than the Boolean one.
		return preferencesManager.getBoolean(key, defaultValue);
	}

	/**
	 * Añade un listener para los cambios que se produzcan en las preferencias
	 * 
	 * @param listener
	 */
	public static void registerOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {

		// Ignored before initialization or for a null listener. SharedPreferences holds listeners
		// weakly, so the caller must keep a reference.
		if (preferencesManager != null && listener != null)
			preferencesManager
					.registerOnSharedPreferenceChangeListener(listener);
	}

	public static long getLongValue(String key, long defaultValue) {

		return preferencesManager.getLong(key, defaultValue);
	}


	/**
	 * The value is stored as a float, so doubles lose precision.
	 */
	public static double getDoubleValue(String key, double defaultValue) {

		return preferencesManager.getFloat(key, (float) defaultValue);
	}

	public static float getFloatValue(String key, float defaultValue) {

		return preferencesManager.getFloat(key, defaultValue);
	}
	public static void setDoubleValue(String key, double value) {

		if (preferencesEditor != null) {
			// Narrowed to float: 0.1 is read back as 0.10000000149011612.
			preferencesEditor.putFloat(key, (float) value);
			preferencesEditor.commit();
		}
	}
	/**
	 * Same as getBooleanValue with a primitive default.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {

		return preferencesManager.getBoolean(key, defaultValue);
	}
}

/*
 * Holds one shared database instance and an in-memory copy of its SSID list for the whole process,
 * and tells registered listeners when the list is replaced. initIfRequired must run before the
 * other static methods, because they use the database instance without checking it. Its first call
 * opens the database, loads the cache and, when the table has no rows, seeds it from the bundled
 * defaultSSIDs.json. Reads serve the cache and reload it from the database when it is missing;
 * setSSIDs writes through, reloads the cache and notifies listeners.
 */
package com.daltator.wififree.library.db;

import android.content.Context;

import com.daltator.wififree.library.models.SSIDModel;
import com.daltator.wififree.library.models.SSIDSRoamingData;
import com.daltator.wififree.library.ssids.GOWEXSSIDsChangeListener;
import com.daltator.wififree.library.ssids.SSIDRoamingParser;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.Ln;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;

/**
 * @class Facade for interacting with database
 * 
 */
public class GOWEXSSIDsDataBaseManager
{

	private static List<SSIDModel> cachedSSIDs;
	private static GOWEXSSIDsDataBase daltatorDDBB;

	private static Vector<GOWEXSSIDsChangeListener> listeners = null;

	public static synchronized void initIfRequired( Context ctx )
	{
		if (daltatorDDBB == null)
		{
			// Later calls leave the existing instance in place, so the context of the first call
			// is the one the database keeps.
			daltatorDDBB = new GOWEXSSIDsDataBase( ctx );
			initSSIDs( ctx );
		}
	}

	/**
	 * Reload the SSIDs cache and, if it is empty, fill the database with the default SSIDs from the assets
	 * 
	 * @param ctx
	 */
	public static void initSSIDs( Context ctx )
	{
		forceRegenerateSSIDsCache();
		if (cachedSSIDs == null || cachedSSIDs.size() == 0)
		{
			SSIDSRoamingData ssidsData = null;
			try
			{
				SSIDRoamingParser parser = new SSIDRoamingParser();
				InputStream assetsIS = ctx.getAssets().open( "defaultSSIDs.json" );
				ssidsData = parser.parseSSIDsRoaming( ConnectorUtils.getStringFromInputStream( assetsIS ) );
			}
			catch (IOException e1)
			{
				Ln.e( e1, "Error initializing the SSIDs." );
			}
			catch (JSONException e1)
			{
				Ln.e( e1, "Error initializing the SSIDs." );
			}

			if (ssidsData != null && ssidsData.ssids != null)
			{
				// Defaults are stored with an empty MD5.
				daltatorDDBB.setSSIDs( ssidsData.ssids, "" );
				cachedSSIDs = daltatorDDBB.selectSSIDs();
			}
			else 
				Ln.e("SSIDsDataBaseManager: Error loading DEFAULT SSIDS: May be file is not pressent");
		}
	}

	public static void forceRegenerateSSIDsCache()
	{
		cachedSSIDs = daltatorDDBB.selectSSIDs();
	}

	/**
	 * Get the SSIDs from the database
	 * 
	 * @return
	 */
	public static List<SSIDModel> getSSIDs()
	{
		// Reloads when the cache is null or empty, so an empty table is queried again on each
		// call.
		if (cachedSSIDs == null || cachedSSIDs.size() == 0)
		{
			synchronized (daltatorDDBB)
			{
				cachedSSIDs = daltatorDDBB.selectSSIDs();
				// notifyAll requires holding this object's monitor, which the synchronized block
				// provides.
				daltatorDDBB.notifyAll();
			}
		}
		return cachedSSIDs;
	}

	public static SSIDModel getSSID( String ssidName )
	{
		// Quotes are stripped before comparing, so "\"Home\"" matches a stored name Home; the
		// match is exact and case-sensitive.
		String cleanName = ssidName.replaceAll( "\"", "" );
		SSIDModel foundModel = null;
		// Unlike getSSIDs, an empty but non-null cache is not reloaded here.
		if (cachedSSIDs == null)
		{
			synchronized (daltatorDDBB)
			{
				cachedSSIDs = daltatorDDBB.selectSSIDs();
				daltatorDDBB.notifyAll();
			}
		}
		// A failed read leaves no cache: nothing matches.
		if (cachedSSIDs == null)
			return null;

		for (SSIDModel model : cachedSSIDs)
		{
			if (model.name.equals( cleanName ))
			{
				foundModel = model;
				break;
			}
		}

		return foundModel;
	}

	public int getNumSSIDS()
	{
		return getSSIDs().size();
	}

	/**
	 * Set a list of SSIDs to the database and save and update its MD5 signature
	 * 
	 * @param ssids
	 * @param md5
	 */
	public static void setSSIDs( List<SSIDModel> ssids, String md5 )
	{
		synchronized (daltatorDDBB)
		{
			daltatorDDBB.setSSIDs( ssids, md5 );
			cachedSSIDs = daltatorDDBB.selectSSIDs();
			// Listeners run while the database lock is held and after the cache is reloaded, so
			// getSSIDs already returns the new list to them.
			notifySSIDsListeners();
			daltatorDDBB.notifyAll();
		}
	}

	public static void addListener( GOWEXSSIDsChangeListener newListener )
	{
		if (listeners == null)
		{
			listeners = new Vector<GOWEXSSIDsChangeListener>();
		}

		// Uses equals, so an equal listener that is already registered is not added twice.
		if (!listeners.contains( newListener ))
			listeners.add( newListener );
	}

	public static void deleteListener( GOWEXSSIDsChangeListener currentListener )
	{
		if (listeners != null)
		{
			for (Iterator<GOWEXSSIDsChangeListener> iterator = listeners.iterator(); iterator.hasNext();)
			{
				// Compares by identity, unlike the equals check in addListener.
				if (iterator.next() == currentListener)
					iterator.remove();
			}
		}
	}

	private static void notifySSIDsListeners()
	{
		if (listeners != null)
		{
			for (GOWEXSSIDsChangeListener listener : listeners)
			{
				if (listener != null)
					listener.notifySSIDSChanged();
				else
					listeners.remove( listener );
			}
		}
	}
}

package com.daltator.wififree.db;

import android.content.Context;

import com.daltator.wififree.models.Hotspot;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Facade over the hotspots database. One instance per process, created by initialize. The lists
 * read are kept until the matching table is replaced.
 */
public class DALTATORDataBaseManager
{
	private static DALTATORDataBaseManager instance;

	private final DALTATORDataBase daltatorDDBB;

	private ArrayList<Hotspot> cachedHotspots;
	private ArrayList<Hotspot> cachedRoamingHotspots;
	private ArrayList<Hotspot> cachedDefaultHotspots;

	private final Vector<GOWEXDDBBListener> listeners = new Vector<GOWEXDDBBListener>();

	private DALTATORDataBaseManager( Context ctx )
	{
		daltatorDDBB = new DALTATORDataBase( ctx );
	}

	/**
	 * Only the first call opens the database. Later calls do nothing.
	 */
	public static synchronized void initialize( Context ctx )
	{
		if (instance == null)
		{
			instance = new DALTATORDataBaseManager( ctx.getApplicationContext() );
		}
	}

	public static boolean hasBeenInitialized()
	{
		return instance != null;
	}

	/**
	 * Null until initialize has been called.
	 */
	public static DALTATORDataBaseManager getInstance()
	{
		return instance;
	}

	public synchronized int getNumHotspots()
	{
		return daltatorDDBB.getNumHotspots();
	}

	public synchronized int getNumDefaultHotspots()
	{
		return daltatorDDBB.getNumDefaultHotspots();
	}

	/**
	 * Type 0 hotspots sorted by latitude, or null if the table could not be read.
	 */
	public synchronized ArrayList<Hotspot> getAllHotspots()
	{
		if (cachedHotspots == null)
			cachedHotspots = daltatorDDBB.selectAllHotspots();
		return cachedHotspots;
	}

	/**
	 * Type 1 hotspots sorted by latitude, or null if the table could not be read.
	 */
	public synchronized ArrayList<Hotspot> getAllRoamingHotspots()
	{
		if (cachedRoamingHotspots == null)
			cachedRoamingHotspots = daltatorDDBB.selectAllRoamingHotspots();
		return cachedRoamingHotspots;
	}

	/**
	 * Type 3 hotspots sorted by latitude; an unreadable table gives an empty list.
	 */
	public synchronized ArrayList<Hotspot> getAllDefaultHotspots()
	{
		if (cachedDefaultHotspots == null)
			cachedDefaultHotspots = daltatorDDBB.selectAllDefaultHotspots();
		return cachedDefaultHotspots != null ? cachedDefaultHotspots : new ArrayList<Hotspot>();
	}

	/**
	 * Replaces the whole hotspots table.
	 */
	public synchronized void setHotspots( List<Hotspot> hotspots )
	{
		daltatorDDBB.setHotspots( hotspots );
		cachedHotspots = null;
	}

	/**
	 * Replaces the whole roaming table (and marks the given hotspots as type 1).
	 */
	public synchronized void setRoamingHotspots( List<Hotspot> hotspots )
	{
		daltatorDDBB.setRoamingHotspots( hotspots );
		cachedRoamingHotspots = null;
	}

	/**
	 * Replaces the whole default hotspots table and then tells every listener.
	 */
	public void setDefaultHotspots( List<Hotspot> hotspots )
	{
		synchronized (this)
		{
			daltatorDDBB.setDefaultHotspots( hotspots );
			cachedDefaultHotspots = null;
		}
		for (GOWEXDDBBListener listener : new ArrayList<GOWEXDDBBListener>( listeners ))
		{
			listener.notifyDefaultHotspotsChanged();
		}
	}

	/**
	 * Duplicates (by equals) are ignored.
	 */
	public void addListener( GOWEXDDBBListener newListener )
	{
		if (newListener != null && !listeners.contains( newListener ))
			listeners.add( newListener );
	}

	public void removeListener( GOWEXDDBBListener listener )
	{
		listeners.remove( listener );
	}
}

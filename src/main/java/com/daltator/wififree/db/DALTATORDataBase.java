/*
 * Stores three lists of hotspots in SQLite tables that share one schema of id, SSID, address,
 * latitude and longitude: the plain, roaming and default lists. Each setter replaces a whole table
 * inside one transaction, and each select reads the table back sorted by latitude, tagging every
 * row with type 0, 1 or 3 according to its table. One static database handle is shared by all
 * instances: each constructor opens a fresh handle and counts a consumer, and close releases the
 * handle when the count drops to zero. Row counts are cached in instance fields, which the open
 * helper and the setters fill.
 */
package com.daltator.wififree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.utils.Ln;

import java.util.ArrayList;
import java.util.List;

public class DALTATORDataBase
{


    // ############################
    // DATABASE DATA
    // ############################
    /** Database version */
    private static final int DATABASE_VERSION = 7;
    /** Database name */
    private static final String DATABASE_NAME = "daltator";
    
	// Wireless Network Table
	private static final String TABLE_HOTSPOT = "hotspot";
	/**
	 * The three tables have identical columns and are created by the matching create methods
	 * below.
	 */
	private static final String TABLE_DEFAULT_HOTSPOT = "def_hotspot";
    private static final String TABLE_ROAMING_HOTSPOT = "roaming_hotspots";
	
	/**
	 * Ascending latitude, so every select returns hotspots ordered from south to north.
	 */
	private static final String SORT_ORDER = DALTATORDataBase.LATITUDE + " ASC";
	
	/**
	 * Absolute database directory. The helper receives DB_PATH + DATABASE_NAME, so the file named
	 * daltator lives inside this directory.
	 */
	private static String DB_PATH = Environment.getDataDirectory()
			+ "/data/com.daltator.wififree/databases/";
	
	/** Handles creation and upgrade of the database */
	private static DatabaseHelper dbOpenHelper = null;
	/** Performs database queries and updates */
	private static SQLiteDatabase db = null;
	/** Used to lock against when creating the DB. */
	private static Object mutex = new Object();
	/** How many consumers are currently using the database. */
	private static int dataBaseConsumers = 0;

	/**
	 * Column names shared by all three tables.
	 */
	private static final String ID = "id";
	private static final String SSID = "ssid";
	private static final String ADDRESS = "address";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	
	/**
	 * Cached row counts: filled from COUNT queries in onOpen, zeroed in onUpgrade and set after a
	 * committed replace. The selects use them only as the initial list capacity.
	 */
	private int numHotspots;
	private int numDefaultHotspots;
	private int numRoamingHotspots;
	
	/**
	 * Every new instance replaces the shared helper and handle with new ones, so all instances
	 * work on the handle of the newest instance.
	 */
	public DALTATORDataBase(Context ctx)
	{
		synchronized(mutex)
		{
			dataBaseConsumers++;
			// The handle of an instance still open is replaced by the new one: close it first.
			if (db != null) db.close();
			dbOpenHelper = new DatabaseHelper(ctx);
			synchronized (dbOpenHelper) {
				// getWritableDatabase runs onCreate or onUpgrade when needed and then onOpen.
				// Because DatabaseHelper is an inner class, those callbacks fill the count fields
				// of this instance.
				db = dbOpenHelper.getWritableDatabase();
			}
		}
	}
	
	/**
	 * Only the last consumer closes the handle. With two open instances, the first close drops the
	 * count to 1 and leaves the database open; the second drops it to 0 and closes it.
	 */
	public void close()
	{
		synchronized(mutex)
		{
			dataBaseConsumers--;
			if(db != null && dataBaseConsumers == 0)
			{
				db.close();
				db = null;
				dbOpenHelper = null;
			}
		}
	}
	
	/**
	 * Non-static, so its callbacks can write this instance's count fields and call the table
	 * creation methods.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		
		public DatabaseHelper(Context context)
		{
			// Raising DATABASE_VERSION above the stored version makes the helper call onUpgrade on
			// the next open.
			super(context, DB_PATH + DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createDB(db);
		}
		
		public void createDB(SQLiteDatabase newdb)
		{
			// Assigns the shared handle first, because the create methods execute on the static db
			// field, which during onCreate does not yet hold the handle being created.
			db = newdb;
			createHotspotsTable();
			createRoamingHotspotsTable();
			createDefaultHotspotsTable();
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			// Each count query closes its cursor before the variable is reused. The finally block
			// closes the last cursor, also after an exception, which is only logged and leaves the
			// remaining counts as they were.
			numHotspots = 0;
			numDefaultHotspots = 0;
			Cursor c = null;
			try
			{
				c = db.rawQuery("SELECT count("+ID+") FROM "+TABLE_HOTSPOT, null);
				if(c.moveToFirst()){
				    numHotspots = c.getInt(0);
				}
				c.close();
				c = db.rawQuery("SELECT count("+ID+") FROM "+TABLE_DEFAULT_HOTSPOT, null);
                if(c.moveToFirst()){
                    numDefaultHotspots = c.getInt(0);
                }
                c.close();
                c = db.rawQuery("SELECT count("+ID+") FROM "+TABLE_ROAMING_HOTSPOT, null);
                if(c.moveToFirst()){
                    numRoamingHotspots = c.getInt(0);
                }
			} catch (Exception e) {
			    Ln.e(e,"Error in method onOpen().");
			} finally {
				if (c != null) c.close();
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase newdb, int oldVersion, int newVersion)
		{
			// An upgrade drops all three tables together with their data and recreates them empty,
			// so the setters must refill them.
			if(newVersion > oldVersion)
			{
				Ln.v("Database Upgrade", "Database version higher than old.");
				newdb.execSQL("DROP TABLE IF EXISTS '"+TABLE_HOTSPOT+"'");   
				newdb.execSQL("DROP TABLE IF EXISTS '"+TABLE_ROAMING_HOTSPOT+"'");
				newdb.execSQL("DROP TABLE IF EXISTS '"+TABLE_DEFAULT_HOTSPOT+"'");
				numHotspots = 0;
				numDefaultHotspots = 0;
				numRoamingHotspots = 0;
                createDB(newdb);
			}
		}
	}
	// END INNER CLASS
	
	
	protected void setHotspots(List<Hotspot> hotspots)
	{
		// The drop, the recreate and all inserts form one transaction. If any step throws,
		// setTransactionSuccessful is skipped, endTransaction rolls everything back, the old table
		// and numHotspots stay unchanged, and the exception is swallowed.
		db.beginTransaction();
		try{
			db.execSQL("DROP TABLE IF EXISTS '"+TABLE_HOTSPOT+"'");
			createHotspotsTable();
			int s = hotspots.size();
			for ( int i=0; i<s; i++ )
			{
				ContentValues cv = new ContentValues();
				Hotspot hotspot = hotspots.get(i);
				cv.put(ID, hotspot.getId());
				cv.put(SSID, hotspot.getSsid());
				cv.put(ADDRESS, hotspot.getAddress());
				cv.put(LATITUDE, hotspot.getLatitude());
				cv.put(LONGITUDE, hotspot.getLongitude());
				// insert returns -1 instead of throwing when a row is rejected, for example a
				// second hotspot with an id already inserted, so such a row is skipped without
				// ending the transaction.
				db.insert(TABLE_HOTSPOT, null, cv);
			}
			db.setTransactionSuccessful();
			// Example: a list of 3 hotspots leaves 3 rows in the table and sets numHotspots to 3.
			numHotspots = s;
		} catch (Exception e) {
			//Do nothing
		} finally {
			try{
				db.endTransaction();
			} catch(Exception e) {
				//Do nothing
			}
		}
	}
	
	private void createHotspotsTable()
	{
		// The id column is the primary key, so ids must be unique within one table.
		db.execSQL(
		"CREATE TABLE " + TABLE_HOTSPOT + " (" +
		ID + " TEXT PRIMARY KEY," + 
		SSID + " TEXT," +
		ADDRESS + " TEXT," + 
		LATITUDE + " FLOAT," + 
		LONGITUDE + " FLOAT)");
	}
	
	private void createRoamingHotspotsTable()
    {
        db.execSQL(
        "CREATE TABLE " + TABLE_ROAMING_HOTSPOT + " (" +
        ID + " TEXT PRIMARY KEY," + 
        SSID + " TEXT," +
        ADDRESS + " TEXT," + 
        LATITUDE + " FLOAT," + 
        LONGITUDE + " FLOAT)");
    }
    
    private void createDefaultHotspotsTable()
    {
        db.execSQL(
        "CREATE TABLE " + TABLE_DEFAULT_HOTSPOT + " (" +
        ID + " TEXT PRIMARY KEY," + 
        SSID + " TEXT," +
        ADDRESS + " TEXT," + 
        LATITUDE + " FLOAT," + 
        LONGITUDE + " FLOAT)");
    }
    
	public int getNumHotspots()
	{
		return numHotspots;
	}
	
	protected ArrayList<Hotspot> selectAllHotspots()
	{
		Cursor c = null;
		ArrayList<Hotspot> records = null;
		try
		{
			// Returns an empty list for an empty table but null on any error, so callers must tell
			// the two cases apart.
			records = new ArrayList<Hotspot>(numHotspots);
			c = db.rawQuery("SELECT "+ID+","+SSID+","+ADDRESS+","+LATITUDE+","+LONGITUDE+" FROM "+TABLE_HOTSPOT+" ORDER BY " +SORT_ORDER, null);
			while (c.moveToNext())
			{
				// Columns are read by their position in the SELECT: 0 id, 1 ssid, 2 address, 3
				// latitude, 4 longitude.
				Hotspot hotspot = new Hotspot(c.getFloat(3), c.getFloat(4));
				hotspot.setId(c.getString(0));
				hotspot.setSsid(c.getString(1));
				hotspot.setAddress(c.getString(2));
				// The type is not stored in the table; rows read from this table are tagged 0.
				hotspot.setType(0);
				records.add(hotspot);
			}
		}
		catch (Throwable e)
		{
			if (c != null)
				c.close();
			return (null);
		}
		if (c != null)
			c.close();
		return (records);
	}
	
	protected ArrayList<Hotspot> selectAllRoamingHotspots()
	{
		Cursor c = null;
		ArrayList<Hotspot> records = null;
		try
		{
			records = new ArrayList<Hotspot>(numRoamingHotspots);
			c = db.rawQuery("SELECT "+ID+","+SSID+","+ADDRESS+","+LATITUDE+","+LONGITUDE+" FROM "+TABLE_ROAMING_HOTSPOT+" ORDER BY " +SORT_ORDER, null);
			while (c.moveToNext())
			{
				Hotspot hotspot = new Hotspot(c.getFloat(3), c.getFloat(4));
				hotspot.setId(c.getString(0));
				hotspot.setSsid(c.getString(1));
				hotspot.setAddress(c.getString(2));
				// Rows read from the roaming table are tagged 1.
				hotspot.setType(1);
				records.add(hotspot);
			}
		}
		catch (Throwable t)
		{
			if (c != null)
				c.close();
			return (null);
		}
		if (c != null)
			c.close();
		return (records);
	}

    protected void setDefaultHotspots(List<Hotspot> hotspots)
    {
        int s=0;
        try {
            
            // Here beginTransaction sits inside the try, so a failure to begin is swallowed as
            // well. endTransaction is still attempted, and its exception is ignored.
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS '"+TABLE_DEFAULT_HOTSPOT+"'");
            createDefaultHotspotsTable();
            s = hotspots.size();
            for ( int i=0; i<s; i++ )
            {
                ContentValues cv = new ContentValues();
                Hotspot hotspot = hotspots.get(i);
                cv.put(ID, hotspot.getId());
                cv.put(SSID, hotspot.getSsid());
                cv.put(ADDRESS, hotspot.getAddress());
                cv.put(LATITUDE, hotspot.getLatitude());
                cv.put(LONGITUDE, hotspot.getLongitude());
                db.insert(TABLE_DEFAULT_HOTSPOT, null, cv);
            }
            db.setTransactionSuccessful();
            numDefaultHotspots = s;
        } catch (Exception e) {
            //Do nothing
        } finally {
            try{
                db.endTransaction();
            } catch(Exception e) {
                //Do nothing
            }
        }
    }
	
	protected int getNumDefaultHotspots()
    {
        return numDefaultHotspots;
    }
	
	protected int getNumRoamingHotspots() {
		return numRoamingHotspots;
	}
	
	protected ArrayList<Hotspot> selectAllDefaultHotspots()
    {
        Cursor c = null;
        ArrayList<Hotspot> records = null;
        try
        {
        	records = new ArrayList<Hotspot>(numDefaultHotspots);
            c = db.rawQuery("SELECT "+ID+","+SSID+","+ADDRESS+","+LATITUDE+","+LONGITUDE+" FROM "+TABLE_DEFAULT_HOTSPOT+" ORDER BY " +SORT_ORDER, null);
            while (c.moveToNext())
            {
                Hotspot hotspot = new Hotspot(c.getFloat(3), c.getFloat(4));
                hotspot.setId(c.getString(0));
                hotspot.setSsid(c.getString(1));
                hotspot.setAddress(c.getString(2));
                // Rows read from the default table are tagged 3.
                hotspot.setType(3);
                records.add(hotspot);
            }
        }
        catch (Throwable e)
        {
            if (c != null)
                c.close();
            return (null);
        }
        if (c != null)
            c.close();
        return (records);
    }
	
	public void setRoamingHotspots(List<Hotspot> hotspots)
    {
        // A null list throws here, outside the try, and the exception reaches the caller; the
        // other two setters call size inside their try.
        Ln.d("Roaming Hotspots added: " + hotspots.size());
        
        db.beginTransaction();
        try
        {
        	db.execSQL("DROP TABLE IF EXISTS '"+TABLE_ROAMING_HOTSPOT+"'");
        	createRoamingHotspotsTable();
        	int s = hotspots.size();
        	for ( int i=0; i<s; i++ )
        	{
        		ContentValues cv = new ContentValues();
        		Hotspot hotspot = hotspots.get(i);
        		// Also sets type 1 on the caller's objects. The type is not stored, and
        		// selectAllRoamingHotspots assigns 1 again when reading.
        		hotspot.setType(1);
        		cv.put(ID, hotspot.getId());
        		cv.put(SSID, hotspot.getSsid());
        		cv.put(ADDRESS, hotspot.getAddress());
        		cv.put(LATITUDE, hotspot.getLatitude());
        		cv.put(LONGITUDE, hotspot.getLongitude());
        		db.insert(TABLE_ROAMING_HOTSPOT, null, cv);
        	}
        	db.setTransactionSuccessful();
            numRoamingHotspots = s;
		} catch (Exception e) {
			//Do nothing
        } finally {
        	try{
        		db.endTransaction();
        	} catch (Exception e) {
				//Do nothing
			}
        }
	}
}

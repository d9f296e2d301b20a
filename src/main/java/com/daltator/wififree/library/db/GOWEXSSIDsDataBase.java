/*
 * Stores the known SSID list and each network's login settings in one SQLite table, shared by
 * every instance through static fields. Constructing an instance adds one consumer and opens the
 * writable database. close() removes one consumer and closes the database only when the count
 * reaches zero, so each constructor call needs exactly one matching close(). setSSIDs swaps the
 * whole table contents inside a transaction and saves the given MD5 to preferences; selectSSIDs
 * reads every row back into models. The inner helper creates the table on first open and rebuilds
 * it when the version rises.
 */
package com.daltator.wififree.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltator.wififree.library.models.SSIDModel;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.utils.Ln;

import java.util.ArrayList;
import java.util.List;

/**
 * @class database storing the known SSIDs and the login settings of each one
 * 
 */
public class GOWEXSSIDsDataBase
{

	private static final String DATABASE_NAME = "daltator_ssids.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_SSID = "ssid";

	// Fields to select used in the query
	private static final String SSID_NAME = "name";
	private static final String SSID_ISGOWEX = "isDaltator";
	private static final String SSID_PROTOCOL = "protocol";
	private static final String SSID_USER_PATTERN = "userNamePattern";
	private static final String SSID_USER_FIELD_NAME = "userNameField";
	private static final String SSID_PASS_FIELD_NAME = "passwordField";

	/**
	 * Shared by all instances: every constructor replaces these, and only the last close() clears
	 * them.
	 */
	private static DatabaseHelper dbOpenHelper = null;
	private static SQLiteDatabase db = null;
	private static Object mutex = new Object();
	/**
	 * Counts open instances; each constructor adds one and each close() takes one away.
	 */
	private static int dataBaseConsumers = 0;

	private Context ctx;

	public GOWEXSSIDsDataBase( Context ctx )
	{
		synchronized (mutex)
		{
			dataBaseConsumers++;
			// On first creation getWritableDatabase runs onCreate, which also assigns the static
			// db before it is reassigned here.
			dbOpenHelper = new DatabaseHelper( ctx );
			synchronized (dbOpenHelper)
			{
				db = dbOpenHelper.getWritableDatabase();
			}
		}
	}

	/**
	 * Releases this consumer; the database is closed when no consumers are left.
	 */
	public void close()
	{
		synchronized (mutex)
		{
			dataBaseConsumers--;
			if (db != null)
			{
				// With two instances open, the first close() only lowers the count to one and the
				// handle stays open for the other.
				if (dataBaseConsumers == 0)
				{
					db.close();
					db = null;
                    dbOpenHelper = null;
				}
			}
		}
	}

	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper( Context ctx )
		{
			super( ctx, DATABASE_NAME, null, DATABASE_VERSION );
			// Sets the outer instance's context, which onUpgrade needs to delete the database
			// file.
			GOWEXSSIDsDataBase.this.ctx = ctx;
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			createDB( db );
		}

		public void createDB( SQLiteDatabase newdb )
		{
			// Assigned first because createSSIDsTable works on the static db, not on a parameter.
			db = newdb;
			createSSIDsTable();
		}

		@Override
		public void onUpgrade( SQLiteDatabase newdb, int olderVersion, int newVersion )
		{
			if (newVersion > olderVersion)
			{
				Ln.v( "Database Upgrade", "Database version higher than old." );
				// The table is dropped and the file deleted, then the table is recreated on the
				// handle that is already open; rows are lost and come back only from a later
				// setSSIDs.
				newdb.execSQL( "DROP TABLE IF EXISTS '" + TABLE_SSID + "'" );
				ctx.deleteDatabase( DATABASE_NAME );
				createDB( newdb );
			}
		}

		@Override
		public void onOpen( SQLiteDatabase db )
		{

		}
	}

	private void createSSIDsTable()
	{
		// name is the primary key, so at most one row exists per SSID name.
		db.execSQL( "CREATE TABLE " + TABLE_SSID + " (" + SSID_NAME + " TEXT PRIMARY KEY," + SSID_ISGOWEX + " BOOLEAN," + SSID_PROTOCOL + " TEXT," + SSID_USER_PATTERN
				+ " TEXT," + SSID_USER_FIELD_NAME + " TEXT," + SSID_PASS_FIELD_NAME + " TEXT)" );
	}

	protected void setSSIDs( List<SSIDModel> ssids, String md5 )
	{
		if (db != null)
		{
			db.beginTransaction();
			try
			{
				// Delete old Table
				db.execSQL( "DROP TABLE IF EXISTS '" + TABLE_SSID + "'" );
				createSSIDsTable();
				
				int numSSIDs = ssids.size();
				
				for (int index = 0; index < numSSIDs; index++)
				{
					ContentValues cv = new ContentValues();
					cv.put( SSID_NAME, ssids.get( index ).name );
					cv.put( SSID_ISGOWEX, ssids.get( index ).isDaltator );
					// Concatenating with an empty string turns a null field into the text "null".
					cv.put( SSID_PROTOCOL, "" + ssids.get( index ).protocol );
					cv.put( SSID_USER_PATTERN, "" + ssids.get( index ).userNamePattern );
					cv.put( SSID_USER_FIELD_NAME, "" + ssids.get( index ).userNameField );
					cv.put( SSID_PASS_FIELD_NAME, "" + ssids.get( index ).passwordField );

					try
					{
						// replace on the primary key means a name repeated in the list keeps its
						// last entry; a failing row is logged and skipped, and the others are
						// still committed.
						db.replace( TABLE_SSID, null, cv );
					}
					catch (Exception e2)
					{
						Ln.e( e2, "Error replacing the table SSID" );
					}
				}
				db.setTransactionSuccessful();
				// The MD5 is saved only if the loop finished without an escaping exception.
				ConnectionPreferencesManager.setStringValue( ConnectionPreferencesManager.SSIDS_MD5, md5 );
			}
			catch (Exception e)
			{
				Ln.e( e, "Error Setting the SSIDs" );
			}
			finally
			{
				if (db != null)
				{
					try
					{
						db.endTransaction();
					}
					catch (Exception e2)
					{
						Ln.e( e2, "Error ending the transaction." );
					}
				}
			}
		}
	}

	protected List<SSIDModel> selectSSIDs()
	{
		Cursor cursor = null;
		List<SSIDModel> ssids;
		try
		{
			ssids = new ArrayList<SSIDModel>();

			String query = "SELECT * FROM " + TABLE_SSID;

			// Gives an empty list for an empty table and null if the query or any read throws.
			cursor = db.rawQuery( query, null );
			while (cursor.moveToNext())
			{
				SSIDModel nextElement = new SSIDModel();

				nextElement.name = cursor.getString( cursor.getColumnIndex( SSID_NAME ) );
				// Accepts both 1 and TRUE. The fallback reads column 1 by position, so isDaltator
				// must stay the second column in the CREATE statement.
				nextElement.isDaltator = cursor.getString( cursor.getColumnIndex( SSID_ISGOWEX ) ).equals( "1" ) ? true : cursor.getString( 1 ).equalsIgnoreCase( "TRUE" );
				nextElement.protocol = cursor.getString( cursor.getColumnIndex( SSID_PROTOCOL ) );
				nextElement.userNamePattern = cursor.getString( cursor.getColumnIndex( SSID_USER_PATTERN ) );
				nextElement.userNameField = cursor.getString( cursor.getColumnIndex( SSID_USER_FIELD_NAME ) );
				nextElement.passwordField = cursor.getString( cursor.getColumnIndex( SSID_PASS_FIELD_NAME ) );

				ssids.add( nextElement );
			}
		}
		catch (Throwable t)
		{
			Ln.e( t, "Error getting the SSIDs." );
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return ssids;
	}
}

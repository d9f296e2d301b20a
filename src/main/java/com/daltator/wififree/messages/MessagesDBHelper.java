/*
 * Stores messages and coupons in one SQLite table keyed by a unique idNotificationToken, and keeps
 * a second table of status-change requests stored as URL strings. One shared instance serves all
 * callers. Each public method is synchronized and reopens the database into the db field, and the
 * read and request methods close it when done. First creation seeds two messages and one coupon
 * from string resources, and any version change drops both tables and recreates them. Reads load
 * every row and filter in Java by notification type and status.
 */
package com.daltator.wififree.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltator.wififree.R;
import com.daltator.wififree.utils.Ln;

import java.util.ArrayList;

public class MessagesDBHelper extends SQLiteOpenHelper {

	private static final String tag = "DBHelper";
	/**
	 * Raising this makes onUpgrade drop both tables, losing stored messages and queued requests.
	 */
	private static final int TABLE_VERSION = 2;
	private static final String TABLE_NAME = "mensajes";
	/**
	 * Column order matches the table built in onCreate; the key constants from Message double as
	 * column names.
	 */
	private static final String[] COLUMNS = { "_id", Message.TITLE,
			Message.ID_NOTIFICATION_TOKEN, Message.STATUS,
			Message.NOTIFICATION_TYPE, Message.CREATED_AT,
			Message.LAST_UPDATE, Message.DESCRIPTION, Message.IMAGE_URL,
			Message.ICON_URL };

	private Context context;
	private static MessagesDBHelper instance;

	private static final String TABLE_UPDATE_REQUESTS = "updates";
	private static final String[] COLUMNS_REQUESTS = { "_id", MessagesUpdateRequest.REQUEST };

	private MessagesDBHelper(Context context) {
		// The table name is also the database name passed to SQLiteOpenHelper.
		super(context, TABLE_NAME, null, TABLE_VERSION);
		this.context = context;
	}

	/**
	 * Reassigned by each public method, so it is only meaningful inside the synchronized method
	 * that opened it.
	 */
	private SQLiteDatabase db;

	/**
	 * Retrieves a MensajesDBHelper instance for this application
	 * 
	 * @param context
	 */
	public static synchronized MessagesDBHelper getInstance(Context context) {
		// The first caller's context is kept and used for resources in onCreate and
		// insertUpdateRequest; contexts passed in later calls are ignored.
		if (instance == null) {
			instance = new MessagesDBHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// idNotificationToken is NOT NULL UNIQUE, and insert and update rely on that to find a
		// single message by its token.
		String createTable = "CREATE TABLE " + TABLE_NAME + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ Message.TITLE + " TEXT,"
				+ Message.ID_NOTIFICATION_TOKEN + " INTEGER NOT NULL UNIQUE,"
				+ Message.STATUS + " TEXT NOT NULL," 
				+ Message.NOTIFICATION_TYPE + " TEXT NOT NULL,"
				+ Message.CREATED_AT + " INTEGER," 
				+ Message.LAST_UPDATE + " INTEGER NOT NULL,"
				+ Message.DESCRIPTION + " TEXT," 
				+ Message.IMAGE_URL + " TEXT,"
				+ Message.ICON_URL + " TEXT)";
		db.execSQL(createTable);

		// Holds one full request URL per row; deleteUpdateRequest removes rows by _id.
		createTable = "CREATE TABLE " + TABLE_UPDATE_REQUESTS + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "request TEXT NOT NULL)";
		db.execSQL(createTable);

		// Seed rows: notifications with tokens 14 and 22 in state S, then a coupon with token -1
		// and no image or icon URL. Their timestamps are fixed literals.
		Message m = new Message(context.getResources().getString(R.string.title1), 14,
				Message.STATE_SENT, Message.TYPE_NOTIFICATION, 1358770898000L, 1353049568000L,
				context.getResources().getString(R.string.description1), context.getResources()
						.getString(R.string.image_url1), context.getResources().getString(
						R.string.icon_url1));
		db.insert(TABLE_NAME, null, getContentValuesFromMensaje(m));

		m = new Message(context.getResources().getString(R.string.title2), 22, Message.STATE_SENT,
				Message.TYPE_NOTIFICATION, 1358766723000L, 1353049568000L, context
						.getResources().getString(R.string.description2), context.getResources()
						.getString(R.string.image_url2), context.getResources().getString(
						R.string.icon_url2));
		db.insert(TABLE_NAME, null, getContentValuesFromMensaje(m));
		
		m = new Message("DALTATOR", -1, Message.STATE_SENT, Message.TYPE_COUPON,
				1358770898000L, 1353049568000L, context.getString(R.string.default_coupon_detail),
				null, null);
		db.insert(TABLE_NAME, null, getContentValuesFromMensaje(m));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the tables rather than migrating them, then rebuilds through onCreate, which also
		// inserts the seed rows again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPDATE_REQUESTS);
		onCreate(db);
	}

	/**
	 * Allows to insert a Mensaje in the database. If the Mensaje contains the
	 * same id_notification_token, then the values are updated.
	 * 
	 * @param m
	 * @throws RuntimeException
	 */
	public synchronized void insert(Message m) throws RuntimeException {
		// Finds an existing row by scanning every row's token in Java. For example, with stored
		// tokens 14, 22 and -1, a message with token 22 stops the scan at the second row and takes
		// the update branch, while token 30 scans all three rows and inserts.
		db = getWritableDatabase();

		boolean shouldUpdate = false;
		long id_notification_token = 0;
		Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				id_notification_token = c.getLong(c
						.getColumnIndex(Message.ID_NOTIFICATION_TOKEN));
				if (id_notification_token == m.idNotificationToken) {
					shouldUpdate = true;
					break;
				}
			}
		}
		// The cursor is closed before any write, whether or not a match was found.
		if (c != null && !c.isClosed()) {
			c.close();
		}

		if (shouldUpdate) {
			ContentValues values = getContentValuesFromMensaje(m);
			// Uses the matched token, which equals m's token, so with the UNIQUE column the where
			// clause hits exactly one row.
			db.update(TABLE_NAME, values, Message.ID_NOTIFICATION_TOKEN + "="
					+ id_notification_token, null);
			Ln.d(tag + " Updating table, id_notification_token: "
					+ id_notification_token);
		} else {
			ContentValues values = getContentValuesFromMensaje(m);
			// CONFLICT_REPLACE makes SQLite replace any row that holds the same token instead of
			// failing on the UNIQUE constraint.
			db.insertWithOnConflict(TABLE_NAME, null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
			Ln.d(tag + " Inserting new values into table, id_notification_token: "
					+ m.idNotificationToken);
		}
	}

	/**
	 * Receives a Mensaje whose id_notification_token is equal to another Mensaje
	 * in the DB and updates it
	 * 
	 * @param m
	 * @throws RuntimeException
	 */
	public synchronized void update(Message m) throws RuntimeException {
		// Overwrites every column of the row whose token equals m's token; if that token is not
		// stored, no row changes. The database is left open.
		db = getWritableDatabase();

		ContentValues values = getContentValuesFromMensaje(m);

		Ln.d(tag, "Updating table, id_notification_token: "
				+ m.idNotificationToken);
		db.updateWithOnConflict(TABLE_NAME, values,
				Message.ID_NOTIFICATION_TOKEN + "=" + m.idNotificationToken,
				null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Maps all nine fields to their columns and leaves out _id, so SQLite assigns it on insert.
	 */
	private ContentValues getContentValuesFromMensaje(Message m) {
		ContentValues values = new ContentValues();
		values.put(Message.TITLE, m.title);
		values.put(Message.ID_NOTIFICATION_TOKEN, m.idNotificationToken);
		values.put(Message.STATUS, m.getStatus());
		values.put(Message.NOTIFICATION_TYPE, m.notificationType);
		values.put(Message.LAST_UPDATE, m.lastUpdate);
		values.put(Message.CREATED_AT, m.createdAt);
		values.put(Message.DESCRIPTION, m.description);
		values.put(Message.IMAGE_URL, m.imageURL);
		values.put(Message.ICON_URL, m.iconURL);
		return values;
	}

	/**
	 * Returns every stored row whose notificationType is not coupon, in query order and with no
	 * status filter, so rows marked D are included; MessagesAdapter.getInstance removes those.
	 * Closes the cursor and the database before returning.
	 */
	public synchronized ArrayList<Message> getAllMessages() {
		ArrayList<Message> mensajeList = new ArrayList<Message>();
		db = getReadableDatabase();

		if (db != null) {
			Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null,
					null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String title = c
							.getString(c.getColumnIndex(Message.TITLE));
					long idNotificationToken = c.getLong(c
							.getColumnIndex(Message.ID_NOTIFICATION_TOKEN));
					String status = c.getString(c
							.getColumnIndex(Message.STATUS));
					String notificationType = c.getString(c
							.getColumnIndex(Message.NOTIFICATION_TYPE));
					long createdAt = c.getLong(c
							.getColumnIndex(Message.CREATED_AT));
					long lastUpdate = c.getLong(c
							.getColumnIndex(Message.LAST_UPDATE));
					String description = c.getString(c
							.getColumnIndex(Message.DESCRIPTION));
					String imageURL = c.getString(c
							.getColumnIndex(Message.IMAGE_URL));
					String iconURL = c.getString(c
							.getColumnIndex(Message.ICON_URL));
					Message m = new Message(title, idNotificationToken, status,
							notificationType, createdAt, lastUpdate,
							description, imageURL, iconURL);
					Ln.d(tag + " Notification type is: " + notificationType);
					// Case-insensitive, so a stored "Coupon" is also excluded.
					if (!notificationType.equalsIgnoreCase(Message.TYPE_COUPON)) {
						mensajeList.add(m);
					}
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
		return mensajeList;
	}

	/**
	 * Fetches all the coupons in database
	 * 
	 * @return
	 */
	public synchronized ArrayList<Message> getAllCoupons() {
		// Mirror of getAllMessages that keeps only rows whose type equals coupon in any case,
		// whatever their status; returns an empty list if there are none.
		ArrayList<Message> mensajeList = new ArrayList<Message>();
		db = getReadableDatabase();

		if (db != null) {
			Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null,
					null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String title = c.getString(c.getColumnIndex(Message.TITLE));
					long idNotificationToken = c.getLong(c
							.getColumnIndex(Message.ID_NOTIFICATION_TOKEN));
					String status = c.getString(c
							.getColumnIndex(Message.STATUS));
					String notificationType = c.getString(c
							.getColumnIndex(Message.NOTIFICATION_TYPE));
					long createdAt = c.getLong(c
							.getColumnIndex(Message.CREATED_AT));
					long lastUpdate = c.getLong(c
							.getColumnIndex(Message.LAST_UPDATE));
					String description = c.getString(c
							.getColumnIndex(Message.DESCRIPTION));
					String imageURL = c.getString(c
							.getColumnIndex(Message.IMAGE_URL));
					String iconURL = c.getString(c
							.getColumnIndex(Message.ICON_URL));
					Message m = new Message(title, idNotificationToken, status,
							notificationType, createdAt, lastUpdate,
							description, imageURL, iconURL);
					if (notificationType.equalsIgnoreCase(Message.TYPE_COUPON)) {
						Ln.d(tag + "Coupon found!");
						mensajeList.add(m);
					}
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
		return mensajeList;
	}
	
	/**
	 * Fetches all unopened notifications from the database
	 * @return
	 */
	public synchronized ArrayList<Message> getAllUnopenedMessages() {
		// Keeps non-coupon rows whose status is S, the unread state, and leaves out read and
		// deleted messages. On a freshly created database this gives the two seeded notifications
		// but not the coupon.
		ArrayList<Message> mensajeList = new ArrayList<Message>();
		db = getReadableDatabase();

		if (db != null) {
			Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null,
					null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String title = c
							.getString(c.getColumnIndex(Message.TITLE));
					long idNotificationToken = c.getLong(c
							.getColumnIndex(Message.ID_NOTIFICATION_TOKEN));
					String status = c.getString(c
							.getColumnIndex(Message.STATUS));
					String notificationType = c.getString(c
							.getColumnIndex(Message.NOTIFICATION_TYPE));
					long createdAt = c.getLong(c
							.getColumnIndex(Message.CREATED_AT));
					long lastUpdate = c.getLong(c
							.getColumnIndex(Message.LAST_UPDATE));
					String description = c.getString(c
							.getColumnIndex(Message.DESCRIPTION));
					String imageURL = c.getString(c
							.getColumnIndex(Message.IMAGE_URL));
					String iconURL = c.getString(c
							.getColumnIndex(Message.ICON_URL));
					Message m = new Message(title, idNotificationToken, status,
							notificationType, createdAt, lastUpdate,
							description, imageURL, iconURL);
					Ln.d(tag + " Notification type is: " + notificationType);
					if (!notificationType.equalsIgnoreCase(Message.TYPE_COUPON) && Message.STATE_SENT.equalsIgnoreCase(status)) {
						mensajeList.add(m);
					}
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
		return mensajeList;
	}

	/**
	 * Returns all the pending update request objects
	 * 
	 * @return
	 */
	public synchronized ArrayList<MessagesUpdateRequest> getAllUpdateRequests() {
		// Pairs each stored request URL with its _id, so each one can later be passed to
		// deleteUpdateRequest.
		ArrayList<MessagesUpdateRequest> requestList = new ArrayList<MessagesUpdateRequest>();
		db = getReadableDatabase();

		if (db != null) {
			Cursor c = db.query(TABLE_UPDATE_REQUESTS, COLUMNS_REQUESTS, null,
					null, null, null, null);
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String request = c.getString(c
							.getColumnIndex(MessagesUpdateRequest.REQUEST));
					long id = c.getLong(c.getColumnIndex("_id"));
					MessagesUpdateRequest updateRequest = new MessagesUpdateRequest(id, request);
					requestList.add(updateRequest);
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
		return requestList;
	}

	/**
	 * Deletes a request from the update requests table.
	 * 
	 * @param idTableUpdateRequests
	 */
	public synchronized void deleteUpdateRequest(long idTableUpdateRequests) {
		// Removes at most one row, the one with that _id; an unknown id deletes nothing.
		db = getWritableDatabase();

		if (db != null) {
			Ln.d(tag + "Deleting request: " + idTableUpdateRequests);
			db.delete(TABLE_UPDATE_REQUESTS, "_id=" + idTableUpdateRequests,
				null);

			if (db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Inserts a Message status change request to the database.
	 * 
	 * @param idNotificationToken
	 * @param status
	 */
	public synchronized void insertUpdateRequest(long idNotificationToken, String status) {
		// Builds the request from the messages base URL, then the update path, then a query
		// holding the token and status. For example, token 22 and status R end in
		// ?id_not_token=22&status=R.
		db = getWritableDatabase();

		if (db != null) {
			String base = context.getString(R.string.messagesURL);
			base += context.getString(R.string.URL_POST_NOTIF_UPDATE);
			base += "?id_not_token=" + idNotificationToken + "&status=" + status;
			Ln.d(tag + "Inserting request: " + base);

			ContentValues cv = new ContentValues();
			cv.put(MessagesUpdateRequest.REQUEST, base);

			// Each row gets a fresh _id, so repeated calls for the same message queue separate
			// rows.
			db.insert(TABLE_UPDATE_REQUESTS, null, cv);

			if (db.isOpen()) {
				db.close();
			}
		}
	}

}

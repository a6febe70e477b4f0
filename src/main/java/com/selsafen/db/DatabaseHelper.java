/*
 * Opens the app's SQLite file at schema version 1 and keeps one writable handle in database. The
 * constructor opens it at once, and each call-log method reopens it if it was closed. Three tables
 * are created on first use: operator codes, a call log keyed by contact number, and a phone book.
 * The thin wrappers pass SQL and values straight to that handle. getCallCount and insertCallLog
 * read and append call-log rows.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* The app's one database: operator codes, the call log and the phone book. */
public class DatabaseHelper extends SQLiteOpenHelper
{
	public SQLiteDatabase	database;
	public String			query;

	public DatabaseHelper(final Context context)
	{
		super(context, "dialer.db", null, 1);
		this.open();
	}

	public void onCreate(final SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE opcode (_id INTEGER PRIMARY KEY AUTOINCREMENT, opcode TEXT, userName TEXT, serverSent TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE contacts_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, type TEXT, count TEXT, name TEXT, host TEXT, duration TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE phone_book (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, status TEXT)");
	}

	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
	}

	public void open()
	{
		// getWritableDatabase runs onCreate on first use, so the handle is fetched only when it is
		// missing or closed.
		if (this.database == null || !this.database.isOpen())
		{
			this.database = this.getWritableDatabase();
		}
	}

	/**
	 * No selection arguments are passed, so sql must already carry its values; the caller closes
	 * the returned cursor.
	 */
	public Cursor rawQuery(final String sql)
	{
		return this.database.rawQuery(sql, null);
	}

	public long insert(final String table, final ContentValues values)
	{
		return this.database.insert(table, null, values);
	}

	public int update(final String table, final ContentValues values, final String where, final String[] args)
	{
		return this.database.update(table, values, where, args);
	}

	public int delete(final String table, final String where)
	{
		return this.database.delete(table, where, null);
	}

	/**
	 * Gives the count column of the newest log row for number: -1 when the number has no row, 0
	 * when that text is not an integer, and 3 when it reads "3".
	 */
	public int getCallCount(final String number, final String type, final String host)
	{
		this.open();
		// _id autoincrements, so ORDER BY _id DESC LIMIT 1 picks the row inserted last.
		final Cursor cursor = this.database.rawQuery("select count from contacts_log where contact_id=? ORDER BY _id DESC LIMIT 1", new String[] { number });
		int count = -1;
		if (cursor.moveToFirst())
		{
			try
			{
				count = Integer.parseInt(cursor.getString(0));
			}
			catch (NumberFormatException ex)
			{
				count = 0;
			}
		}
		cursor.close();
		return count;
	}

	/**
	 * Appends one call-log row stamped with the current time in milliseconds; count is stored as
	 * text, which is how getCallCount parses it back.
	 */
	public void insertCallLog(final String number, final String type, final String count, final String name, final String host, final String duration)
	{
		this.open();
		final ContentValues values = new ContentValues();
		values.put("contact_id", number);
		values.put("type", type);
		values.put("count", count);
		values.put("name", name);
		values.put("host", host);
		values.put("duration", duration);
		values.put("time", System.currentTimeMillis());
		this.database.insert("contacts_log", null, values);
	}
}

/*
 * Keeps contacts and groups in a local SQLite database named default so they can be read back
 * later. The inner helper creates both tables and, when the schema version changes, drops and
 * recreates them, which discards stored rows. update and replace each run their batch inside one
 * transaction. The writeContact and writeGroup overrides here issue insert-or-replace statements
 * through write. read fills the caller's collections from both tables by column position.
 */
package ocs.android;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;

import ocs.core.Contact;
import ocs.core.Group;
import ocs.core.OCSOfflineStore;

public class OfflineStore extends OCSOfflineStore
{
	/**
	 * Raising this value makes onUpgrade drop and recreate both tables, losing the cached rows.
	 */
	private static final int DB_VERSION = 1;

	private App app;
	private SQLiteDatabase db;

	private class Open extends SQLiteOpenHelper
	{
		public Open()
		{
			super(app, "default", null, DB_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			app.log("Creating database tables");

			// Columns are untyped, so SQLite stores values as given. Column order must match the
			// positional reads in read and the eleven placeholders in writeContact.
			db
					.execSQL("create table contacts (uri PRIMARY KEY NOT NULL, name, email, company, title, office, note, groups, phones, last, notify)");
			db.execSQL("create table groups (id PRIMARY KEY NOT NULL, name, external)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			app.log("Dropping existing schema for upgrade from " + oldVersion + " to " + newVersion);

			// Each drop has its own try, so a missing table stops neither the other drop nor the
			// recreate.
			try
			{
				db.execSQL("drop table contacts");
			}
			catch (SQLException x)
			{
			}

			try
			{
				db.execSQL("drop table groups");
			}
			catch (SQLException x)
			{
			}

			onCreate(db);
		}
	}

	public OfflineStore(App app)
	{
		this.app = app;
		// Opening writable here runs onCreate or onUpgrade as needed, on the constructing thread.
		this.db = new Open().getWritableDatabase();
	}

	@Override
	public synchronized void update(Collection<? extends Contact> contacts)
	{
		// The whole batch commits at once. write catches errors per row, so a failed row is logged
		// and the rest still commit.
		db.beginTransaction();
		try
		{
			for (Contact c : contacts)
				writeContact(c);

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	public synchronized void replace(Collection<? extends Group> groups)
	{
		db.beginTransaction();
		try
		{
			// Groups are replaced wholesale: any group absent from the new collection disappears,
			// whereas contacts are only upserted here.
			db.execSQL("delete from groups");

			for (Group g : groups)
				writeGroup(g);

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	@Override
	public void read(Collection<Contact> contacts, Collection<Group> groups)
	{
		// Groups are read before contacts. The finally closes whichever cursor is still open if a
		// query or readContact/readGroup throws. Column 9 is read as a long, and the notify column
		// is not read.
		Cursor c = null;
		
		try
		{
			c = db.query("groups", null, null, null, null, null, null);
			while (c.moveToNext())
				groups.add(readGroup(c.getString(0), c.getString(1), c.getString(2)));
			c.close();
			
			c = db.query("contacts", null, null, null, null, null, null);
			while (c.moveToNext())
				contacts.add(readContact(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
						c.getString(6), c.getString(7), c.getString(8), c.getLong(9)));
			c.close();
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}
	
	@Override
	protected void writeContact(String uri, String name, String email, String company, String title, String office,
			String note, String groups, String phones, long lastConversation)
	{
		// The final false fills the notify column on every write, replacing any earlier value
		// stored for the same URI.
		write("insert or replace into contacts values (?,?,?,?,?,?,?,?,?,?,?)", uri, name, email, company, title, office,
				note, groups, phones, lastConversation, false);
	}

	@Override
	protected void writeGroup(String id, String name, String external)
	{
		write("insert or replace into groups values (?,?,?)", id, name, external);
	}

	private void write(String sql, Object... values)
	{
		// Each statement is logged with its values only when the package tag is loggable at DEBUG.
		if (Log.isLoggable(app.getPackageName(), Log.DEBUG))
			Log.d(app.getPackageName(), "writing " + sql + " " + Arrays.asList(values));

		try
		{
			db.execSQL(sql, values);
		}
		catch (Throwable t)
		{
			// Errors are logged and swallowed, so one bad row does not abort the caller's
			// transaction.
			app.log("failure to write " + sql + " " + Arrays.asList(values));
		}
	}
}

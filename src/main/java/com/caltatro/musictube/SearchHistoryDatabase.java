/*
 * Keeps search suggestions in one table of an SQLite database named MusicTube. open must be called
 * before the add, clear or query methods, since they use the database it gets, and close releases
 * that database through the helper.
 */
package com.caltatro.musictube;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SearchHistoryDatabase
{
	private final Context context;
	private SQLiteDatabase database;
	private SearchDbHelper helper;

	public SearchHistoryDatabase(final Context context)
	{
		this.context = context;
	}

	public final SearchHistoryDatabase open() throws SQLException
	{
		helper = new SearchDbHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}

	public final void close()
	{
		if (helper != null)
		{
			helper.close();
		}
	}

	public final long addSuggestion(final String suggestion)
	{
		final ContentValues values = new ContentValues();
		values.put("suggestion", suggestion);
		// Returns the new row id, or -1 on failure; the same text can be added any number of
		// times, because the column has no unique constraint.
		return database.insert("musictube_search", null, values);
	}

	public final void clearSuggestions()
	{
		database.delete("musictube_search", null, null);
	}

	public final Cursor getSuggestions(final String searchString)
	{
		// The query has no selection clause, so every stored row comes back, in no set order.
		final Cursor mCursor = database.query("musictube_search", new String[]
		{
				"_id", "suggestion"
		}, null, null, null, null, null);
		if (mCursor != null)
		{
			// Moves to the first row; on an empty table this returns false and the cursor stays
			// before the first row.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	private static final class SearchDbHelper extends SQLiteOpenHelper
	{
		SearchDbHelper(final Context context)
		{
			super(context, "MusicTube", null, 1);
		}

		@Override
		public final void onCreate(final SQLiteDatabase db)
		{
			// The suggestion column has no declared type, so SQLite stores each value with
			// whatever type it is given.
			db.execSQL("CREATE TABLE if not exists musictube_search (_id integer PRIMARY KEY autoincrement,suggestion);");
		}

		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			// Any version change drops all stored history before the table is recreated.
			db.execSQL("DROP TABLE IF EXISTS musictube_search");
			onCreate(db);
		}
	}
}

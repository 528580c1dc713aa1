/*
 * Stores playback history in the SQLite table playhistory, one row per entry, holding url, date,
 * position, duration and a JSON-encoded ActionItem. Static methods build the table's create
 * statement, read all rows newest first into PlayHistoryItem objects, and delete one url's rows or
 * every row. All access goes through the DbHelper singleton.
 */
package com.obnoro.tvbrowser.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public final class PlayHistoryDb {

	/**
	 * Produces "CREATE TABLE IF NOT EXISTS playhistory (url TEXT, date TEXT, position INTEGER,
	 * duration INTEGER, item TEXT)", so running it on an existing database does nothing; with no
	 * key or unique constraint, one url can have several rows.
	 */
	public static String getCreateTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append("playhistory").append(" (");
		builder.append("url").append(" TEXT,");
		builder.append("date").append(" TEXT,");
		builder.append("position").append(" INTEGER,");
		builder.append("duration").append(" INTEGER,");
		builder.append("item").append(" TEXT)");
		return builder.toString();
	}

	/**
	 * Returns null rather than an empty list when the cursor is null or closed, the database is
	 * closed, or there are no rows, so callers must check for null. Rows are ordered by the date
	 * text, newest first by string comparison.
	 */
	public static synchronized List<PlayHistoryItem> getHistoryList() {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query("playhistory", null, null, null, null, null, "date DESC");
		List<PlayHistoryItem> list = null;
		if (cursor != null && !cursor.isClosed()) {
			if (!db.isOpen() || cursor.getCount() < 1) {
				cursor.close();
				return list;
			}
			list = new ArrayList<PlayHistoryItem>();
			Gson gson = new Gson();
			PlayHistoryItem item = null;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// A row whose column read throws IllegalStateException or whose item JSON fails to
				// parse is skipped, and the loop moves on to the next row.
				try {
				    item = new PlayHistoryItem(cursor.getString(cursor.getColumnIndex("date")),
					    cursor.getInt(cursor.getColumnIndex("position")),
					    cursor.getInt(cursor.getColumnIndex("duration")),
					    cursor.getString(cursor.getColumnIndex("url")));
				    String str = cursor.getString(cursor.getColumnIndex("item"));
				    item.setAction(gson.fromJson(str, ActionItem.class));
				    list.add(item);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}
	
	public static boolean clearHistory() {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		return deleteAll(db);
	}

	/**
	 * Deletes every row with the item's url and returns true if at least one was removed; a null
	 * item returns false without opening the database.
	 */
	public static boolean removeHistory(PlayHistoryItem item) {
		boolean result = false;
		if (null != item) {
			SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
			result =  db.delete("playhistory",
					"url=?", new String[] {item.getUrl()}) > 0;
		}
		return result;
	}
	
	/**
	 * Returns false when the table was already empty, since nothing was deleted.
	 */
	public static boolean deleteAll(SQLiteDatabase db) {
		return db.delete("playhistory", null, null) > 0;
	}

	/**
	 * The version 8 upgrade step. The old rows stay in playhistory, where the old history screen
	 * lists them, so there is nothing to move.
	 */
	public static void migrateData(SQLiteDatabase db) {
	}
}

package com.obnoro.tvbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoro.tvbrowser.fragment.playhistory.model.AlbumHistoryItem;

/**
 * This class maintains 'content' table: one row per album, movie or web video that episode rows
 * point at through content_id.
 */
public final class ContentTable {

    public static final String COLUMN_CONTENT_ID = "content_id";
    public static final String COLUMN_CONTENT_TITLE = "content_title";
    public static final String COLUMN_CONTENT_CATEGORY = "content_category";
    public static final String COLUMN_CONTENT_TOTAL_NUMBER = "content_total_number";

    /**
     * IF NOT EXISTS, as onCreate and the version 9 upgrade step both run it.
     */
    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS content (" + COLUMN_CONTENT_ID + " TEXT PRIMARY KEY, " + COLUMN_CONTENT_TITLE + " TEXT, "
                + COLUMN_CONTENT_CATEGORY + " TEXT, " + COLUMN_CONTENT_TOTAL_NUMBER + " INTEGER)";
    }

    public static synchronized AlbumHistoryItem getContent(String contentId) {
        AlbumHistoryItem item = null;
        Cursor cursor = DbHelper.getInstance().getReadableDatabase().query("content", null, COLUMN_CONTENT_ID + "=?",
                new String[]{String.valueOf(contentId)}, null, null, null);
        if (cursor.moveToFirst()) {
            item = new AlbumHistoryItem(contentId, cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_TITLE)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_CATEGORY)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_CONTENT_TOTAL_NUMBER)));
        }
        cursor.close();
        return item;
    }

    /**
     * Like EpisodeTable.saveEpisode: a second save of the same content_id is refused by the key
     * and leaves the stored row as it is.
     */
    public static void saveContent(AlbumHistoryItem item) {
        ContentValues values = toValues(item);
        values.put(COLUMN_CONTENT_ID, item.getId());
        DbHelper.getInstance().getWritableDatabase().insert("content", null, values);
    }

    public static void updateContent(AlbumHistoryItem item) {
        DbHelper.getInstance().getWritableDatabase().update("content", toValues(item), COLUMN_CONTENT_ID + "=?",
                new String[]{item.getId()});
    }

    private static ContentValues toValues(AlbumHistoryItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONTENT_TITLE, item.getTitle());
        values.put(COLUMN_CONTENT_CATEGORY, item.getCategory());
        values.put(COLUMN_CONTENT_TOTAL_NUMBER, item.getTotalNumber());
        return values;
    }
}

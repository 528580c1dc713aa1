/*
 * Converts WebItem beans to rows of the favorites table and back, and each method works on the
 * database passed in, which WebItemDao takes from DbHelper. The index of a WebItem is never
 * written, so items read back keep index -1.
 */
package com.obnoro.tvbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoro.tvbrowser.bean.WebItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites table. Rows are keyed by href and kept in insertion order; db.WebItemDao reads
 * and writes the same table through this class.
 */
public final class WebItemStore {

    public static final String TABLE = "favorites";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_HREF = "href";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_IMAGE_DATA = "image_data";

    public static String getCreateTableSql() {
        // No primary key is declared, so SQLite's rowid gives the order, and UNIQUE on href allows
        // one row per address.
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_NAME + " TEXT, " + COLUMN_HREF + " TEXT UNIQUE, "
                + COLUMN_IMAGE + " TEXT, " + COLUMN_IMAGE_DATA + " BLOB)";
    }

    /**
     * Oldest first.
     */
    public static List<WebItem> getAllItems(SQLiteDatabase db) {
        List<WebItem> items = new ArrayList<>();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            WebItem item = new WebItem();
            item.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
            item.setHref(cursor.getString(cursor.getColumnIndex(COLUMN_HREF)));
            item.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
            // Snapshot bytes are read whole into each item, so the returned list holds every
            // stored image in memory.
            item.setImageData(cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA)));
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Writes name, image and image bytes back to the row with the item's href.
     */
    public static boolean updateItem(WebItem item, SQLiteDatabase db) {
        // Rows are matched on href; when no row matches, the result is false and nothing is
        // inserted. The href in the values rewrites the same value.
        return db.update(TABLE, toValues(item), COLUMN_HREF + "=?", new String[]{item.getHref()}) > 0;
    }

    /**
     * Includes href, so the same values serve both insert and update.
     */
    public static ContentValues toValues(WebItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, item.getName());
        values.put(COLUMN_HREF, item.getHref());
        values.put(COLUMN_IMAGE, item.getImage());
        values.put(COLUMN_IMAGE_DATA, item.getImageData());
        return values;
    }
}

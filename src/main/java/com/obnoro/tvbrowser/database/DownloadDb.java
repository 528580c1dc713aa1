package com.obnoro.tvbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoro.tvbrowser.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The download table: one row per task URL with its total size. The methods taking a db run
 * inside DbHelper.onUpgrade and use only that db.
 */
public final class DownloadDb {

    private static final String TABLE = "download";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_TOTAL_SIZE = "total_size";

    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_URL + " TEXT PRIMARY KEY, " + COLUMN_TOTAL_SIZE + " INTEGER)";
    }

    public static boolean insert(String url) {
        return insertTask(new DownloadTask(url, 0), DbHelper.getInstance().getWritableDatabase());
    }

    public static boolean insertTask(DownloadTask task, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, task.getUrl());
        values.put(COLUMN_TOTAL_SIZE, task.getTotalSize());
        return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public static boolean delete(String url) {
        return deleteTask(url, DbHelper.getInstance().getWritableDatabase());
    }

    public static boolean deleteTask(String url, SQLiteDatabase db) {
        return db.delete(TABLE, COLUMN_URL + "=?", new String[]{url}) > 0;
    }

    /**
     * Stored tasks as foreground tasks in state 1, so DownloadManager.init runs them again (a
     * finished one ends as "already exists"). Null when none is stored.
     */
    public static List<DownloadTask> loadAll() {
        Cursor cursor = DbHelper.getInstance().getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
        List<DownloadTask> tasks = null;
        while (cursor.moveToNext()) {
            DownloadTask task = new DownloadTask(cursor.getString(cursor.getColumnIndex(COLUMN_URL)), 0);
            task.setTotalSize(cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_SIZE)));
            task.setState(1);
            if (tasks == null) {
                tasks = new ArrayList<>();
            }
            tasks.add(task);
        }
        cursor.close();
        return tasks;
    }
}

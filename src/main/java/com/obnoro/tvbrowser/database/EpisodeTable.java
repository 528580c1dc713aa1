package com.obnoro.tvbrowser.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryInfo;
import com.google.gson.Gson;

/**
 * This class maintains 'episode' table.
 */
public final class EpisodeTable {

    /**
     * Column names of the 'episode' table.
     */
    public static final String COLUMN_EPISODE_ID = "episode_id";
    public static final String COLUMN_EPISODE_DATE = "episode_date";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_EPISODE_TITLE = "episode_title";
    public static final String COLUMN_EPISODE_NUMBER = "episode_number";
    public static final String COLUMN_CONTENT_ID = "content_id";
    public static final String COLUMN_ACTIONITEM = "actionitem";

    /**
     * @return The create table sql command string
     */
    public static String createTableSql() {
        // IF NOT EXISTS lets onUpgrade call this safely when the table is already there.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append("episode")
               .append(" (")
               .append(COLUMN_EPISODE_ID).append(" TEXT PRIMARY KEY,")
               .append(COLUMN_EPISODE_DATE).append(" DATETIME,")
               .append(COLUMN_POSITION).append(" INTEGER,")
               .append(COLUMN_DURATION).append(" INTEGER,")
               .append(COLUMN_EPISODE_TITLE).append(" TEXT,")
               .append(COLUMN_EPISODE_NUMBER).append(" INTEGER,")
               .append(COLUMN_CONTENT_ID).append(" TEXT,")
               .append(COLUMN_ACTIONITEM).append(" TEXT,")
               .append(" FOREIGN KEY (" + COLUMN_CONTENT_ID + ") REFERENCES ");
        builder.append("content (" + COLUMN_CONTENT_ID + ")");
        builder.append(")");
        return builder.toString();
    }

    /**
     * Save this episode to database. Do not check
     * whether this episode existed.
     * @param info The episode to save
     */
    public static void saveEpisode(PlayHistoryInfo info) {
        // Nothing is written when info is null, has no episode id or has an empty content id.
        if (null == info || null == info.getEpisodeId() || TextUtils.isEmpty(info.getContentId())) {
            return;
        }
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();

        Gson gson = new Gson();
        // Episode primary key
        values.put(COLUMN_EPISODE_ID, info.getEpisodeId());
        // Episode History date
        values.put(COLUMN_EPISODE_DATE, info.getDate());
        // Episode progress when exiting player
        values.put(COLUMN_POSITION, info.getPosition());
        // Episode total duration
        values.put(COLUMN_DURATION, info.getDuration());
        // Episode title
        values.put(COLUMN_EPISODE_TITLE, info.getEpisodeTitle());
        // Episode index
        values.put(COLUMN_EPISODE_NUMBER, info.getEpisodeIndex());
        // Content primary key
        values.put(COLUMN_CONTENT_ID, info.getContentId());
        // ActionItem
        if (info.getActionItem() != null) {
            values.put(COLUMN_ACTIONITEM, gson.toJson(info.getActionItem(), ActionItem.class));
        }
        else {
            // Stored as "" when there is no action item. Gson parses an empty string as null, so
            // getAllContentHistories reads this as no action item rather than an error.
            values.put(COLUMN_ACTIONITEM, "");
        }
        // A second save with the same episode_id breaks the primary key. SQLiteDatabase.insert
        // then returns -1 instead of throwing.
        db.insert("episode", null, values);
    }

    /**
     * Update an existed episode
     * @param info The episode
     */
    public static void updateEpisode(PlayHistoryInfo info) {
        // Changes only the row whose episode_id equals getEpisodeId. content_id is never changed,
        // and a null action item keeps the stored one.
        if (null == info) {
            return;
        }
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        ContentValues values = new ContentValues();

        Gson gson = new Gson();
        // Episode History date
        values.put(COLUMN_EPISODE_DATE, info.getDate());
        // Episode progress when exiting player
        values.put(COLUMN_POSITION, info.getPosition());
        // Episode total duration
        values.put(COLUMN_DURATION, info.getDuration());
        // Episode title
        values.put(COLUMN_EPISODE_TITLE, info.getEpisodeTitle());
        // Episode index
        values.put(COLUMN_EPISODE_NUMBER, info.getEpisodeIndex());
        // ActionItem
        if (info.getActionItem() != null) {
            values.put(COLUMN_ACTIONITEM, gson.toJson(info.getActionItem(), ActionItem.class));
        }
        db.update("episode", values, COLUMN_EPISODE_ID + "=?", new String[]{info.getEpisodeId()});
    }

    /**
     * Get an episode by its primary key
     * @param episodeId The episode primary key
     * @return Episode info if find one, else null
     */
    public static synchronized PlayHistoryInfo getEpisode(String episodeId) {
        PlayHistoryInfo info = null;

        // A null or empty id returns null without querying. episode_id is the primary key, so at
        // most one row matches.
        if (TextUtils.isEmpty(episodeId)) return info;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        String selection = COLUMN_EPISODE_ID + "=?";
        Cursor cursor = db.query("episode", null, selection, new String[]{episodeId}, null, null, null, null);

        if (null == cursor || cursor.isClosed()) {
            return info;
        }

        if (!db.isOpen()) {
            cursor.close();
            return info;
        }

        if (cursor.moveToFirst()) {
            // The actionitem column is not read, so the returned info has no action item.
            info = new PlayHistoryInfo(cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_DATE)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_POSITION)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)),
                    episodeId,
                    cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_TITLE)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_NUMBER)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_ID)));
        }

        cursor.close();

        return info;
    }

    /**
     * Returns the episode only when it is the newest-dated episode of its content, otherwise null.
     * Example: content C has A at 10:00 and B at 11:00. B returns B and A returns null.
     */
    public static synchronized PlayHistoryInfo getLatestEpisodeOfContent(String episodeId) {
        PlayHistoryInfo info = null;

        if (TextUtils.isEmpty(episodeId)) return info;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        // SQLite fills the bare columns next to max() from the row holding the maximum, so t is
        // the newest episode of the content. The id is bound twice, once to find the content and
        // once to check it is that newest row.
        String sqlQuery = "select *" + "\n"
                + "from (select max(" + COLUMN_EPISODE_DATE + "), *" + "\n"
                + "from episode" + "\n"
                + "where " + COLUMN_CONTENT_ID + " = (select " + COLUMN_CONTENT_ID + "\n"
                + "from episode" + "\n"
                + "where " + COLUMN_EPISODE_ID + " = ?))t" + "\n"
                + "where t." + COLUMN_EPISODE_ID + " = ?;";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{episodeId, episodeId});

        if (null == cursor || cursor.isClosed()) {
            return info;
        }

        if (!db.isOpen() || cursor.getCount() < 1) {
            cursor.close();
            return info;
        }

        if (cursor.moveToFirst()) {
            info = new PlayHistoryInfo(cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_DATE)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_POSITION)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)),
                    episodeId,
                    cursor.getString(cursor.getColumnIndex(COLUMN_EPISODE_TITLE)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_EPISODE_NUMBER)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_ID)));
        }

        cursor.close();

        return info;
    }
}

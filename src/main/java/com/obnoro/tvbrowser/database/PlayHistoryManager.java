/*
 * Reads and writes watch history kept in the episode and content tables, which are joined on
 * content_id. recordPlay is the write path: it looks up the episode with EpisodeTable.getEpisode,
 * then inserts or updates the episode row and, depending on the type, the content row. The read
 * methods return the newest episode of each content as ContentHistoryItem objects, or every
 * episode's progress for one content as a JSON string. deleteContent and clearAll remove rows from
 * both tables, episodes first. Each public method is static synchronized on this class, so they
 * run one at a time.
 */
package com.obnoro.tvbrowser.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.AlbumHistoryItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.ContentHistoryItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.EpisodeProgress;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryInfo;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Video;
import com.quamerio.lib.android.util.DateUtils;
import com.quamerio.lib.android.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public final class PlayHistoryManager {

    /**
     * Returns null, not an empty list, when the cursor is missing or closed, the database is
     * closed, or no rows match.
     */
    public static synchronized List<ContentHistoryItem> getAllContentHistories() {
        List<ContentHistoryItem> contentItems = null;

        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        // In SQLite, a query with a single max() aggregate takes its bare columns from the row
        // that holds the maximum. So t has, for each content_id, the row of its latest-dated
        // episode. The inner join drops contents that have no episodes, and the result is sorted
        // newest first.
        String sqlQuery = "select *" + "\n"
                + "from content"
                + ", (select max(" + EpisodeTable.COLUMN_EPISODE_DATE +"), * from episode group by " + EpisodeTable.COLUMN_CONTENT_ID + ") t"
                + "\n"
                + "where content." + EpisodeTable.COLUMN_CONTENT_ID + " = t." + EpisodeTable.COLUMN_CONTENT_ID
                + " order by " + EpisodeTable.COLUMN_EPISODE_DATE + " desc;";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (null == cursor || cursor.isClosed()) {
            return contentItems;
        }

        if (!db.isOpen() || cursor.getCount() < 1) {
            cursor.close();
            return contentItems;
        }

        contentItems = new ArrayList<>();
        Gson gson = new Gson();

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The join returns content_id from both content and t. getColumnIndex picks one of
            // them, and the where clause makes both equal.
            ContentHistoryItem contentItem = new ContentHistoryItem(cursor.getString(cursor.getColumnIndex(EpisodeTable.COLUMN_EPISODE_ID)),
                    cursor.getString(cursor.getColumnIndex(EpisodeTable.COLUMN_EPISODE_TITLE)),
                    cursor.getInt(cursor.getColumnIndex(EpisodeTable.COLUMN_EPISODE_NUMBER)),
                    cursor.getString(cursor.getColumnIndex(EpisodeTable.COLUMN_EPISODE_DATE)),
                    cursor.getInt(cursor.getColumnIndex(EpisodeTable.COLUMN_POSITION)),
                    cursor.getInt(cursor.getColumnIndex(EpisodeTable.COLUMN_DURATION)),
                    cursor.getString(cursor.getColumnIndex(EpisodeTable.COLUMN_CONTENT_ID)),
                    cursor.getString(cursor.getColumnIndex(ContentTable.COLUMN_CONTENT_TITLE)),
                    cursor.getString(cursor.getColumnIndex(ContentTable.COLUMN_CONTENT_CATEGORY)),
                    cursor.getInt(cursor.getColumnIndex(ContentTable.COLUMN_CONTENT_TOTAL_NUMBER)));

            // An item is added only when its JSON parses. A JsonSyntaxException leaves that
            // content out of the list instead of failing the whole read.
            String jsonData = cursor.getString(cursor.getColumnIndex(EpisodeTable.COLUMN_ACTIONITEM));
            try {
                contentItem.setActionItem(gson.fromJson(jsonData, ActionItem.class));
                contentItems.add(contentItem);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return contentItems;
    }

    /**
     * Returns a JSON array with one EpisodeProgress for each episode of this content, newest
     * first, or null when nothing matches. String.valueOf turns a null argument into the text
     * "null", so the query then looks for that literal value.
     */
    public static synchronized String getEpisodeProgressJson(String contentCategory, String contentId) {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Gson gson = new Gson();
        String result = null;

        String sqlQuery = "select " + EpisodeTable.COLUMN_EPISODE_NUMBER +", " + EpisodeTable.COLUMN_POSITION
                +", " + EpisodeTable.COLUMN_DURATION +", " + EpisodeTable.COLUMN_EPISODE_DATE + " from "
                + "episode e, content c where e." + EpisodeTable.COLUMN_CONTENT_ID + " = c." + EpisodeTable.COLUMN_CONTENT_ID
                + " and e." + EpisodeTable.COLUMN_CONTENT_ID + " = ? and c." + ContentTable.COLUMN_CONTENT_CATEGORY
                +  " = ? order by " + EpisodeTable.COLUMN_EPISODE_DATE + " desc;";

        // The arguments follow the placeholder order in the query: contentId first, then
        // contentCategory.
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(contentId), String.valueOf(contentCategory)});

        if (null == cursor || cursor.isClosed()) {
            return result;
        }

        if (!db.isOpen() || cursor.getCount() < 1) {
            cursor.close();
            return result;
        }

        List<EpisodeProgress> progresses = new ArrayList<>();

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            EpisodeProgress item = new EpisodeProgress(cursor.getInt(cursor.getColumnIndex(EpisodeTable.COLUMN_EPISODE_NUMBER)),
                    cursor.getInt(cursor.getColumnIndex(EpisodeTable.COLUMN_POSITION)),
                    cursor.getInt(cursor.getColumnIndex(EpisodeTable.COLUMN_DURATION)),
                    cursor.getString(cursor.getColumnIndex(EpisodeTable.COLUMN_EPISODE_DATE)));
            progresses.add(item);
        }

        cursor.close();
        result = gson.toJson(progresses);
        return result;
    }

    /**
     * Both deletes use the same content_id clause. getReadableDatabase normally returns the same
     * writable connection that getWritableDatabase would.
     */
    public static synchronized void deleteContent(String contentId) {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        String whereClause = EpisodeTable.COLUMN_CONTENT_ID + "=?";
        String[] whereArgs = {contentId};

        db.delete("episode", whereClause, whereArgs);
        db.delete("content", whereClause, whereArgs);
    }

    /**
     * Empties both tables but keeps their definitions.
     */
    public static synchronized void clearAll() {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        db.delete("episode", null, null);
        db.delete("content", null, null);
    }

    /**
     * Records a play of the given episode in the history tables.
     * @param episodeId The episode primary key
     */
    public static synchronized void recordPlay(String episodeId, String type, Album album, Video video, int position, int duration) {
        // The branch depends on type. tv, comic and zongyi use the album's current episode. movie
        // uses the video. Any other type, including null, uses the video and also stores an action
        // item. The movie branch and the last branch both call video.getTitle, so video must not
        // be null there.
        PlayHistoryInfo playHistoryInfo = EpisodeTable.getEpisode(episodeId);
        if (null != type && (type.equals("tv") || type.equals("comic") || type.equals("zongyi"))) {
            if (null == album) {
                // A series play with no album is only logged; no row is written.
                Logger.e("PlayHistoryManager", "album is null, cannot record this history");
            } else {
                // If the album has no episode at its current index, nothing is written.
                Video episode = album.getEpisode(album.getCurrentIndex());
                if (null != episode) {
                    if (null == playHistoryInfo) {
                        // The date uses the form yyyy-MM-dd HH:mm:ss, whose text order matches
                        // time order. The ORDER BY episode_date queries depend on this. The
                        // content id is the album id, so all episodes of one album share one
                        // content row.
                        playHistoryInfo = new PlayHistoryInfo(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"),
                                position, duration, episodeId, episode.getTitle(), album.getCurrentIndex(), album.getAlbumId());
                        EpisodeTable.saveEpisode(playHistoryInfo);
                    } else {
                        playHistoryInfo.setDate(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"));
                        playHistoryInfo.setPosition(position);
                        playHistoryInfo.setDuration(duration);
                        playHistoryInfo.setEpisodeTitle(episode.getTitle());
                        playHistoryInfo.setEpisodeIndex(album.getCurrentIndex());
                        EpisodeTable.updateEpisode(playHistoryInfo);
                    }
                    // Save or update the content record of this album
                    AlbumHistoryItem item = ContentTable.getContent(album.getAlbumId());
                    // The content row is written on every series play: it is inserted the first
                    // time and updated after that.
                    AlbumHistoryItem albumHistoryItem = new AlbumHistoryItem(album.getAlbumId(), album.getTitle(), album.getCategory(), album.getTotalNumber());
                    if (null == item) {
                        ContentTable.saveContent(albumHistoryItem);
                    } else {
                        ContentTable.updateContent(albumHistoryItem);
                    }
                }
            }
        } else if (null != type && type.equals("movie")){
            // A first play saves both rows with episode index -1 and the video id as the content
            // id. Later plays update only the episode row, so the content row keeps its first
            // values.
            if (null == playHistoryInfo) {
                playHistoryInfo = new PlayHistoryInfo(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"),
                        position, duration, episodeId, video.getTitle(), -1, video.getId());
                EpisodeTable.saveEpisode(playHistoryInfo);
                ContentTable.saveContent(new AlbumHistoryItem(video.getId(), video.getTitle(), video.getCategory(), -1));
            } else {
                playHistoryInfo.setDate(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"));
                playHistoryInfo.setPosition(position);
                playHistoryInfo.setDuration(duration);
                playHistoryInfo.setEpisodeTitle(video.getTitle());
                playHistoryInfo.setEpisodeIndex(-1);
                EpisodeTable.updateEpisode(playHistoryInfo);
            }
        } else {
            if (null == playHistoryInfo) {
                playHistoryInfo = new PlayHistoryInfo(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"),
                        position, duration, episodeId, video.getTitle(), -1, video.getId());
                if (null == album) {
                    // Unlike the movie branch, this branch sets the action item on both first and
                    // later plays. It uses the album when one is given, else the video.
                    playHistoryInfo.setActionItem(ActionItem.forVideo(video));
                } else {
                    playHistoryInfo.setActionItem(ActionItem.forAlbum(album));
                }
                EpisodeTable.saveEpisode(playHistoryInfo);
                // The category is saved as null for these other types.
                ContentTable.saveContent(new AlbumHistoryItem(video.getId(), video.getTitle(), null, -1));
            } else {
                playHistoryInfo.setDate(DateUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"));
                playHistoryInfo.setPosition(position);
                playHistoryInfo.setDuration(duration);
                playHistoryInfo.setEpisodeTitle(video.getTitle());
                playHistoryInfo.setEpisodeIndex(-1);
                if (null == album) {
                    playHistoryInfo.setActionItem(ActionItem.forVideo(video));
                } else {
                    playHistoryInfo.setActionItem(ActionItem.forAlbum(album));
                }
                EpisodeTable.updateEpisode(playHistoryInfo);
            }
        }
    }
}

/*
 * Exercises the app's local storage on a Robolectric database: the favourites history and its
 * listener callbacks, play history for movies, series and web videos with their resume positions,
 * and the upgrade of a version-3 database file. The favourites object and the database helper are
 * process-wide singletons, so each test clears what it touches before and after itself.
 * Play-history checks go through PlayHistoryManager and are cross-checked against the rows
 * EpisodeTable returns for the same ids.
 */
package com.obnoro.tvbrowser.database;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.download.DownloadTask;
import com.obnoro.tvbrowser.fragment.playhistory.model.ContentHistoryItem;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.util.WebItemHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Each listener callback is appended here as one string, in call order, so one toString
     * comparison checks both the events and their order.
     */
    final List<String> told = new ArrayList<>();
    /**
     * A shared singleton that keeps its state between tests, which is why the tests clear it
     * themselves.
     */
    final WebItemHistory favorites = WebItemHistory.getInstance();

    /**
     * Builds a favourite with only a name and an href, both derived from the URL.
     */
    static WebItem item(String href) {
        WebItem item = new WebItem();
        item.setName("name " + href);
        item.setHref(href);
        return item;
    }

    static String hrefs(List<WebItem> items) {
        StringBuilder s = new StringBuilder();
        for (WebItem item : items) {
            s.append(item.getHref()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Registers under the key "test" so the test can remove exactly this listener again; a null
     * item is logged as the word null rather than failing.
     */
    void listen() {
        favorites.addListener("test", new WebItemHistory.HistoryListener() {
            public void onItemAdded(boolean success, WebItem item) {
                told.add("added " + success + " " + (item == null ? null : item.getHref()));
            }

            public void onItemRemoved(boolean success, WebItem item) {
                told.add("removed " + success + " " + (item == null ? null : item.getHref()));
            }

            public void onCleared(boolean success) {
                told.add("cleared " + success);
            }
        });
    }

    @Test
    public void favouritesNewestFirstAndRefusals() {
        // Clears before registering the listener, so the clear is not logged and the list starts
        // empty.
        favorites.clearItems();
        listen();
        favorites.addItem(item("http://a.example/"));
        favorites.addItem(item("http://b.example/"));
        // Adding a.example a second time is refused and the list keeps one copy, while null and
        // unknown removals are refused too. The expected order puts b.example first because it is
        // the newer of the two accepted adds.
        favorites.addItem(item("http://a.example/"));
        favorites.addItem(null);
        favorites.removeItem(item("http://none.example/"));
        favorites.removeItem(null);
        assertEquals("http://b.example/ http://a.example/", hrefs(favorites.getItems()));
        assertEquals("[added true http://a.example/, added true http://b.example/, added false http://a.example/, added false null, "
                + "removed false http://none.example/, removed false null]", told.toString());
        // Unregisters and empties the singleton so the next test starts with no listener and no
        // favourites.
        favorites.removeListener("test");
        favorites.clearItems();
    }

    static final Gson GSON = new Gson();

    /**
     * Builds a Video through Gson from a two-field JSON object, leaving every other field at its
     * JSON default.
     */
    static Video video(String id, String title, String ctg) {
        Video video = GSON.fromJson("{\"id\":\"" + id + "\",\"title\":\"" + title + "\"}", Video.class);
        video.setCategory(ctg); // as ActionExecutor does for PLAY_VIDEO
        return video;
    }

    static void nextSecond() throws InterruptedException {
        // Sleeps until 10 ms past the next whole second; at 12.345 s, 1010 - 345 = 665 ms wakes
        // the thread at 13.010 s. The episode 2 play below therefore falls in a later second than
        // episode 1, so "newest" is not decided by a tie.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
    }

    /**
     * Records four plays across three contents: a movie played twice, a web clip with no type, and
     * two episodes of one album. The test expects a single entry per content, holding the values
     * from its latest play.
     */
    @Test
    public void playHistoryOfMovieSeriesAndWebVideo() throws Exception {
        PlayHistoryManager.clearAll();
        Video movie = video("m1", "Movie", "movie");
        PlayHistoryManager.recordPlay("m1", "movie", null, movie, 1000, 90000);
        PlayHistoryManager.recordPlay("w1", null, null, video("w1", "Clip", null), 3000, 7000);
        Album album = GSON.fromJson("{\"id\":\"a1\",\"title\":\"Series\",\"category\":\"tv\",\"totalNumber\":20,"
                + "\"currentIndex\":1,\"episodes\":[{\"episode\":1,\"id\":\"e1\",\"title\":\"Ep 1\"},"
                + "{\"episode\":2,\"id\":\"e2\",\"title\":\"Ep 2\"}]}", Album.class);
        PlayHistoryManager.recordPlay("e1", "tv", album, album.getEpisode(1), 2000, 60000);
        nextSecond();
        album.setCurrentIndex(2);
        PlayHistoryManager.recordPlay("e2", "tv", album, album.getEpisode(2), 4000, 61000);
        // Replays the movie with a new position; it must update the movie's entry (2500) rather
        // than add a fourth one.
        PlayHistoryManager.recordPlay("m1", "movie", null, movie, 2500, 90000);

        List<ContentHistoryItem> all = PlayHistoryManager.getAllContentHistories();
        assertEquals(3, all.size());
        // The test accepts the series either first or second, so it does not depend on how the
        // movie and series plays order when both fall in the same second.
        ContentHistoryItem series = all.get(0).getContentId().equals("a1") ? all.get(0) : all.get(1);
        assertEquals("tv", series.getType());
        assertEquals("Series", series.getTitle());
        assertEquals(2, series.getEpisode());
        assertEquals(4000, series.getProgress());
        assertEquals(61000, series.getDuration());
        // Also covers the clip stored with a null type, which must come back as a PLAY_VIDEO
        // action carrying the original video.
        for (ContentHistoryItem item : all) {
            if (item.getContentId().equals("m1")) {
                assertEquals("movie", item.getType());
                assertEquals(2500, item.getProgress());
            } else if (item.getContentId().equals("w1")) {
                assertNull(item.getType());
                assertEquals(ActionItem.ActionType.PLAY_VIDEO, item.getActionItem().getAction());
                assertEquals("w1", item.getActionItem().getVideo().getId());
            }
        }

        // resume position as VideoActivity reads it
        assertEquals(4000, EpisodeTable.getLatestEpisodeOfContent("e2").getPosition());
        assertEquals(61000, EpisodeTable.getLatestEpisodeOfContent("e2").getDuration());
        // Only the latest episode's id resolves: once e2 is recorded for album a1, a lookup by e1
        // gives null.
        assertNull(EpisodeTable.getLatestEpisodeOfContent("e1"));
        assertEquals(2500, EpisodeTable.getLatestEpisodeOfContent("m1").getPosition());

        // another series of the same category adds nothing to this one's progress
        Album other = GSON.fromJson("{\"id\":\"a3\",\"title\":\"Other\",\"category\":\"tv\",\"currentIndex\":1,"
                + "\"episodes\":[{\"episode\":1,\"id\":\"f1\",\"title\":\"Ep 1\"}]}", Album.class);
        // The album a3 shares the "tv" category, yet a1's progress still holds exactly its own two
        // episodes, newest (episode 2) first.
        PlayHistoryManager.recordPlay("f1", "tv", other, other.getEpisode(1), 500, 30000);
        JsonArray progress = new JsonParser().parse(PlayHistoryManager.getEpisodeProgressJson("tv", "a1")).getAsJsonArray();
        assertEquals(2, progress.size());
        JsonObject newest = progress.get(0).getAsJsonObject();
        assertEquals(2, newest.get("episodeNumber").getAsInt());
        assertEquals(4000, newest.get("position").getAsInt());
        assertEquals(61000, newest.get("duration").getAsInt());
        assertEquals(1, progress.get(1).getAsJsonObject().get("episodeNumber").getAsInt());

        // Before deletion there are four contents (m1, w1, a1, a3); removing a1 leaves three and
        // also drops its episode row e2.
        PlayHistoryManager.deleteContent("a1");
        assertEquals(3, PlayHistoryManager.getAllContentHistories().size());
        assertNull(EpisodeTable.getEpisode("e2"));
        PlayHistoryManager.clearAll();
        // After clearAll the queries return null rather than empty lists or JSON.
        assertNull(PlayHistoryManager.getAllContentHistories());
        assertNull(PlayHistoryManager.getEpisodeProgressJson("tv", "a1"));
    }

    /**
     * Both plays must be refused: a "tv" play without an album, and a play whose album has
     * currentIndex 3 but no episodes. Afterwards nothing is listed and neither id nor null
     * resolves to an episode.
     */
    @Test
    public void playHistoryRefusals() {
        PlayHistoryManager.clearAll();
        Album noEpisode = GSON.fromJson("{\"id\":\"a2\",\"category\":\"tv\",\"currentIndex\":3}", Album.class);
        PlayHistoryManager.recordPlay("e3", "tv", null, video("e3", "Ep 3", null), 1000, 2000);
        PlayHistoryManager.recordPlay("e3", "comic", noEpisode, video("e3", "Ep 3", null), 1000, 2000);
        assertNull(PlayHistoryManager.getAllContentHistories());
        assertNull(EpisodeTable.getLatestEpisodeOfContent("e3"));
        assertNull(EpisodeTable.getLatestEpisodeOfContent(null));
    }

    /**
     * Writes one row in the version-3 playhistory layout, with an OPEN_WEB action serialised as
     * JSON in the item column.
     */
    static void oldHistory(SQLiteDatabase db, String url, String date, int position) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("date", date);
        values.put("position", position);
        values.put("item", "{\"action\":\"OPEN_WEB\",\"webUrl\":\"" + url + "\"}");
        db.insert("playhistory", null, values);
    }

    /**
     * Replaces the helper's database file with a version-3 one built by hand, then reopens it
     * through the helper so the upgrade runs. The test expects favourites and downloads to survive
     * the upgrade and old play history to be dropped.
     */
    @Test
    public void upgradeFromVersion3KeepsFavouritesAndDownloads() {
        DbHelper helper = DbHelper.getInstance();
        String path = helper.getWritableDatabase().getPath();
        // Closing before deleting means the next getWritableDatabase opens the rebuilt file afresh
        // rather than a connection to the deleted one.
        helper.close();
        SQLiteDatabase.deleteDatabase(new File(path));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL(WebItemStore.getCreateTableSql());
        db.execSQL("CREATE TABLE playhistory (url TEXT, date TEXT, position INTEGER, item TEXT)");
        db.execSQL("CREATE TABLE download (url TEXT, total_lenth INTEGER)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400 by 300 PNG is stored as the old favourite's image; the test expects it to come
        // back resized to 200 by 130.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put("name", "Old");
        values.put("href", "http://old.example/");
        values.put("image_data", png.toByteArray());
        db.insert("favorites", null, values);
        values = new ContentValues();
        values.put("url", "http://download.example/app/demo.apk");
        values.put("total_lenth", 1234);
        db.insert("download", null, values);
        oldHistory(db, "http://web.example/1", "2016-05-01 10:00:00", 10);
        // Marks the file as version 3; the helper compares this with its own version when it
        // reopens the file and upgrades from there.
        db.setVersion(3);
        db.close();

        // Opening through the helper is what runs the upgrade; the file must now report version 9.
        assertEquals(9, helper.getWritableDatabase().getVersion());
        List<WebItem> items = favorites.getItems();
        assertEquals("http://old.example/", hrefs(items));
        assertEquals("Old", items.get(0).getName());
        Bitmap image = BitmapFactory.decodeByteArray(items.get(0).getImageData(), 0, items.get(0).getImageData().length);
        assertEquals(200, image.getWidth());
        assertEquals(130, image.getHeight());
        List<DownloadTask> tasks = DownloadDb.loadAll();
        assertEquals(1, tasks.size());
        assertEquals("http://download.example/app/demo.apk", tasks.get(0).getUrl());
        assertEquals(1234, tasks.get(0).getTotalSize());
        // The old playhistory row is not carried over: both the old and the new history APIs
        // report nothing.
        assertNull(PlayHistoryDb.getHistoryList());
        assertNull(PlayHistoryManager.getAllContentHistories());
        // Removes the migrated download and favourite so later tests using these singletons start
        // empty.
        DownloadDb.delete("http://download.example/app/demo.apk");
        favorites.clearItems();
    }
}

/*
 * Robolectric tests of the two play-history screens reached from the main screen's history button.
 * setUp empties both stores and records two plays through PlayHistoryManager. It also inserts two
 * raw rows into the legacy playhistory table, then starts MainActivity and clicks the button, so
 * each test starts from the same entries. One test drives the new list in the view pager: edit
 * mode, single delete, paging after more records, and delete-all. The other opens the old list,
 * follows its URL-only row into the web fragment, and deletes and then clears rows through the
 * MENU dialog.
 */
package com.obnoro.tvbrowser.fragment.playhistory;

import android.content.ContentValues;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.ServerTest;
import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.database.DbHelper;
import com.obnoro.tvbrowser.database.PlayHistoryDb;
import com.obnoro.tvbrowser.database.PlayHistoryManager;
import com.obnoro.tvbrowser.fragment.MainFragment;
import com.obnoro.tvbrowser.fragment.web.WebFragment;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Video;
import com.quamerio.lib.android.util.GsonUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new play history in the hub and the old one behind its button. */
@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest extends ServerTest {

    /**
     * Kept so tearDown can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Both stores are emptied before anything is added, so the counts asserted later (one
        // content history left after a delete, two old rows) depend only on what setUp writes.
        PlayHistoryManager.clearAll();
        PlayHistoryDb.clearHistory();
        // The itemList of the first tab in the tags fixture under the base class's data directory;
        // cell 1 is read as the film action and cell 2 as the series action.
        JsonArray cells = new JsonParser().parse(FileUtils.readFileToString(new File(data, "api-server.example/app/tags/v5"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("tabList").get(0).getAsJsonObject().getAsJsonArray("itemList");
        ActionItem film = GsonUtils.getGson().fromJson(cells.get(1).getAsJsonObject().get("actionItem"), ActionItem.class);
        Album series = GsonUtils.getGson().fromJson(cells.get(2).getAsJsonObject().get("actionItem"), ActionItem.class).getAlbum();
        // As the player records them: the film by its category, the series by its current episode.
        PlayHistoryManager.recordPlay("v1001", "movie", null, film.getVideo(), 30000, 600000);
        // The series entry is keyed by the album and its episode 1, so the new list can show an
        // episode line for it.
        PlayHistoryManager.recordPlay("a2001-1", "tv", series, series.getEpisode(1), 60000, 600000);
        // Legacy rows of the old history: one with its action, one with a URL only.
        ContentValues row = new ContentValues();
        // This first row has url, date and position but no item column, which makes it the
        // URL-only row.
        row.put("url", "http://web.example/");
        row.put("date", "2016-05-01 10:00:00");
        row.put("position", 1000);
        DbHelper.getInstance().getWritableDatabase().insert("playhistory", null, row);
        // The same ContentValues is reused: url and date are overwritten, position 1000 carries
        // over, and item adds the serialized film action.
        row.put("url", "http://video-site.example/play/v1001.html");
        row.put("date", "2016-05-02 10:00:00");
        row.put("item", GsonUtils.getGson().toJson(film));
        DbHelper.getInstance().getWritableDatabase().insert("playhistory", null, row);

        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The history button is clicked only after MainFragment is current, because it is looked
        // up in the activity's view tree.
        assertTrue(idleUntil(() -> main.getCurrentFragment() instanceof MainFragment));
        main.findViewById(R.id.btn_play_history).performClick();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }


    /**
     * Returns the first view whose text matches, or null when none does; the tests use null to
     * assert that an entry is gone.
     */
    private View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Sends a full press (down then up) and drains the main looper so posted handlers run before
     * the next assertion.
     */
    private void key(int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newHistoryListsRecordedPlaysAndDeletesThem() throws Exception {
        assertTrue(idleUntil(() -> main.findViewById(R.id.viewpager) != null && find(main.findViewById(R.id.viewpager), "Sample film") != null
                && find(main.findViewById(R.id.viewpager), "Sample series") != null));
        View screen = main.findViewById(R.id.viewpager);
        // The episode line ends with the latest episode the video portal gives.
        final TextView detail = (TextView) ((View) find(screen, "Sample series").getParent().getParent()).findViewById(R.id.detail);
        assertTrue(idleUntil(() -> detail.getText().toString().equals("Watched ep. 1/3")));

        // MENU switches the list into edit mode, which is shown by the edit buttons becoming
        // visible.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_btn_container).getVisibility());
        View film = find(screen, "Sample film");
        // Climbs from the title until the parent is a TableRow, so the click lands on the whole
        // cell; in edit mode that deletes the film, leaving only the series.
        while (!(film.getParent() instanceof android.widget.TableRow)) {
            film = (View) film.getParent();
        }
        film.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PlayHistoryManager.getAllContentHistories().size());
        assertTrue(find(screen, "Sample film") == null);

        // The player in front records 20 more films: three pages where there was one.
        for (int i = 1; i <= 20; i++) {
            // Each film gets a distinct id and title: i = 1 gives "v301" and "Film #B", and i = 20
            // gives "v3020" and "Film #U".
            Video video = GsonUtils.getGson().fromJson("{\"id\":\"v30" + i + "\",\"title\":\"Film #" + (char) ('A' + i) + "\"}", Video.class);
            PlayHistoryManager.recordPlay("v30" + i, "movie", null, video, 1000, 600000);
        }
        // Pausing and resuming makes the screen show the new records; with the series plus 20
        // films the pager then holds three pages.
        controller.pause().resume();
        assertTrue(idleUntil(() -> ((ViewGroup) screen).getChildCount() == 3));
        for (int i = 1; i <= 20; i++) {
            final String title = "Film #" + (char) ('A' + i);
            assertTrue(title, idleUntil(() -> find(screen, title) != null));
        }

        // Delete-all must empty the store, show the empty hint and remove every page from the
        // pager.
        main.findViewById(R.id.delete_all_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store may answer with null or with an empty list once nothing is left, so both are
        // accepted.
        assertTrue(PlayHistoryManager.getAllContentHistories() == null || PlayHistoryManager.getAllContentHistories().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_history_hint).getVisibility());
        assertEquals(0, ((ViewGroup) screen).getChildCount());
    }

    @Test
    public void oldHistoryListsAndClearsRows() throws Exception {
        // Waits until the old-history button is both present and shown before clicking it.
        assertTrue(idleUntil(() -> main.findViewById(R.id.old_record_btn) != null
                && main.findViewById(R.id.old_record_btn).isShown()));
        main.findViewById(R.id.old_record_btn).performClick();
        assertTrue(idleUntil(() -> main.getCurrentFragment() instanceof PlayHistoryFragment));
        final ListView list = (ListView) main.findViewById(R.id.list_player_history);
        // Both legacy rows are listed, including the one with no action.
        assertEquals(2, list.getCount());
        assertTrue(idleUntil(() -> find(list, "Sample film") != null && find(list, "http://web.example/") != null));

        // Position 1 is expected to be the URL-only row; having no action to run, it opens the web
        // fragment with its URL as the extra_url argument.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(idleUntil(() -> main.getCurrentFragment() instanceof WebFragment));
        assertEquals("http://web.example/", main.getCurrentFragment().getArguments().getString("extra_url"));

        // Returns to the old history so its rows can be deleted through its MENU dialog.
        main.showFragment(com.obnoro.tvbrowser.fragment.FragmentType.PLAY_HISTORY);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView rows = (ListView) main.findViewById(R.id.list_player_history);
        // Row 0 is selected so that Delete acts on it; the store and the list then each hold one
        // row.
        rows.setSelection(0);
        key(KeyEvent.KEYCODE_MENU);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        assertEquals(1, PlayHistoryDb.getHistoryList().size());
        assertEquals(1, rows.getCount());

        key(KeyEvent.KEYCODE_MENU);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear").performClick();
        // After Clear the getter returns null rather than an empty list, and a second clearHistory
        // call reports false.
        assertTrue(PlayHistoryDb.getHistoryList() == null);
        assertFalse(PlayHistoryDb.clearHistory());
        assertEquals(0, rows.getCount());
        assertTrue(idleUntil(() -> main.findViewById(R.id.player_history_empty).isShown()));
    }
}

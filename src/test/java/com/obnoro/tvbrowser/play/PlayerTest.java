/*
 * Robolectric end-to-end playback tests: home-grid action items from the tags fixture run through
 * ActionExecutor against MainActivity, and the activities they start are driven by hand. until is
 * the driver: each poll sleeps, drains the main looper and destroys finishing activities. It then
 * turns the next started intent into a new controller on the stack, or into a new intent for the
 * top activity when the class is the same. setUp registers the served media URLs with
 * ShadowMediaPlayer so the default player can prepare them, and playing checks the player's engine
 * data source. The tests cover cached definitions and resume, plugin resolution, source fallback,
 * episode and definition switching, an SDK source handing off to PlayerActivity, and a page source
 * set over the JavaScript bridge.
 */
package com.obnoro.tvbrowser.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.PlayerActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.ServerTest;
import com.obnoro.tvbrowser.VideoActivity;
import com.obnoro.tvbrowser.action.ActionExecutor;
import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.database.EpisodeTable;
import com.obnoro.tvbrowser.database.PlayHistoryManager;
import com.obnoro.tvbrowser.fragment.webview.WebViewFactory;
import com.obnoro.tvbrowser.play.core.Player;
import com.obnoro.tvbrowser.play.core.PlayerManager;
import com.obnoro.tvbrowser.play.menu.VideoMenuDialog;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.GsonUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback from the shipped home-grid actions through MainActivity, VideoActivity and PlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends ServerTest {
    /**
     * The query strings select the definition or episode variants that setUp registers.
     */
    private static final String MEDIA = "http://media.example/video/sample.mp4";

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Controllers of started activities with the top first: push adds at the head and peek reads
     * it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Before
    public void setUp() {
        // A fresh process: no preferences wrapper kept from an earlier test's application (also in tearDown).
        ReflectionHelpers.setStaticField(PreferencesManager.class, "cache", new WeakHashMap<>());
        PlayHistoryManager.clearAll();
        // The host's part: what each served media URL is (Robolectric's player decodes nothing).
        for (String query : new String[]{"", "?hd=1", "?ep=1", "?ep=2", "?ep=3"}) {
            // MediaInfo(600000, 0) gives each URL a 600 000 ms duration and no preparation delay,
            // so playback can start at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + query), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void tearDown() {
        // The top activity is still resumed and needs pause and stop before destroy; covered ones
        // were already stopped when something was pushed over them.
        for (ActivityController<? extends Activity> c : stack) {
            (c == stack.peek() ? c.pause().stop() : c).destroy();
        }
        mainController.pause().stop().destroy();
        ReflectionHelpers.setStaticField(PreferencesManager.class, "cache", new WeakHashMap<>());
    }

    /**
     * The fixture is read and parsed on every call, so each call returns a new object that a test
     * can change without affecting other calls.
     */
    private static JsonObject cell(int index) throws Exception {
        String tags = FileUtils.readFileToString(new File(data, "api-server.example/app/tags/v5"), StandardCharsets.UTF_8);
        return new JsonParser().parse(tags).getAsJsonObject().getAsJsonArray("tabList").get(0).getAsJsonObject()
                .getAsJsonArray("itemList").get(index).getAsJsonObject().getAsJsonObject("actionItem");
    }

    private static JsonObject source(JsonObject film, int index) {
        return film.getAsJsonObject("video").getAsJsonArray("sources").get(index).getAsJsonObject();
    }

    private void execute(JsonObject action) {
        ActionExecutor.execute(main, GsonUtils.getGson().fromJson(action, ActionItem.class));
    }

    private static Player player() {
        return PlayerManager.INSTANCE.getDefaultPlayer();
    }

    /** Runs the looper until the condition holds (10 s at most), running activities as the host does. */
    private boolean until(Callable<Boolean> condition) throws Exception {
        // At most 100 polls of about 100 ms each; the condition is checked before each poll and
        // once more at the end, which gives the returned result.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Finishing activities are destroyed and dropped through the iterator, so the stack
            // never holds a dead controller.
            for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c.get().isFinishing()) {
                    (c == stack.peek() ? c.pause().stop() : c).destroy();
                    it.remove();
                }
            }
            // getNextStartedActivity takes the intent off the queue, so each start is handled
            // once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) {
                continue;
            }
            // When the intent names the top activity's class, it is delivered as a new intent
            // instead of starting another instance.
            if (top() != null && top().getClass().getName().equals(started.getComponent().getClassName())) {
                stack.peek().pause(); // singleTop: the running player gets the new intent
                Thread.sleep(200);
                stack.peek().newIntent(started).resume();
                continue;
            }
            // The previous top is paused and stopped before the new activity is built over it, as
            // in a real start.
            if (top() != null) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup());
            // Robolectric creates no real surface, so the fake holder's callbacks are called by
            // hand to let the player attach to the video view's first child.
            if (top() instanceof VideoActivity) {
                SurfaceView surface = (SurfaceView) ((ViewGroup) top().findViewById(R.id.frame_video)).getChildAt(0);
                SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        return condition.call();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private boolean playing(final String url) throws Exception {
        // Requires that VideoActivity is on top, the player is playing, and its engine's data
        // source is this URL, so a wrong source or a stalled prepare fails the check.
        return until(() -> top() instanceof VideoActivity && player().isPlaying()
                && DataSource.toDataSource(url).equals(shadowOf((MediaPlayer) ReflectionHelpers.getField(player(), "engine")).getDataSource()));
    }

    private void key(int code) {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MENU, then the item with this label on whichever option's page holds it. */
    private Dialog menu(String label) {
        // Each option is selected in turn so its page of items is shown in the switcher; the first
        // matching item is clicked and the dialog returned, and if no page has the label an
        // AssertionError is thrown.
        key(KeyEvent.KEYCODE_MENU);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = (ListView) dialog.findViewById(R.id.list_options);
        for (int i = 0; i < options.getCount(); i++) {
            options.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            ArrayList<View> found = new ArrayList<>();
            dialog.findViewById(R.id.switcher_option_items).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                found.get(0).performClick();
                return dialog;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /**
     * The toast's text is read from the last child of its view.
     */
    private static String toast() {
        ViewGroup view = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void cachedDefinitionPlaysAndHistoryResumes() throws Exception {
        JsonObject film = cell(1);
        // The page the plugin would parse is gone: only the cached URL, checked by HEAD, can play.
        source(film, 0).getAsJsonObject("data").addProperty("url", "http://video-site.example/play/none.html");
        execute(film);
        assertTrue(playing(MEDIA));
        // The source name shows that the cached URL, not the parsed page, supplied the media.
        assertEquals("url_media.example", PlayController.getInstance().getCurrentSourceName());

        // Advances the looper clock by 31 s so that the position saved for the film reaches at
        // least 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(EpisodeTable.getLatestEpisodeOfContent("v1001").getPosition() >= 30000);
        // Two BACK presses leave playback; until then destroys each finishing activity until the
        // stack is empty.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(until(() -> top() == null));

        // Playing the same film again must seek to the saved position and show the resume toast.
        execute(film);
        assertTrue(playing(MEDIA));
        assertTrue(until(() -> player().getCurrentPosition() >= 30000));
        assertEquals("Resuming where you left off", toast());
    }

    @Test
    public void sourceWithoutUrlsResolvesThroughPlugin() throws Exception {
        JsonObject film = cell(1);
        // With its definitions removed, the first source has no ready URLs and must be resolved
        // through the plugin from its page.
        source(film, 0).remove("definitions");
        execute(film);
        assertTrue(playing(MEDIA));
        assertEquals("url_media.example", PlayController.getInstance().getCurrentSourceName());
    }

    @Test
    public void failingSourceRetriesNextAndAllFailingEndsInToast() throws Exception {
        JsonObject film = cell(1);
        JsonObject first = source(film, 0);
        // The first source's standard URL is not registered with the media shadow and its page is
        // gone, so it fails and the second source plays, as its name shows.
        first.getAsJsonObject("definitions").addProperty("STANDARD_DEFINITION", "http://media.example/video/missing.mp4");
        first.getAsJsonObject("data").addProperty("url", "http://video-site.example/play/none.html");
        execute(film);
        assertTrue(playing(MEDIA));
        assertEquals("url_video-site.example", PlayController.getInstance().getCurrentSourceName());
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(until(() -> top() == null));

        // Now the second source's page is gone too; with no source playable, the failure toast is
        // shown and no activity is left running.
        source(film, 1).getAsJsonObject("data").addProperty("url", "http://video-site.example/play/none.html");
        // Clears earlier toasts so the wait below sees only the failure toast.
        ShadowToast.reset();
        execute(film);
        assertTrue(until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Playback failed", toast());
        assertTrue(stack.isEmpty());
    }

    @Test
    public void menuSwitchesEpisodeAndDefinition() throws Exception {
        execute(cell(2));
        assertTrue(playing(MEDIA + "?ep=1"));
        Dialog dialog = menu("Episode 2");
        assertTrue(playing(MEDIA + "?ep=2"));
        // the option's page stands left of the option list, as LEFT goes into it
        assertTrue(((View) dialog.findViewById(R.id.switcher_option_items).getParent()).getRight()
                <= ((View) dialog.findViewById(R.id.list_options).getParent()).getLeft());
        // The chosen episode becomes the album's current episode.
        assertEquals(2, PlayController.getInstance().getAlbumCurrentEpisode());

        // A film started while an episode plays reaches VideoActivity through the same-class path
        // in until.
        execute(cell(1));
        assertTrue(playing(MEDIA));
        // 20 s of playback first, so the check after the HD switch shows the position was carried
        // over and the choice was saved as the last selected definition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        menu("HD");
        assertTrue(playing(MEDIA + "?hd=1"));
        assertEquals(Definition.HIGH_DEFINITION, PlayController.getInstance().getCurrentDefinition());
        assertEquals("HIGH_DEFINITION", PreferencesManager.getDefault().getString("key_last_selected_definition"));
        assertTrue(player().getCurrentPosition() >= 20000);
    }

    @Test
    public void definitionSwitchInShortClipResumesAtPosition() throws Exception {
        // A clip shorter than the 11 s kept clear of the end: the switch still seeks back to where it was.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "?short=1"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "?short=2"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        JsonObject film = cell(1);
        source(film, 0).getAsJsonObject("definitions").addProperty("STANDARD_DEFINITION", MEDIA + "?short=1");
        source(film, 0).getAsJsonObject("definitions").addProperty("HIGH_DEFINITION", MEDIA + "?short=2");
        execute(film);
        assertTrue(playing(MEDIA + "?short=1"));
        // Plays 5 s of the 10 s clip before switching, so the resumed position must reach 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        menu("HD");
        assertTrue(playing(MEDIA + "?short=2"));
        assertTrue(until(() -> player().getCurrentPosition() >= 5000));
    }

    @Test
    public void sdkSourceOpensPlayerActivity() throws Exception {
        execute(cell(2));
        assertTrue(playing(MEDIA + "?ep=1"));
        Activity video = top();
        // Choosing the SDK source finishes VideoActivity and starts PlayerActivity with the SDK
        // type and video id as extras; the choice is also stored under the album's id.
        Dialog videoMenu = menu("Youku");
        assertTrue(until(() -> top() instanceof PlayerActivity));
        assertTrue(video.isFinishing());
        assertEquals("sdk_youku", PreferencesManager.getDefault().getString("a2001"));
        assertEquals("sdk_youku", top().getIntent().getStringExtra("sdkType"));
        assertEquals("XSAMPLE1", top().getIntent().getStringExtra("vid"));
        // MENU in PlayerActivity must open a new VideoMenuDialog, not the one from the video
        // screen.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VideoMenuDialog);
        assertNotSame(videoMenu, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playerSetSrcPlaysPageSource() throws Exception {
        execute(cell(0));
        JsonObject film = cell(1);
        film.addProperty("type", "3");
        // With the type changed as shown, the film opens VideoActivity without the player
        // starting.
        execute(film);
        assertTrue(until(() -> top() instanceof VideoActivity));
        assertFalse(player().isPlaying());

        WebView web = (WebView) WebViewFactory.getOrCreate(null);
        // Before a source is set, no player-event script has been loaded into the page.
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("qiguoVideoManager"));
        Object bridge = shadowOf(web).getJavascriptInterface("wpa");
        Method setSrc = bridge.getClass().getMethod("playerSetSrc", String.class);
        setSrc.setAccessible(true);
        // The bridge's playerSetSrc hands the URL to the player, which must then play it.
        setSrc.invoke(bridge, MEDIA);
        assertTrue(playing(MEDIA));
        // Player events go back to the page.
        assertTrue(until(() -> shadowOf(web).getLastLoadedUrl().contains("qiguoVideoManager")));
    }
}

/*
 * Robolectric tests that drive MainActivity against server responses stored as files under the
 * data folder it inherits. They cover the home grid built from the tab list, links and other apps'
 * intents, action-bar buttons, grid cell actions, background images, the back key and the upgrade
 * dialog. Every test starts its activity through start(), which first ends the previous one,
 * because fragments and several singletons live for the whole process. Tests set the singletons'
 * once-per-process fields back by reflection with field(). Asynchronous results are waited for
 * with await(), which polls while moving the paused main looper on.
 */
package com.obnoro.tvbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obnoro.tvbrowser.action.TabGridRenderer;
import com.obnoro.tvbrowser.bean.Tab;
import com.obnoro.tvbrowser.database.DbHelper;
import com.obnoro.tvbrowser.database.PlayHistoryDb;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.download.DownloadTask;
import com.obnoro.tvbrowser.fragment.DownloadFragment;
import com.obnoro.tvbrowser.fragment.FavoriteFragment;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.HomeFragment;
import com.obnoro.tvbrowser.fragment.InternetFragment;
import com.obnoro.tvbrowser.fragment.MainFragment;
import com.obnoro.tvbrowser.fragment.SearchFragment;
import com.obnoro.tvbrowser.fragment.ShoppingFragment;
import com.obnoro.tvbrowser.fragment.SplashFragment;
import com.obnoro.tvbrowser.fragment.playhistory.PlayHistoryFragment;
import com.obnoro.tvbrowser.fragment.playhistory.PlayHistoryGridFragment;
import com.obnoro.tvbrowser.fragment.web.WebFragment;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.obnoro.tvbrowser.util.AppFiles;
import com.obnoro.tvbrowser.util.AppInitializer;
import com.obnoro.tvbrowser.util.UpgradeManager;
import com.obnoro.tvbrowser.util.background.BackgroundManager;
import com.quamerio.lib.android.util.GsonUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    /**
     * Polls condition every 20 ms of real time for up to 10 s, and each round also moves the main
     * looper on by 100 ms, so background threads and posted or delayed main-thread work both
     * progress. For example, a condition that turns true after 3 rounds costs about 60 ms of real
     * time and 300 ms of looper time.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            // The deadline is checked only after condition returned false, so a condition already
            // true at the first call never sleeps or idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Reads or sets back a once-per-process field, as in a new process. */
    static Object field(Object owner, String name, Object... value) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses. For a static
        // field the owner just supplies the class.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // value is a varargs array, so with no argument the field is only read. Passing (Object)
        // null sets the field to null, whereas a bare null would make the array itself null.
        if (value.length > 0) {
            f.set(owner, value[0]);
        }
        return f.get(owner);
    }

    static ActivityController<MainActivity> started = null;

    @After
    public void tearDown() {
        finishActivity();
    }

    /** The fragments are one per process: the last activity ends before the next, as on a device. */
    public static void finishActivity() {
        // An activity already destroyed is left alone, so its lifecycle is not driven a second
        // time.
        if (started != null && !started.get().isDestroyed()) {
            started.pause().stop().destroy();
        }
        started = null;
    }

    /**
     * Only builds the controller; the caller decides how far to drive the lifecycle, for example
     * create() alone or setup().
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        finishActivity();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV is never in touch mode
        return started = Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** The home screen once its grid is built from the server's tab list. */
    public static MainActivity home() throws Exception {
        // setup() runs create through resume and makes the activity visible. Home counts as ready
        // only once MainFragment is current and its grid holds at least one cell, which may take
        // the splash and the tab-list fetch.
        final MainActivity activity = start(new Intent()).setup().get();
        await(() -> activity.getCurrentFragment() instanceof MainFragment && cell(activity, null) != null);
        return activity;
    }

    /** The grid cell titled so (any cell for null) of the shown tab. */
    public static View cell(MainActivity activity, String title) {
        // Searches the current fragment's view. If that view has no grid, the loop never runs and
        // null comes back.
        ViewGroup grid = (ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.layout_grid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Each cell is expected to hold a txt_content view. The first match in child order
            // wins, so with duplicate titles the first cell is returned.
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.txt_content);
            if (title == null || title.equals(text.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Tab titles joined by spaces, with the selected one prefixed by "*"; for example, two tabs
     * with the first selected give "*Featured Tools".
     */
    static String strip(MainActivity activity) {
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.strip_title);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            s.append(strip.getChildAt(i).isSelected() ? "*" : "").append(((TextView) strip.getChildAt(i)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    static Bundle click(MainActivity activity, String title) {
        // Goes back to the main screen first, so the grid of the currently selected tab is the one
        // searched. A title not on that grid makes cell() return null and performClick throw.
        activity.showFragment(FragmentType.MAIN);
        cell(activity, title).performClick();
        // The arguments of whichever fragment the click showed; tests read the URL, origin and
        // channel passed to it from here.
        return activity.getCurrentFragment().getArguments();
    }

    @Test
    public void startRunsSplashThenShowsHomeFromServerTabList() throws Exception {
        // Setting the initialized flag back makes this start go through the splash again, as the
        // first launch in a process would.
        field(AppInitializer.INSTANCE, "mIsInitialled", false);
        ActivityController<MainActivity> controller = start(new Intent()).create();
        // Right after create, before any server data has arrived, the splash is the current
        // fragment.
        assertTrue(controller.get().getCurrentFragment() instanceof SplashFragment);
        final MainActivity activity = controller.start().resume().visible().get();
        await(() -> cell(activity, "Food") != null);
        // The first tab is selected and a cell holds focus without any touch.
        assertEquals("*Featured Tools", strip(activity));
        assertTrue(cell(activity, "Web site").isFocused());
        // D-pad right at the grid's right edge goes to the next tab
        cell(activity, "Food").requestFocus();
        // Only the key-down is sent, and the tab switch must already happen on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Featured *Tools", strip(activity));
        // Focus moves into the new tab's grid, here onto Address.
        assertTrue(cell(activity, "Address").isFocused());
    }

    @Test
    public void linksAndOtherAppsReachTheirScreens() throws Exception {
        field(AppInitializer.INSTANCE, "mIsInitialled", false);
        ActivityController<MainActivity> controller = start(new Intent()).setup();
        MainActivity activity = controller.get();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/a")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route a browsable VIEW link to MainActivity; this is checked through
        // the package manager's resolution instead of by starting the activity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // newIntent delivers the intent to the running activity, and the IsOtherTag extra picks
        // the screen to show.
        controller.newIntent(new Intent().putExtra("IsOtherTag", "favorite"));
        assertTrue(activity.getCurrentFragment() instanceof FavoriteFragment);
        // the history screen on its own, outside the hub: its button opens the old history
        ContentValues row = new ContentValues();
        row.put("url", "http://web.example/");
        row.put("date", "2016-05-01 10:00:00");
        // A history row is inserted straight into the playhistory table before the history screen
        // is opened.
        DbHelper.getInstance().getWritableDatabase().insert("playhistory", null, row);
        controller.newIntent(new Intent().putExtra("IsOtherTag", "history"));
        assertTrue(activity.getCurrentFragment() instanceof PlayHistoryGridFragment);
        assertTrue(idleUntil(() -> activity.findViewById(R.id.old_record_btn).isShown()));
        activity.findViewById(R.id.old_record_btn).performClick();
        assertTrue(idleUntil(() -> activity.getCurrentFragment() instanceof PlayHistoryFragment));
        // Cleared at the end, so later tests start without this row.
        PlayHistoryDb.clearHistory();
    }

    @Test
    public void actionBarOpensSearchAddressAndHubTabs() throws Exception {
        Field tab = HomeFragment.class.getDeclaredField("currentTab"); // no hub tab chosen yet, as in a new process
        tab.setAccessible(true);
        // The field is static, so null stands for the owner.
        tab.set(null, null);
        MainActivity activity = home();
        // Parallel arrays: pressing buttons[i] is expected to lead to shown[i].
        int[] buttons = {R.id.btn_search, R.id.btn_to_internet, R.id.btn_play_history, R.id.btn_favorite, R.id.btn_download};
        Class<?>[] shown = {SearchFragment.class, InternetFragment.class, PlayHistoryGridFragment.class, FavoriteFragment.class, DownloadFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each button is pressed from the main screen, which is shown again before every
            // press.
            activity.showFragment(FragmentType.MAIN);
            activity.findViewById(buttons[i]).performClick();
            // Runs the main-thread work the click queued, so the new fragment is current when it
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // the last three open the hub on that tab
            assertEquals(i < 2 ? shown[i] : HomeFragment.class, activity.getCurrentFragment().getClass());
            if (i >= 2) {
                // For these three the hub's container holds the chosen tab; for example, the
                // history button expects PlayHistoryGridFragment there.
                assertEquals(shown[i], activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            }
        }
    }

    @Test
    public void gridClicksRunTheirActions() throws Exception {
        // Gives the download folder a StatFs with 2^20 total, free and available blocks, so space
        // checks on it see room.
        ShadowStatFs.registerStats(AppFiles.INSTANCE.getDownloadRootFolder(), 1 << 20, 1 << 20, 1 << 20);
        // Copy-on-write because the listener can be called off the test thread while await() reads
        // the list's size.
        final List<String> foregrounded = new CopyOnWriteArrayList<>();
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            public void onEvent(int event, DownloadTask task) {
                if (event == DownloadManager.TASK_TYPE_CHANGED) {
                    foregrounded.add(task.getUrl().replaceAll(".*/", ""));
                }
            }
        };
        DownloadManager.INSTANCE.addOnDownloadListener(listener);
        MainActivity activity = home();
        ((MainFragment) activity.getCurrentFragment()).selectTab(0);
        Bundle args = click(activity, "Web site");
        // One or more slashes may follow the host, and the whole URL must end in &vercode=72. The
        // actual URL is the failure message.
        assertTrue(args.getString("extra_url"), args.getString("extra_url").matches("http://web\\.example/+\\?.*&vercode=72"));
        assertEquals("homepage", args.getString("extra_video_play_origin"));
        assertEquals("food", click(activity, "Food").getString("extra_shopping_channel"));
        assertTrue(activity.getCurrentFragment() instanceof ShoppingFragment);

        activity.showFragment(FragmentType.MAIN);
        ((MainFragment) activity.getCurrentFragment()).selectTab(1);
        assertEquals("http://video-portal.example/", click(activity, "Video portal").getString("extra_url"));
        click(activity, "Address");
        assertTrue(activity.getCurrentFragment() instanceof InternetFragment);
        // Each of these clicks must put its file among the foreground downloads, which is checked
        // below.
        for (String title : new String[]{"Manual", "Demo app", "Player app", "Live TV"}) {
            click(activity, title);
        }
        // the app and the live TV app were fetched in the background as the grid was built
        await(() -> foregrounded.size() == 2);
        // The TreeSet sorts the names and drops duplicates, so the check holds whatever order the
        // two events came in.
        assertEquals("[player.apk, tvlive.apk]", new TreeSet<>(foregrounded).toString());
        StringBuilder urls = new StringBuilder();
        for (DownloadTask task : DownloadManager.INSTANCE.getForegroundTasks()) {
            // A space after each URL makes contains() match only whole URLs; for example,
            // app/player.apk does not match app/player.apk2.
            urls.append(task.getUrl()).append(' ');
        }
        String[] queued = {"files/manual.txt", "app/demo.apk", "app/player.apk", "app/tvlive.apk"};
        for (int i = 0; i < queued.length; i++) {
            queued[i] = "http://download.example/" + queued[i];
            assertTrue(urls.toString(), urls.toString().contains(queued[i] + " "));
        }

        // Installs a package with one activity that answers MAIN/LAUNCHER, so a launch intent for
        // that package resolves.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, launcher);
        click(activity, "Player app");
        // Reading the started intent consumes it, so the checks after the tap see only what the
        // tap started.
        assertEquals(player, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // a tap on the focused cell launches it once
        View app = cell(activity, "Player app");
        app.requestFocus();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and then an up at (1,1) in the view's own coordinates make one tap.
            app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // A second started intent here would mean the tap launched the app twice.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // an installed app with no launcher activity is not started
        info.packageName = "com.example.demo";
        // The same PackageInfo is reused under a new name, and no activity is registered for it.
        shadowOf(activity.getPackageManager()).installPackage(info);
        click(activity, "Demo app");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(activity, "Featured");
        assertEquals("*Featured Tools", strip(activity));

        for (String title : new String[]{"Sample film", "Sample series"}) {
            click(activity, title);
            // Playback starts asynchronously, so the test waits for a started activity, then
            // consumes it so the next title is not judged by it.
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertEquals(VideoActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            assertEquals(title, PlayController.getInstance().getVideoTitle());
        }
        // DownloadManager.INSTANCE outlives this test, so its listener and queued tasks are
        // removed.
        DownloadManager.INSTANCE.removeOnDownloadListener(listener);
        DownloadManager.INSTANCE.remove(queued);
    }

    @Test
    public void gridsOfACellWithoutActionAndOfNoCellsShow() throws Exception {
        MainActivity activity = home();
        // A one-by-one tab with a single cell that carries no action.
        Tab banner = GsonUtils.getGson().fromJson("{\"columnCount\":1,\"rowCount\":1,\"itemList\":[{\"title\":\"Banner\","
                + "\"pic\":\"http://img.example/cells/blue.png\",\"columnSpec\":1,\"rowSpec\":1}]}", Tab.class);
        View grid = new TabGridRenderer(activity, banner).getView();
        assertEquals(1, ((ViewGroup) grid.findViewById(R.id.layout_grid)).getChildCount());
        TabGridRenderer empty = new TabGridRenderer(activity, GsonUtils.getGson().fromJson("{\"itemList\":[]}", Tab.class));
        empty.getView();
        // Focusing the first item of a grid with no cells must not throw; the test passes simply
        // by getting here.
        empty.focusItem(0);
    }

    @Test
    public void backgroundsThatFailToDownloadAreNotKeptNorHoldUpTheRest() throws Exception {
        // a host that is down, a body cut short, a missing image, then a good one
        String[][] items = {{"search", "http://127.0.0.1:1/bg/search.png"}, {"internet", "http://img.example/bg/cut.png"},
                {"download", "http://img.example/bg/missing.png"}, {"favorite", "http://img.example/bg/favorite.png"}};
        StringBuilder config = new StringBuilder();
        for (String[] item : items) {
            config.append(config.length() == 0 ? "" : ",").append("{\"name\":\"").append(item[0])
                    .append("\",\"url\":\"").append(item[1]).append("\",\"hash\":\"h2\"}");
        }
        // Overwrites the server's background config with these four entries.
        FileUtils.writeStringToFile(new File(data, "api-server.example/app/background"), "{\"result\":[" + config + "]}", "UTF-8");
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            // Random bytes from a fixed seed hardly compress, so half of the gzip stream is a
            // truly cut body and not a complete small one.
            byte[] image = new byte[100000];
            new java.util.Random(1).nextBytes(image);
            out.write(image);
        }
        FileUtils.writeByteArrayToFile(new File(data, "img.example/bg/cut.png"), java.util.Arrays.copyOf(gzip.toByteArray(), gzip.size() / 2));
        // Marks the cut response as gzip-encoded, so the client has to inflate the broken stream.
        FileUtils.writeStringToFile(new File(data, "img.example/bg/cut.png.headers"), "Content-Encoding: gzip\n", "UTF-8");
        // Set back as in a new process, so this start fetches the config written above.
        field(BackgroundManager.getInstance(), "lastFetchTime", -1L);
        MainActivity activity = home();
        activity.showFragment(FragmentType.FAVORITE);
        // Waits for the good image, which is last in the list, so its arrival also shows the
        // earlier failures did not block it.
        await(() -> BackgroundManager.getInstance().fetchBackground("favorite") != null);
        for (int i = 0; i < 3; i++) {
            // None of the three failed images is kept; the item name is the assertion message.
            assertNull(items[i][0], BackgroundManager.getInstance().fetchBackground(items[i][0]));
        }
    }

    @Test
    public void backTwiceShortlyOnHomeLeaves() throws Exception {
        MainActivity activity = home();
        back(activity);
        // After 3 s on the looper clock the first press no longer counts. The second press then
        // acts as a new first press, and only the third, right after it, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        // started again in the same process: the grid works for the new activity
        activity = home();
        ((MainFragment) activity.getCurrentFragment()).selectTab(0);
        // The new activity's grid must act on clicks, not a grid left over from the finished one.
        cell(activity, "Food").performClick();
        assertTrue(activity.getCurrentFragment() instanceof ShoppingFragment);
    }

    static void back(MainActivity activity) {
        // Sends both down and up, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void newerServerVersionShowsUpgradeDialogOlderNot() throws Exception {
        // The test treats 72 as the installed version code, the same value the web URL carries, so
        // only 73 is newer and must show the dialog.
        for (int verCode : new int[]{72, 73}) {
            FileUtils.writeStringToFile(new File(data, "api-server.example/data/upgrade"),
                    "{\"verCode\":" + verCode + ",\"verType\":0,\"verName\":\"9.9\",\"packageName\":\"com.obnoro.tvbrowser\"}", "UTF-8");
            // Both once-per-process fields are set back, so each round checks the server again.
            field(UpgradeManager.INSTANCE, "mHasChecked", false);
            field(UpgradeManager.INSTANCE, "mInfo", (Object) null);
            home();
            await(() -> field(UpgradeManager.INSTANCE, "mInfo") != null);
            // mInfo being set means the server's answer arrived; idle then runs what was posted to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(verCode > 72, dialog != null && dialog.isShowing());
        }
        // This reads the dialog left by the 73 round, whose title must end with the server's
        // verName.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version_title_text);
        assertTrue(title.getText().toString().endsWith("9.9"));
    }

    @Test
    public void upgradePackageCutShortFailsInsteadOfInstalling() throws Exception {
        FileUtils.writeStringToFile(new File(data, "api-server.example/data/upgrade"), "{\"verCode\":73,\"verType\":0,"
                + "\"packageName\":\"com.obnoro.tvbrowser\",\"url\":\"http://download.example/app/cut.apk\"}", "UTF-8");
        // a gzip-encoded package whose transfer breaks off halfway
        byte[] apk = new byte[1 << 16];
        // 64 KiB of seeded random bytes, which are gzipped and then cut in half below.
        new Random(3).nextBytes(apk);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(apk);
        }
        FileUtils.writeByteArrayToFile(new File(data, "download.example/app/cut.apk"), Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2));
        FileUtils.writeStringToFile(new File(data, "download.example/app/cut.apk.headers"), "Content-Encoding: gzip", "UTF-8");
        field(UpgradeManager.INSTANCE, "mHasChecked", false);
        field(UpgradeManager.INSTANCE, "mInfo", (Object) null);
        home();
        await(() -> field(UpgradeManager.INSTANCE, "mInfo") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier toasts are cleared, so the toast checked comes from this click.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.version_up_can_btn).performClick();
        // The wait ends on either a toast or a started activity, and then no install activity may
        // have been started.
        await(() -> ShadowToast.getLatestToast() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        // The message is read from the last child of the toast's view.
        assertEquals("Download failed", ((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString());
    }
}

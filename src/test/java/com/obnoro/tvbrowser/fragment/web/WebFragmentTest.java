/*
 * Robolectric tests of the web fragment and of features built on the WebView it shares: URL
 * loading, script injection rules fetched from the API fixture, the JavaScript bridge registered
 * as wpa, the on-screen mouse, the MENU dialog, favourites and downloads. open builds MainActivity
 * with a VIEW intent for a URL, and later pages are loaded by showing FragmentType.WEB again with
 * an extra_url argument. The WebView comes from WebViewFactory, and the tests check the last URL
 * loaded into it through its shadow. Every test must call open first, because close tears down the
 * controller that open sets.
 */
package com.obnoro.tvbrowser.fragment.web;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.ServerTest;
import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.download.DownloadTask;
import com.obnoro.tvbrowser.fragment.FavoriteFragment;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.InternetFragment;
import com.obnoro.tvbrowser.fragment.webview.WebViewFactory;
import com.obnoro.tvbrowser.dialog.MenuDialog;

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

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest extends ServerTest {

    /**
     * PAGE matches an injection rule in the fixture; PORTAL only matches after the rules file is
     * rewritten in the reload test.
     */
    private static final String PAGE = "http://web.example/";
    private static final String PORTAL = "http://video-portal.example/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The VIEW intent is pointed at MainActivity explicitly, and the looper is drained afterwards
     * so the web fragment has loaded the URL before any assertion.
     */
    private void open(String url) {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * getOrCreate(null) hands back the shared instance, whose getView is cast to WebView for
     * shadow inspection.
     */
    private static WebView webView() {
        return (WebView) WebViewFactory.getOrCreate(null).getView();
    }

    /**
     * Sends a full key press to the activity and drains the looper so its effects are visible at
     * once.
     */
    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** MENU, then a click on the menu item with that text. */
    private void menu(int text) {
        // The menu item is looked up by its text in the latest dialog's decor view, so only the
        // dialog that MENU just opened is searched.
        key(KeyEvent.KEYCODE_MENU);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        viewWithText(dialog.getWindow().getDecorView(), activity.getString(text)).performClick();
        idle();
    }

    @Test
    public void openingAPageGivesTheBrowserViewItsUrl() {
        // The first page arrives through the launch intent; the second arrives through new
        // fragment arguments, and both must reach the same WebView.
        open(PAGE);
        assertTrue(activity.getCurrentFragment() instanceof WebFragment);
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        Bundle args = new Bundle();
        args.putString("extra_url", PAGE + "other");
        activity.showFragmentWithArgs(FragmentType.WEB, args);
        assertEquals(PAGE + "other", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void aMatchingInjectionRuleIsInjectedOnLoad() {
        // The blank page's client callbacks are completed before the real pages are shown.
        open("about:blank");
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        Bundle args = new Bundle();
        args.putString("extra_url", "http://video-site.example/play/v1001.html");
        activity.showFragmentWithArgs(FragmentType.WEB, args);
        idle();
        // No rule matches the video-site page, so the page itself is the last load; for PAGE a
        // load of the injection script follows the page.
        assertEquals("http://video-site.example/play/v1001.html", shadowOf(webView()).getLastLoadedUrl());
        args.putString("extra_url", PAGE);
        activity.showFragmentWithArgs(FragmentType.WEB, args);
        idle();
        assertEquals("javascript:document.body.setAttribute('data-tv-injected','1');", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void injectionRulesLoadAgainAfterBothAddressesFailed() throws Exception {
        // The rules fixture is changed during this test, and the request log records each rules
        // request through its api.inject path.
        final File rules = new File(data, "api-server.example/inject/v2");
        final File log = new File(data, "requests.log");
        // The original rules text is kept so the finally block can restore it for later tests.
        String saved = FileUtils.readFileToString(rules, "UTF-8");
        open("about:blank");
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        // each answer to a rules request is timed to the metrics host, which the log holds
        for (int last = -1; last != count(log); Thread.sleep(500)) {
            last = count(log);
            idle();
        }
        final int answered = count(log);
        // With the rules file gone, the next rules requests fail; two more logged requests are
        // awaited before the file is written again.
        rules.delete();
        load(PORTAL);
        assertTrue(idleUntil(() -> count(log) >= answered + 2));
        // The Java literal is the JSON-escaped regex text in the file, so the replace adds
        // video-portal as an alternative to web and PORTAL now matches the rule.
        FileUtils.writeStringToFile(rules, saved.replace("(www\\\\.)?web", "(www\\\\.)?(web|video-portal)"), "UTF-8");
        try {
            // PORTAL is loaded again on each poll, so a load after the rules are fetched again can
            // end in the injection script.
            assertTrue(idleUntil(() -> {
                load(PORTAL);
                return "javascript:document.body.setAttribute('data-tv-injected','1');".equals(shadowOf(webView()).getLastLoadedUrl());
            }));
        } finally {
            FileUtils.writeStringToFile(rules, saved, "UTF-8");
        }
    }

    private void load(String url) {
        Bundle args = new Bundle();
        args.putString("extra_url", url);
        activity.showFragmentWithArgs(FragmentType.WEB, args);
        idle();
    }

    /**
     * Counts occurrences by splitting on the escaped pattern: the -1 limit keeps trailing empty
     * parts, so n occurrences give n + 1 parts, and a missing log counts as 0.
     */
    private static int count(File log) throws Exception {
        return log.isFile() ? FileUtils.readFileToString(log, "UTF-8").split("api\\.inject", -1).length - 1 : 0;
    }

    @Test
    public void bridgeExecuteRunsItsActionOnTheMainThread() throws Exception {
        WebViewFactory.getOrCreate(null); // the shared view made first by the player's VideoTagProxy
        open(PAGE);
        final Object bridge = shadowOf(webView()).getJavascriptInterface("wpa");
        // setAccessible lets the reflective calls through even if the bridge's class itself is not
        // public.
        final Method execute = bridge.getClass().getMethod("execute", String.class);
        execute.setAccessible(true);
        final Throwable[] error = new Throwable[1];
        // The bridge is called from a separate thread, as a page's script calls would be; run
        // cannot throw checked exceptions, so any failure is stored in the array and checked after
        // join.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    execute.invoke(bridge, "{\"action\":\"TO_INTERNET\"}");
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        thread.join();
        assertNull(error[0]);
        // The TO_INTERNET action takes effect only once the main looper runs, which shows that
        // execute posts it there.
        idle();
        assertTrue(activity.getCurrentFragment() instanceof InternetFragment);
        // a link given with params keeps its path, every value and its anchor
        execute.invoke(bridge, "{\"action\":\"OPEN_WEB\",\"withParams\":true,\"webUrl\":\"http://web.example/a%2Fb?x=1&x=2#top\"}");
        idle();
        String url = shadowOf(webView()).getLastLoadedUrl();
        // Extra parameters are expected after the original query, and the encoded slash, both x
        // values and the anchor must survive.
        assertTrue(url, url.startsWith("http://web.example/a%2Fb?x=1&x=2&") && url.endsWith("#top"));
    }

    @Test
    public void theBridgeFetchesFromThePagesOwnSiteOnly() throws Exception {
        open("about:blank");
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        // Loading PORTAL makes it the page's own site, so fetching PORTAL is served and fetching
        // PAGE is refused with the text asserted.
        load(PORTAL);
        Object bridge = shadowOf(webView()).getJavascriptInterface("wpa");
        Method fetch = bridge.getClass().getMethod("fetch", String.class);
        fetch.setAccessible(true);
        assertTrue(((String) fetch.invoke(bridge, "{\"url\":\"" + PORTAL + "\"}")).contains("<h1>Video portal</h1>"));
        assertEquals("url not allowed", fetch.invoke(bridge, "{\"url\":\"" + PAGE + "\"}"));
    }

    @Test
    public void theMouseMovesAndScrollsThePageAtAnEdge() {
        open(PAGE);
        menu(R.string.txt_mouse);
        ViewGroup container = (ViewGroup) webView().getParent();
        ImageView cursor = null;
        // The cursor is taken as the last ImageView among the WebView's siblings.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageView) {
                cursor = (ImageView) container.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, cursor.getVisibility());
        float x = cursor.getTranslationX();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(cursor.getTranslationX() > x);
        // UP is pressed up to 100 times until the page scrolls: the cursor first climbs to the top
        // edge, and then the page scrolls up by a third of the display height; with a 960-pixel
        // display that gives 500 − 320 = 180.
        webView().scrollTo(0, 500);
        for (int i = 0; i < 100 && webView().getScrollY() == 500; i++) {
            key(KeyEvent.KEYCODE_DPAD_UP);
        }
        assertEquals(0, cursor.getTranslationY(), 0);
        assertEquals(500 - activity.getResources().getDisplayMetrics().heightPixels / 3, webView().getScrollY());
    }

    @Test
    public void aMenuTakesAnItemAddedAfterItWasShownAndMovesInItsPartlyFilledLastRow() {
        open(PAGE);
        // The anonymous subclass fills the menu with four items whenever it is built.
        MenuDialog menu = new MenuDialog(activity) {
            @Override
            protected void buildMenu(MenuDialog dialog) {
                for (int i = 0; i < 4; i++) {
                    dialog.addItem(R.string.txt_help, R.drawable.ic_help, null);
                }
            }
        };
        // Showing and dismissing the menu first makes the fifth item an addition to a menu that
        // was already shown; addItem returns the dialog, so show can be chained.
        menu.show();
        menu.dismiss();
        menu.addItem(R.string.txt_feedback, R.drawable.ic_feedback, null).show();
        View last = viewWithText(menu.getWindow().getDecorView(), activity.getString(R.string.txt_feedback));
        // right on the last item is taken, with no item beside it
        assertTrue(last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        menu.dismiss();
    }

    @Test
    public void aFavouriteAddedFromTheMenuIsInTheGridThenDeletedAndCleared() {
        open(PAGE);
        // Adds PAGE as a favourite, which the grid must then list.
        menu(R.string.txt_favorite);
        activity.showFragment(FragmentType.FAVORITE);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof FavoriteFragment);
        GridView grid = (GridView) activity.findViewById(R.id.grid_favorite);
        int position = -1;
        // Finds the grid position whose item links to PAGE; if several match, the last one is
        // kept.
        for (int i = 0; i < grid.getCount(); i++) {
            if (PAGE.equals(((WebItem) grid.getItemAtPosition(i)).getHref())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // The grid gets focus and the selection, so the Delete menu item acts on that favourite.
        grid.requestFocus();
        grid.setSelection(position);
        idle();
        int count = grid.getCount();
        menu(R.string.txt_delete);
        assertEquals(count - 1, grid.getCount());
        menu(R.string.txt_clear);
        assertEquals(0, grid.getCount());
    }

    @Test
    public void aPageDownloadLandsInTheDownloadsListAndFinishes() throws Exception {
        open(PAGE);
        // the host's free space
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        // The download starts with an empty user agent, no content disposition and a content
        // length of 0.
        shadowOf(webView()).getDownloadListener().onDownloadStart("http://download.example/files/manual.txt",
                "", null, "text/plain", 0);
        // Completion is seen as a VIEW intent for the downloaded file; peek leaves that intent in
        // the queue.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return opened != null && Intent.ACTION_VIEW.equals(opened.getAction())
                        && opened.getData().getPath().endsWith("manual.txt");
            }
        }));
        activity.showFragment(FragmentType.DOWNLOAD);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list_download);
        View row = null;
        for (int i = 0; i < list.getCount(); i++) {
            if ("manual.txt".equals(((DownloadTask) list.getItemAtPosition(i)).getFileName())) {
                // A fresh row view is built from the adapter (null convertView), so its texts
                // reflect the task's current state.
                row = list.getAdapter().getView(i, null, list);
            }
        }
        assertEquals(activity.getString(R.string.txt_complete), ((TextView) row.findViewById(R.id.txt_percent)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.txt_file_size)).getText().toString().isEmpty());
        // After removal the foreground task list may be null or empty, and both are accepted.
        DownloadManager.INSTANCE.remove("http://download.example/files/manual.txt");
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadManager.INSTANCE.getForegroundTasks() == null || DownloadManager.INSTANCE.getForegroundTasks().isEmpty();
            }
        }));
    }
}

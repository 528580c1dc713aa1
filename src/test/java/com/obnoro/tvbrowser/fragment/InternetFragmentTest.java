/*
 * Checks how the address and search pages turn typed text into the URL the shared browser view
 * loads. Each case opens the page, types, presses the button and idles the main looper, then reads
 * the last URL the web view loaded. Plain domains, IP addresses and full URLs open directly, other
 * text goes to the search URL, and blank text stays on the page with a toast.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.ServerTest;
import com.obnoro.tvbrowser.fragment.web.WebFragment;
import com.obnoro.tvbrowser.fragment.webview.WebViewFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternetFragmentTest extends ServerTest {

    /**
     * Search URLs begin with this prefix and the keyword; expected values ending in "&" are
     * matched as prefixes, since more parameters follow.
     */
    private static final String SEARCH = "http://browser-portal.example/search?keyword=";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume; idling then lets any
        // posted work finish before a test types.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // Winds the activity down after each test so the next one builds a fresh activity.
        controller.pause().stop().destroy();
    }

    /** Types the text on the page and presses its button; gives the URL the browser view got. */
    private String type(FragmentType page, int edit, int button, String text) {
        // Shown again on every call, because the previous case left the web page in front.
        activity.showFragment(page);
        ((EditText) activity.findViewById(edit)).setText(text);
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads from the web view held by WebViewFactory, the same one each typed address is
        // loaded into.
        return shadowOf((WebView) WebViewFactory.getOrCreate(null).getView()).getLastLoadedUrl();
    }

    @Test
    public void typedAddressesGoWhereTheRulesSay() {
        String[][] cases = {
                {"127.0.0.1", "http://127.0.0.1/"}, {"127.0.0.1.com", "http://127.0.0.1/"},
                {"example.com/", "http://example.com"}, {"http://www.example.net", "http://www.example.net"},
                {"www.example", "http://www.example.com"}, {"example.org", "http://example.org"},
                {"weather", SEARCH + "weather&"}, {"v1.2", SEARCH + "v1.2&"},
                {"https://example.org", "https://example.org"}, {"https://www.example.com", "https://www.example.com"},
                {"http://example.org", "http://example.org"}, {"http://example.com/a", "http://example.com/a"},
                {"www.example.org", "http://www.example.org"},
        };
        for (String[] c : cases) {
            String url = type(FragmentType.TOINTERNET, R.id.et_to_internet, R.id.btn_to_internet, c[0]);
            assertTrue(c[0] + " -> " + url, url.equals(c[1]) || c[1].endsWith("&") && url.startsWith(c[1]));
            assertTrue(activity.getCurrentFragment() instanceof WebFragment);
        }
        // A blank entry must keep the address page showing and raise the "is null" toast, which is
        // found by its text in the toast's view.
        type(FragmentType.TOINTERNET, R.id.et_to_internet, R.id.btn_to_internet, " ");
        assertTrue(activity.getCurrentFragment() instanceof InternetFragment);
        assertNotNull(viewWithText(ShadowToast.getLatestToast().getView(), activity.getString(R.string.toast_to_internet_is_null)));
    }

    @Test
    public void aSearchKeywordOpensTheSearchUrl() {
        // Text typed into the search page is always searched, even when it looks like a domain.
        String url = type(FragmentType.SEARCH, R.id.et_search, R.id.btn_search, "example.com");
        assertTrue(url, url.startsWith(SEARCH + "example.com&"));
        assertEquals(FragmentType.WEB.getInstance(), activity.getCurrentFragment());
    }
}

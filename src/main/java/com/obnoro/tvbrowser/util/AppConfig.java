/*
 * Holds app-wide settings read from a JSON config, kept in one static instance behind static
 * getters. loadConfig first fills the instance from the text cached under "config" and falls back
 * to the field defaults. It then fetches the server config and reparses it over the same instance,
 * caching the body when it parses. configLoaded turns true on the first received response; until
 * then each loadConfig or ensureLoaded call, including those made by the getters, enqueues another
 * fetch. getMouseSiteState, isYunshangEnabled, getYunshangKey and getHackVideoTagIdentifiers read
 * the instance without loading, so one of the loading calls must have run first.
 */
package com.obnoro.tvbrowser.util;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.quamerio.lib.android.storage.cache.CacheStorage;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {

    private static final String TAG = "Config";

    private boolean showWebViewTitle = false;
    private boolean showActionBar = false;
    private boolean showMouse = false;
    private String userAgent = null;
    private String showMouseSites = null;
    private String hideMouseSites = null;
    private boolean yunshangEnabled = false;
    private boolean stopYunshangOnExit = true;
    /**
     * Kept until a yunshangConfig object with a readable yunshangKey is parsed.
     */
    private int yunshangKey = 123457138;
    private List<String> notInjectUrlList = null;
    /**
     * Fixed-size default list from Arrays.asList; it is replaced as a whole when a config holds a
     * readable hackVideoTagIdentifiers array.
     */
    private List<String> hackVideoTagIdentifiers = Arrays.asList("url_le.com");

    /**
     * Created once, by the first config text that parses or by loadConfig, and never set back to
     * null, so later parses overwrite fields in place.
     */
    private static AppConfig instance = null;

    private AppConfig() {
    }

    /**
     * Each of the four getters that call ensureLoaded can start a fetch, and the value it returns
     * may change once that response is parsed.
     */
    public static boolean isShowWebViewTitle() {
        ensureLoaded();
        return instance.showWebViewTitle;
    }

    public static String getUserAgent() {
        ensureLoaded();
        return instance.userAgent;
    }

    public static boolean isShowActionBar() {
        ensureLoaded();
        return instance.showActionBar;
    }

    public static boolean isShowMouse() {
        ensureLoaded();
        return instance.showMouse;
    }

    public static MouseSiteState getMouseSiteState(String url) {
        if (TextUtils.isEmpty(url)) {
            return MouseSiteState.UNKNOWN;
        }
        if (matchesAuthority(Uri.parse(url).getAuthority(), instance.showMouseSites)) {
            return MouseSiteState.SHOW;
        }
        if (matchesAuthority(Uri.parse(url).getAuthority(), instance.hideMouseSites)) {
            return MouseSiteState.HIDE;
        }
        return MouseSiteState.UNKNOWN;
    }

    public static boolean isYunshangEnabled() {
        return instance.yunshangEnabled;
    }

    public static int getYunshangKey() {
        return instance.yunshangKey;
    }

    /**
     * Passing no listener gives the caller no signal when the fetch ends; the caller reads
     * whatever the instance holds right now.
     */
    public static void ensureLoaded() {
        loadConfig(null);
    }

    /**
     * Set only in onResponse, so a failed fetch leaves it false and the next load tries again.
     */
    private static boolean configLoaded = false;

    // Uses the cached config first, then fetches a fresh one from the server until a fetch has succeeded.
    public static void loadConfig(final ConfigListener listener) {
        // If the cached text is not a JSON object, the field defaults serve until a response parses.
        if (instance == null) {
            // The cache is read only while no instance exists, so it applies once per process; a
            // cached text that parses creates the instance here.
            parseConfig(CacheStorage.get("config"));
        }
        // Keeps the getters from dereferencing null when the cache held nothing that parsed.
        if (instance == null) {
            instance = new AppConfig();
        }
        // Once a response has arrived, the listener is called at once and no request is made.
        if (configLoaded) {
            if (listener != null) {
                listener.onLoaded();
            }
        } else {
            final long startTime = SystemClock.uptimeMillis();
            // Each call enqueues its own request with its own listener, so calls made before the
            // first response each produce a separate fetch and a separate callback.
            HttpUtil.enqueue(new Request.Builder().url(UrlFactory.getConfigUrl()).build(), new Callback() {
                @Override
                public void onFailure(Request request, IOException exception) {
                    // Only the failure message and elapsed time are reported; configLoaded and the
                    // instance stay as they were, and the listener still gets onLoaded.
                    TrackingReporter.reportTimedResult("\u83b7\u53d6\u914d\u7f6e",
                            "exception: " + exception.getLocalizedMessage(),
                            SystemClock.uptimeMillis() - startTime);
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    long duration = SystemClock.uptimeMillis() - startTime;
                    MetricsReporter.recordTiming("api.config", duration);
                    TrackingReporter.reportTimedResult("\u83b7\u53d6\u914d\u7f6e", null, duration);
                    // Any received response body is parsed, whatever its status, and kept for the
                    // next start only when it parses. configLoaded is set even when the body is not
                    // JSON, which keeps the earlier values and stops further fetches.
                    String body = response.body().string();
                    if (parseConfig(body)) {
                        CacheStorage.put("config", body);
                    }
                    Logger.d(TAG, "fetch new config: " + instance);
                    // Set after parsing, so the listener called below already sees the new values.
                    configLoaded = true;
                    if (listener != null) {
                        listener.onLoaded();
                    }
                }
            });
        }
    }

    public interface ConfigListener {
        public void onLoaded();
    }

    public enum MouseSiteState {
        SHOW, HIDE, UNKNOWN
    }

    /**
     * Leaves out the two URL lists; used by the log line written after each fetch.
     */
    @Override
    public String toString() {
        return new StringBuilder("Config").append("(")
                .append("useragent: ").append(userAgent)
                .append(", show web title: ").append(showWebViewTitle)
                .append(", show action bar: ").append(showActionBar)
                .append(", show mouse: ").append(showMouse)
                .append(", show mouse sites: ").append(showMouseSites)
                .append(", hide mouse sites: ").append(hideMouseSites)
                .append(", is yunshang enabled: ").append(yunshangEnabled)
                .append(", stop yunshang on exit: ").append(stopYunshangOnExit)
                .append(", yunshang key: ").append(yunshangKey)
                .append(")").toString();
    }

    private static boolean matchesAuthority(String authority, String config) {
        boolean isSet = false;
        if (!TextUtils.isEmpty(authority)) {
            authority = authority.toLowerCase();
            isSet = !TextUtils.isEmpty(config) && authority.matches(config);
            if (isSet) {
                Logger.d(TAG, "authority " + authority + " matched to " + config);
            }
        }
        return isSet;
    }

    /**
     * Each key is read on its own. A missing or mistyped key keeps the previous value, or the
     * field default. Text that is not JSON changes nothing. The instance is created by the first
     * object that parses. Returns whether the text parsed.
     */
    private static boolean parseConfig(String config) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            Logger.d(TAG, "error parse config, not json contes.");
        } else {
            if (instance == null) {
                instance = new AppConfig();
            }
            try {
                instance.userAgent = jsonObject.getString("ua");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.showWebViewTitle = jsonObject.getBoolean("showWebViewTitle");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.showActionBar = jsonObject.getBoolean("showActionBar");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.showMouse = jsonObject.getBoolean("showMouse");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.showMouseSites = jsonObject.getString("showMouseSites");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                instance.hideMouseSites = jsonObject.getString("hideMouseSites");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The new list is stored before its items are read, so an item that fails to read
                // leaves a partial list in place of the previous one.
                JSONArray notInjectUrlArray = jsonObject.getJSONArray("notInjectUrlList");
                int count = notInjectUrlArray.length();
                instance.notInjectUrlList = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    instance.notInjectUrlList.add(notInjectUrlArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONArray hackVideoArray = jsonObject.getJSONArray("hackVideoTagIdentifiers");
                int count = hackVideoArray.length();
                // Items are collected in a local list that is stored only after every item is
                // read, so a failure keeps the previous identifiers.
                List<String> identifierList = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    identifierList.add(hackVideoArray.getString(i));
                }
                instance.hackVideoTagIdentifiers = identifierList;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The three keys are read in order inside one try, so a failure stops at that key.
                // For example, an object with isYunshangEnabled true and no stopYunshangOnExit
                // sets the flag but keeps the old stop flag and key.
                JSONObject yunshangConfigJson = jsonObject.getJSONObject("yunshangConfig");
                instance.yunshangEnabled = yunshangConfigJson.getBoolean("isYunshangEnabled");
                instance.stopYunshangOnExit = yunshangConfigJson.getBoolean("stopYunshangOnExit");
                instance.yunshangKey = yunshangConfigJson.getInt("yunshangKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject != null;
    }

    public static List<String> getHackVideoTagIdentifiers() {
        return instance.hackVideoTagIdentifiers;
    }

}

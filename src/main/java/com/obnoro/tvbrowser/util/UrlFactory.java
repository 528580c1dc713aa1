/*
 * Builds the HTTP endpoint strings the browser requests, and gathers the device, system and app
 * fields that identify the client. Most server URLs pass their Uri.Builder through
 * addCommonParams, which appends every field from getDeviceParamMap, getSystemParamMap and
 * getAppParamMap as query parameters before building. The three recommendation-stat URLs and the
 * two video detail URLs are built without these fields; for the stat URLs, the add*Params methods
 * copy the same fields into a RecommendLogItem instead. No state is kept between calls, and the
 * device map is rebuilt on every call, so the time field differs from one URL to the next.
 */
package com.obnoro.tvbrowser.util;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obnoro.tvbrowser.device.DeviceId;
import com.obnoro.tvbrowser.event.recommend.RecommendLogItem;
import com.quamerio.lib.android.util.DeviceInfo;
import com.quamerio.lib.android.util.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static, and the class keeps no state beyond its log tag.
 */
public class UrlFactory {
    private static final String TAG = "UrlFactory";

    /**
     * The three stat collector URLs carry no query; callers supply the client fields through
     * addHardwareParams, addSystemParams and addAppParams on the log item.
     */
    public static String getListShowAppUrl() {
        return new Uri.Builder().scheme("http")
                .encodedAuthority("rec-stats.example")
                .appendPath("col").appendPath("list_show_app").build().toString();
    }

    public static String getListClickAppUrl() {
        return new Uri.Builder().scheme("http")
                .encodedAuthority("rec-stats.example")
                .appendPath("col").appendPath("list_click_app").build().toString();
    }

    public static String getVvUrl() {
        return new Uri.Builder().scheme("http")
                .encodedAuthority("rec-stats.example")
                .appendPath("col").appendPath("vv").build().toString();
    }


    /**
     * Puts the same nine keys as getDeviceParamMap into the log item. The time value is
     * SystemClock uptime in milliseconds, counted since boot and excluding deep sleep, so it is
     * not wall-clock time.
     */
    public static void addHardwareParams(RecommendLogItem logItem) {
        logItem.putParam("vendor", Build.MANUFACTURER);
        logItem.putParam("hardware", Build.HARDWARE);
        logItem.putParam("model", Build.MODEL);
        logItem.putParam("serial", Build.SERIAL);
        logItem.putParam("mac", DeviceInfo.getMacAddress());
        logItem.putParam("guid", DeviceId.getDeviceId());
        logItem.putParam("time", String.valueOf(SystemClock.uptimeMillis()));
        logItem.putParam("display", DeviceInfo.getResolution());
        logItem.putParam("dpi", String.valueOf(DeviceInfo.getDensityDpi()));
    }

    /**
     * Same three keys as getSystemParamMap; lang is the default Locale's toString, for example
     * en_US.
     */
    public static void addSystemParams(RecommendLogItem logItem) {
        logItem.putParam("sysver", Build.VERSION.RELEASE);
        logItem.putParam("sdkver", String.valueOf(Build.VERSION.SDK_INT));
        logItem.putParam("lang", Locale.getDefault().toString());
    }

    /**
     * These literals are repeated in getAppParamMap; changing the version here leaves the URL
     * query fields unchanged.
     */
    public static void addAppParams(RecommendLogItem logItem) {
        logItem.putParam("vercode", String.valueOf(72));
        logItem.putParam("vername", "3.7.7");
        logItem.putParam("partner", "examplepartner");
        logItem.putParam("app", "examplepartner");
    }

    /**
     * appendQueryParameter percent-encodes the keyword, so callers pass raw text with spaces or
     * non-ASCII characters. The keyword comes before the common fields.
     */
    public static String getWebSearchUrl(String keyword) {
        String url = addCommonParams(new Uri.Builder().scheme("http")
                .encodedAuthority("browser-portal.example")
                .appendPath("search").appendQueryParameter("keyword", keyword)).build().toString();
        Logger.debug(TAG, "WebSearchUrl: " + url);
        return url;
    }

    /**
     * encodedAuthority keeps the host and port exactly as given, without escaping.
     */
    public static String getUpdateUrl() {
        String url = addCommonParams(new Uri.Builder().scheme("http")
                .encodedAuthority("api-server.example:8888")
                .appendPath("data").appendPath("upgrade")).build().toString();
        Logger.debug(TAG, "UpdateUrl: " + url);
        return url;
    }

    public static String getConfigUrl() {
        String url = addCommonParams(new Uri.Builder().scheme("http")
                .encodedAuthority("api-server.example:8888")
                .appendPath("config")).build().toString();
        Logger.debug(TAG, "Config url: " + url);
        return url;
    }

    /**
     * v=v3 is chained onto the builder that addCommonParams returns, so it is appended after every
     * client field and ends the query.
     */
    public static String getTabListUrl() {
        String url = addCommonParams(new Uri.Builder().scheme("http")
                .encodedAuthority("api-server.example:8888")
                .appendPath("app").appendPath("tags").appendPath("v5"))
                .appendQueryParameter("v", "v3").build().toString();
        Logger.debug(TAG, "TabListUrl: " + url);
        return url;
    }

    /**
     * Delegates with a null page URL; TextUtils.isEmpty treats null as empty, so no url parameter
     * is added.
     */
    public static String getHelpPageUrl(String scene) {
        return getHelpPageUrl(scene, null);
    }

    public static String getHelpPageUrl(String scene, String url) {
        Uri.Builder uriBuilder = new Uri.Builder().scheme("http")
                .encodedAuthority("browser-portal.example")
                .appendPath("help").appendQueryParameter("scene", scene);
        // A null or empty url skips the parameter, leaving scene, then qiguo_blank, then the
        // common fields.
        if (!TextUtils.isEmpty(url)) {
            uriBuilder.appendQueryParameter("url", url);   // 触发帮助页的页面url
        }
        // Appended before addCommonParams runs, so it precedes the client fields in the query.
        uriBuilder.appendQueryParameter("qiguo_blank", "inside");
        String helpPageUrl = addCommonParams(uriBuilder).build().toString();
        Logger.debug(TAG, "HelpPageUrl: " + helpPageUrl);
        return helpPageUrl;
    }

    public static String getFeedbackPageUrl(String scene) {
        return getFeedbackPageUrl(scene, null);
    }

    /**
     * Same shape as getHelpPageUrl, differing only in the path segment.
     */
    public static String getFeedbackPageUrl(String scene, String url) {
        Uri.Builder uriBuilder = new Uri.Builder().scheme("http")
                .encodedAuthority("browser-portal.example")
                .appendPath("feedback").appendQueryParameter("scene", scene);
        if (!TextUtils.isEmpty(url)) {
            uriBuilder.appendQueryParameter("url", url);    // 触发反馈页的页面url
        }
        uriBuilder.appendQueryParameter("qiguo_blank", "inside");
        String feedbackPageUrl = addCommonParams(uriBuilder).build().toString();
        Logger.debug(TAG, "FeedbackPageUrl: " + feedbackPageUrl);
        return feedbackPageUrl;
    }

    /**
     * bgType is stringified, so 2 gives type=2. Unlike getJavascriptUrl, the hash parameter is
     * appended without an emptiness check.
     */
    public static String getStartPageUrl(int bgType, String md5) {
        String url = addCommonParams(new Uri.Builder().scheme("http")
                .encodedAuthority("api-server.example:8888")
                .appendPath("app").appendPath("launchimage")
                .appendQueryParameter("type", String.valueOf(bgType))
                .appendQueryParameter("hash", md5))
                .build().toString();
        Logger.debug(TAG, "StartPageUrl: " + url);
        return url;
    }

    /**
     * The two log URLs differ only in their final path segment.
     */
    public static String getBrowserLogUrl() {
        String url = addCommonParams
                (new Uri.Builder().scheme("http").encodedAuthority("log-stats.example")
                        .appendPath("browser.gif"))
                .build().toString();
        Logger.debug(TAG, "BrowserLogUrl: " + url);
        return url;
    }

    public static String getVideoPlayLogUrl() {
        String url = addCommonParams
                (new Uri.Builder().scheme("http").encodedAuthority("log-stats.example")
                        .appendPath("play.gif"))
                .build().toString();
        Logger.debug(TAG, "VideoPlayLogUrl: " + url);
        return url;
    }

    /**
     * siteId and maxSize become path segments: siteId 3 and maxSize 20 give
     * /api/list/3/20?category=<keyword>, followed by the client fields.
     */
    public static String getShoppingItemsUrl(int siteId, int maxSize, String keyword) {
        String url = addCommonParams
                (new Uri.Builder().scheme("http").encodedAuthority("shop-api.example:8888")
                        .appendPath("api").appendPath("list").appendPath(String.valueOf(siteId))
                        .appendPath(String.valueOf(maxSize))
                        .appendQueryParameter("category", keyword))
                .build().toString();
        Logger.debug(TAG, "ShoppingItemsUrl: " + url);
        return url;
    }

    /**
     * appendPath encodes the itemId, so a slash inside it stays within one segment instead of
     * adding a path level.
     */
    public static String getShoppingItemUrl(String itemId) {
        String url = addCommonParams
                (new Uri.Builder().scheme("http").encodedAuthority("shop-api.example:8888")
                        .appendPath("api").appendPath("detail").appendPath(itemId)
                )
                .build().toString();
        Logger.debug(TAG, "ShoppingItemUrl: " + url);
        return url;
    }

    public static String getCheckBackgroundUrl() {
        String url = addCommonParams
                (new Uri.Builder().scheme("http").encodedAuthority("api-server.example:8888")
                        .appendPath("app").appendPath("background")
                )
                .build().toString();
        Logger.debug(TAG, "CheckBackgroundUrl: " + url);
        return url;
    }

    /**
     * hash is left out when md5 is null or empty, so such a call yields the inject path with only
     * the common fields.
     */
    public static String getJavascriptUrl(String md5) {
        Uri.Builder builder = new Uri.Builder().scheme("http")
                .encodedAuthority("api-server.example:8888")
                .appendPath("inject").appendPath("v2");
        if (!TextUtils.isEmpty(md5)) {
            builder.appendQueryParameter("hash", md5);
        }
        String url = addCommonParams
                (builder).build().toString();
        Logger.debug(TAG, "javascript url: " + url);
        return url;
    }

    /**
     * type precedes hash in the query, and each is skipped on its own when empty.
     */
    public static String getJavascriptServerUrl(String md5, String type) {
        Uri.Builder builder = new Uri.Builder().scheme("http")
                .encodedAuthority("api-server.example:8888")
                .appendPath("inject").appendPath("v2");
        if (!TextUtils.isEmpty(type)) {
            builder.appendQueryParameter("type", type);
        }
        if (!TextUtils.isEmpty(md5)) {
            builder.appendQueryParameter("hash", md5);
        }
        String url = addCommonParams
                (builder)
                .build().toString();
        Logger.debug(TAG, "javascript server url: " + url);
        return url;
    }

    /**
     * Returns null for null or empty input instead of building anything.
     */
    public static String getUrlWithParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // The URI is rebuilt from its parts so the client fields can follow the existing query.
        // The encoded getters keep the authority, path and fragment exactly as escaped in the
        // input.
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .encodedPath(uri.getEncodedPath())
                .encodedFragment(uri.getEncodedFragment());
        // Opaque URIs such as mailto: are not hierarchical, and getQueryParameterNames throws for
        // them, so their query is not copied.
        if (uri.isHierarchical()) {
            for (String param : uri.getQueryParameterNames()) {
                // Every value of a repeated name is copied, so a=1&a=2 stays a=1&a=2.
                // getQueryParameters returns decoded values, and appendQueryParameter encodes them
                // again.
                for (String value : uri.getQueryParameters(param)) {
                    builder.appendQueryParameter(param, value);
                }
            }
        }

        // Client fields are appended even when the input already carries a key of the same name,
        // so that key then appears twice.
        builder = addCommonParams(builder);

        uri = builder.build();
        Logger.debug(TAG, "url with params: " + uri.toString());

        return uri.toString();
    }

    /**
     * Returns a bare host name with no scheme or path.
     */
    public static String getMetricsHost() {
        return "metrics.example";
    }

    /**
     * A new HashMap is built on each call, so callers may modify it freely. HashMap iteration
     * order is unspecified, so the four keys reach the query in no fixed order.
     */
    public static Map<String, String> getAppParamMap() {
        Map<String, String> appParamMap = new HashMap<>();
        appParamMap.put("vercode", String.valueOf(72));
        appParamMap.put("vername", "3.7.7");
        appParamMap.put("partner", "examplepartner");
        appParamMap.put("app", "examplepartner");
        return appParamMap;
    }

    public static Map<String, String> getSystemParamMap() {
        Map<String, String> sysParamMap = new HashMap<>();
        sysParamMap.put("sysver", Build.VERSION.RELEASE);
        sysParamMap.put("sdkver", String.valueOf(Build.VERSION.SDK_INT));
        sysParamMap.put("lang", Locale.getDefault().toString());
        return sysParamMap;
    }

    /**
     * Each call reads uptime afresh and calls DeviceInfo and DeviceId again, rather than reusing
     * earlier values.
     */
    public static Map<String, String> getDeviceParamMap() {
        Map<String, String> deviceParamMap = new HashMap<>();
        deviceParamMap.put("vendor", Build.MANUFACTURER);
        deviceParamMap.put("hardware", Build.HARDWARE);
        deviceParamMap.put("model", Build.MODEL);
        deviceParamMap.put("serial", Build.SERIAL);
        deviceParamMap.put("mac", DeviceInfo.getMacAddress());
        deviceParamMap.put("guid", DeviceId.getDeviceId());
        deviceParamMap.put("time", String.valueOf(SystemClock.uptimeMillis()));
        deviceParamMap.put("display", DeviceInfo.getResolution());
        deviceParamMap.put("dpi", String.valueOf(DeviceInfo.getDensityDpi()));
        return deviceParamMap;
    }

    /**
     * No client fields are added; qiguo_blank=inside is the only query parameter.
     */
    public static String getVideoDetailUrl(String vid, String site) {
        return new Uri.Builder().scheme("http")
                .encodedAuthority("video-portal.example")
                .appendPath("detail").appendPath(vid).appendPath(site)
                .appendQueryParameter("qiguo_blank", "inside")
                .build().toString();
    }

    /**
     * Same path as getVideoDetailUrl with an api segment in front, and no query at all.
     */
    public static String getVideoApiDetailUrl(String vid, String site) {
        return new Uri.Builder().scheme("http")
                .encodedAuthority("video-portal.example")
                .appendPath("api").appendPath("detail").appendPath(vid).appendPath(site)
                .build().toString();
    }

    // Appends device, then system, then app parameters to the query.
    private static Uri.Builder addCommonParams(Uri.Builder uriBuilder) {
        // The calls nest inside out, so appendDeviceParams runs first. Each helper returns the
        // same builder it changed.
        return appendAppParams(appendSystemParams(appendDeviceParams(uriBuilder)));
    }

    /**
     * Writes into the caller's builder and returns it for chaining; no copy is made.
     */
    private static Uri.Builder appendAppParams(Uri.Builder uriBuilder) {
        Map<String, String> paramMap = getAppParamMap();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder;
    }

    private static Uri.Builder appendSystemParams(Uri.Builder uriBuilder) {
        Map<String, String> paramMap = getSystemParamMap();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder;
    }

    private static Uri.Builder appendDeviceParams(Uri.Builder uriBuilder) {
        Map<String, String> paramMap = getDeviceParamMap();
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder;
    }
}

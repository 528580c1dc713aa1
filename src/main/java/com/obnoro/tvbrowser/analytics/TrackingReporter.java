/*
 * Sends app, web-page, playback, home-page and download events to analytics along three paths.
 * Most public methods build a Firedata event through logCategoryEvent or logPropsEvent. Some also
 * send a GET request: the LogEvent's query string is appended to the browser-log or video-play-log
 * URL. Home and VV events are instead POSTed as form parameters after UrlFactory adds system,
 * hardware and app parameters. Both network paths queue uncached requests on AppContainer's log
 * queue and ignore the response, while initialize configures Firedata with the device guid and a
 * static sessionId is kept for callers.
 */
package com.obnoro.tvbrowser.analytics;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.obnoro.tvbrowser.device.DeviceId;
import com.obnoro.tvbrowser.event.AppLaunchEvent;
import com.obnoro.tvbrowser.event.LogEvent;
import com.obnoro.tvbrowser.event.WebPageOpenEvent;
import com.obnoro.tvbrowser.event.WebPageViewEvent;
import com.obnoro.tvbrowser.event.playback.ExecuteEvent;
import com.obnoro.tvbrowser.event.playback.PlayEvent;
import com.obnoro.tvbrowser.event.playback.SeekEvent;
import com.obnoro.tvbrowser.event.playback.StartPauseEvent;
import com.obnoro.tvbrowser.event.playback.StartPlayEvent;
import com.obnoro.tvbrowser.event.recommend.ItemClickEvent;
import com.obnoro.tvbrowser.event.recommend.PageEvent;
import com.obnoro.tvbrowser.event.recommend.RecommendLogItem;
import com.obnoro.tvbrowser.event.recommend.RecommendShowEvent;
import com.obnoro.tvbrowser.request.AppContainer;
import com.obnoro.tvbrowser.bean.GridItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.ContentHistoryItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryItem;
import com.obnoro.tvbrowser.play.component.video.VideoFrameView.ScaleMode;
import com.obnoro.tvbrowser.util.MetricsReporter;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.firedata.sdk.Firedata;
import com.firedata.sdk.Props;
import com.quamerio.lib.android.app.AppContextHolder;
import com.quamerio.lib.android.util.DeviceInfo;
import com.quamerio.lib.android.util.Logger;

import java.util.List;
import java.util.Map;

public final class TrackingReporter {
    /**
     * Stays null until refreshSessionId(true) is first called, and is only replaced by later calls
     * passing true.
     */
    private static String sessionId = null;

    /**
     * Builds the id as the current time in milliseconds, a dot, then the result of
     * DeviceInfo.randomDigits(8), so two ids made in the same millisecond differ only in the
     * random part.
     */
    public static String createSessionId() {
        return System.currentTimeMillis() + "." + DeviceInfo.randomDigits(8);
    }

    /**
     * With false this returns the stored id unchanged, which is null if no session was ever
     * started. With true it always makes and stores a fresh id before returning it.
     */
    public static String refreshSessionId(boolean newSession) {
        if (newSession)
            sessionId = createSessionId();
        return sessionId;
    }

    public static String getGuid() {
        // The same value is passed to Firedata.onLogin in initialize, so events are tied to this
        // device id.
        String guid = DeviceId.getDeviceId();
        Logger.debug("guid", guid);
        return guid;
    }

    /**
     * 应用启动
     */
    public static void reportAppLaunch() {
        // Reports the launch twice: as a GET request to the browser log URL and as a Firedata
        // category event without properties.
        sendBrowserLog(new AppLaunchEvent());
        logCategoryEvent("综合", "应用启动");
    }

    /**
     * 普通事件打点
     *
     * @param category 事件分类
     * @param name     事件名称
     */
    public static void reportEvent(String category, String name) {
        // Plain category/name event with no properties; logEvent below does the same.
        logCategoryEvent(category, name);
    }

    /**
     * 打开网页
     *
     * @param url 网页地址
     */
    public static void reportWebPageOpen(String url) {
        sendBrowserLog(new WebPageOpenEvent(url));
        // The URL reaches both sinks: in the query string of the browser log and as the "url"
        // property of the Firedata event.
        logPropsEvent("WEBVIEW", "打开网页", Props.eventProps("url", url));
    }

    /**
     * 报告网页错误
     *
     * @param url  网页地址
     * @param code 错误码
     */
    public static void reportWebPageError(String url, int code) {
        logPropsEvent("WEBVIEW", "页面出错", Props.eventProps("url", url).event("errorCode", code));
    }

    public static void reportPageView(String url, boolean start) {
        // The browser log receives the start flag itself. Firedata gets a start or an end call for
        // the same URL, chosen by that flag.
        sendBrowserLog(new WebPageViewEvent(url, start));
        if (start)
            Firedata.pageViewStart(url);
        else
            Firedata.pageViewEnd(url);
    }

    public static void reportAction(String name) {
        // A null error gives isSuccess true and timeUsed 0.
        reportTimedResult(name, null, 0);
    }

    public static void reportResult(String name, String error) {
        // Any non-empty error gives isSuccess false. Null or "" counts as success, and the error
        // text is still sent as errorMsg.
        reportTimedResult(name, error, 0);
    }

    /**
     * isSuccess is true when error is null or empty. reportAction and reportResult send a timeUsed
     * of 0.
     */
    public static void reportTimedResult(String name, String error, long timeUsed) {
        logPropsEvent("综合", name, Props.eventProps("isSuccess", TextUtils.isEmpty(error)).event("errorMsg", error).event("timeUsed", timeUsed));
    }

    public static void reportFetchCall(String url, String error, long timeUsed) {
        // Uses the same success rule as reportTimedResult: isSuccess is true exactly when error is
        // null or empty.
        logPropsEvent("WEBVIEW", "调用FETCH接口", Props.eventProps("url", url).event("isSuccess", TextUtils.isEmpty(error)).event("errorMsg", error)
                .event("timeUsed", timeUsed));
    }

    public static void logEvent(String category, String action) {
        logCategoryEvent(category, action);
    }

    public static void reportPropsEvent(String category, String name, Props props) {
        logPropsEvent(category, name, props);
    }

    public static void reportFavoriteClick(int position, String url) {
        logPropsEvent("收藏", "点击内容", Props.eventProps("url", url).event("position", position));
    }

    public static void reportDownloadEvent(int code) {
        logPropsEvent("下载", "下载事件", Props.eventProps("code", code));
    }

    public static void reportDownloadClick(int position, String url, int state) {
        logPropsEvent("下载", "点击内容", Props.eventProps("url", url).event("position", position).event("state", state));
    }

    public static void reportPlayHistoryClick(int position, PlayHistoryItem item) {
        // The whole PlayHistoryItem is passed as the "item" property; how it is serialised is left
        // to Props.
        logPropsEvent("播放记录", "点击内容", Props.eventProps("position", position).event("item", item));
    }

    public static void reportNewPlayHistoryClick(int position, ContentHistoryItem item) {
        logPropsEvent("新版播放记录", "点击内容", Props.eventProps("position", position).event("item", item));
    }

    public static void reportWebSearch(String text) {
        logPropsEvent("全网搜索", "全网搜索", Props.eventProps("text", text));
    }

    public static void reportSearchText(String text) {
        logPropsEvent("TO_INTERNET", "搜索文字", Props.eventProps("text", text));
    }

    public static void reportFirstFramePlay(String id, String url) {
        logPropsEvent("播放器", "首帧播放", Props.eventProps("videoId", id).event("playUrl", url));
    }

    public static void reportPlayStart(String id, String url, int result, String error) {
        // The play-start result and error go to the video-play GET log through StartPlayEvent and
        // also to Firedata.
        sendVideoPlayLog(new StartPlayEvent(id, url, result, error));
        logPropsEvent("播放器", "START_PLAY", Props.eventProps("videoId", id).event("playUrl", url)
                .event("result", result).event("error", error));
    }

    public static void reportJsExecute(String id) {
        // Records a JS call to the execute interface in the video-play log, keyed only by video
        // id.
        sendVideoPlayLog(new ExecuteEvent(id));
        logPropsEvent("WEBVIEW", "JS调用execute接口", Props.eventProps("videoId", id));
    }

    public static void reportPlayBegin(String id, String url) {
        sendVideoPlayLog(new PlayEvent(id, url));
        logPropsEvent("播放器", "开始播放", Props.eventProps("videoId", id).event("playUrl", url));
    }

    public static void reportPlayRetry(String type, String subType) {
        logPropsEvent("播放器", "播放重试", Props.eventProps("type", type).event("stage", subType));
    }

    public static void reportShortVideo(String id, String url, String category, int duration) {
        // Reports only when category is non-null and not "comic" and duration is in 1..600000. For
        // example, duration 0 or 600001 is dropped silently and nothing is sent.
        if (null == category)
            return;
        if (category.equals("comic"))
            return;
        // 10 * 60 * 1000 = 600000 is the inclusive upper bound, and zero or negative durations are
        // excluded.
        if (duration <= 0 || duration > 10 * 60 * 1000)
            return;
        logPropsEvent("播放器", "超短视频", Props.eventProps("videoId", id).event("playUrl", url).event("category", category)
                .event("duration", duration));
    }

    public static void reportPlayUrlLoad(String id, String url) {
        logPropsEvent("播放器", "载入播放地址", Props.eventProps("videoId", id).event("playUrl", url));
    }

    public static void reportSourceSwitch(String id, String url, String fromSource, String toSource, int position, String stage) {
        logPropsEvent("播放器", "切换源", Props.eventProps("videoId", id).event("playUrl", url).event("fromSource", fromSource)
                .event("toSource", toSource).event("position", position).event("stage", stage));
    }

    public static void reportDefinitionSwitch(String id, String url, int fromDefinition, int toDefinition, int position, String stage) {
        logPropsEvent("播放器", "切换清晰度", Props.eventProps("videoId", id).event("playUrl", url).event("fromDefinition", fromDefinition)
                .event("toDefinition", toDefinition).event("position", position).event("stage", stage));
    }

    public static void reportEpisodeSwitch(String id, String url, int fromEpisode, int toEpisode) {
        logPropsEvent("播放器", "切换剧集", Props.eventProps("videoId", id).event("playUrl", url).event("fromEpisode", fromEpisode)
                .event("toEpisode", toEpisode));
    }

    public static void reportResolutionSwitch(String id, String url, ScaleMode from, ScaleMode to) {
        // ScaleMode values are passed to Props as they are, under the resolution keys.
        logPropsEvent("播放器", "切换分辨率", Props.eventProps("videoId", id).event("playUrl", url).event("fromResolution", from)
                .event("toResolution", to));
    }

    public static void reportProgressDrag(String id, String url, int oldPosition, int newPosition) {
        // The seek goes to the video-play log as SeekEvent and to Firedata, where old and new
        // positions become startPosition and endPosition.
        sendVideoPlayLog(new SeekEvent(id, url, oldPosition, newPosition));
        logPropsEvent("播放器", "拖动进度条", Props.eventProps("videoId", id).event("playUrl", url).event("startPosition", oldPosition)
                .event("endPosition", newPosition));
    }

    /**
     * state must be non-null. Only the exact string "start" is logged as resume; any other value
     * is logged as a pause.
     */
    public static void reportPlayPauseResume(String id, String url, String state, long duration,
                                             int position) {
        // The raw state string reaches StartPauseEvent unchanged. Only the Firedata event name
        // depends on the "start" comparison.
        sendVideoPlayLog(new StartPauseEvent(id, url, state, duration, position));
        logPropsEvent("播放器", state.equals("start") ? "播放继续" : "播放暂停", Props.eventProps("videoId", id).event("playUrl", url)
                .event("duration", duration).event("position", position));
    }

    public static void reportPluginError(String pluginId, int version, String url, String error, long takeTime) {
        logPropsEvent("插件", "出错", Props.eventProps("identifier", pluginId).event("pluginVersion", version).event("url", url)
                .event("errorMsg", error).event("timeUsed", takeTime));
    }

    /**
     * The success flag is sent as isSuccess, so this does not follow the error-string rule of
     * reportTimedResult.
     */
    public static void reportDefinitionFetch(String id, String source, String definition, boolean success) {
        logPropsEvent("播放器", "获取清晰度", Props.eventProps("videoId", id).event("source", source).event("definition", definition)
                .event("isSuccess", success));

    }

    public static void reportVvLog(String guid, String category, List<String> tags,
                                   String vvid, String playTime, String position, String origin, String id,
                                   String url, String source, String definition, String title) {
        // Only guid, category, tags, vvid, playTime, position and origin are POSTed to the VV URL.
        // id, url, source, definition and title go only to Firedata.
        sendVvLog(new RecommendShowEvent(guid, category, tags, vvid, playTime, position, origin));
        Logger.debug("VV log position: " + position);
        logPropsEvent("播放器", "VV", Props.eventProps("videoId", id).event("playUrl", url).event("category", category).event("origin", origin)
                .event("vvid", vvid).event("playTime", playTime).event("source", source).event("definition", definition).event("title", title)
                .event("position", position));
    }

    /**
     * item must be non-null. row and column come from the GridItem, and the category is "首页/"
     * plus the tab title.
     */
    public static void reportHomeItemClick(String guid, String sceneName, String sessionId, String position, String tabTitle, GridItem item, String itemJson) {
        // The same itemJson is sent as the POST body's item data and as the Firedata "info"
        // property.
        sendClickLog(new ItemClickEvent(guid, sceneName, sessionId, position, itemJson));
        // A tabTitle of "推荐" gives the category "首页/推荐". A null tabTitle gives "首页/null", since
        // String.format prints null.
        logPropsEvent(String.format("首页/%s", tabTitle), "点击内容", Props.eventProps("position", position).event("row", item.getRow())
                .event("column", item.getColumn()).event("info", itemJson));
    }

    public static void reportHomeExpose(String guid, String sceneName, String sessionId, String position, String tabTitle, boolean modified) {
        // The page exposure is always POSTed and logged as "<tab>展示". A second "<tab>操作" event is
        // added only when modified is true.
        sendShowLog(new PageEvent(guid, sceneName, sessionId, position));
        logCategoryEvent("首页", String.format("%s展示", tabTitle));
        if (modified)
            logCategoryEvent("首页", String.format("%s操作", tabTitle));
    }

    public static void reportPlayStateChange(String state, String id, String url, int position) {
        logPropsEvent("播放器", "播放状态改变", Props.eventProps("videoId", id).event("playUrl", url).event("position", position)
                .event("state", state));
    }

    public static void reportPlayError(String state, String id, String url, String category,
                                       String source, String definition, String title, int position) {
        Logger.debug("Play error log position: " + position);
        logPropsEvent("播放器", "播放错误", Props.eventProps("videoId", id).event("playUrl", url).event("category", category)
                .event("source", source).event("definition", definition).event("title", title).event("position", position).event("state", state));
    }

    public static void reportGroupEvent(String group, String action, String label) {
        // Builds a three-part metric name. For example, group "home", action "tab.click" and label
        // "ok" give "home.tab_click.ok". Dots in action are replaced so that it stays one segment,
        // but dots in group or label are kept. A null action throws.
        StringBuilder metric = new StringBuilder();
        metric.append(group).append(".");
        metric.append(action.replace(".", "_")).append(".");
        metric.append(label);
        MetricsReporter.recordCount(metric.toString());
    }

    public static void reportInit() {
        // Counts a fixed metric name each time it is called, with no Firedata event.
        MetricsReporter.recordCount("yunshang.init");
    }

    public static void reportBufferEvent(boolean start, String id, String url, int position) {
        // The start flag picks the event name, so buffer start and end are logged as two separate
        // events with the same properties.
        logPropsEvent("播放器", start ? "缓冲开始" : "缓冲结束", Props.eventProps("videoId", id).event("playUrl", url).event("position", position));
    }

    public static void reportMediaError(String id, String url, int position, int what, int extra) {
        // what and extra are forwarded as raw integers, with no interpretation here.
        logPropsEvent("播放器", "MediaPlayer onError回调", Props.eventProps("videoId", id).event("playUrl", url)
                .event("position", position).event("what", what).event("extra", extra));
    }

    public static void reportShowPlayMenu() {
        logCategoryEvent("播放器", "显示播放菜单");
    }

    public static void reportSourceInit(String id, String source) {
        logPropsEvent("播放器", "初始化播放源", Props.eventProps("videoId", id).event("source", source));
    }

    public static void initialize(AppContextHolder context) {
        // init runs before the other Firedata calls, which then turn off debug mode, enable
        // foreground tracking and log in with the device guid.
        Firedata.init(context, "YOUR_FIREDATA_APP_KEY", "yundan");
        Firedata.setDebug(false);
        Firedata.enableForegroundTracking(context);
        Firedata.onLogin(getGuid(), null);
    }

    public static void logCategoryEvent(String category, String name) {
        // Every category-only Firedata event passes through here. The debug line shows only
        // category and name.
        Logger.debug("Firedata event " + category + " " + name);
        Firedata.event(category, name);
    }

    public static void logPropsEvent(String category, String name, Props props) {
        // Every Firedata event with properties passes through here. The properties are not written
        // to the debug log.
        Logger.debug("Firedata event " + category + " " + name);
        Firedata.event(category, name, props);
    }

    private static void sendLogRequest(String url) {
        Logger.debug("LogManager", "send log: " + url);
        // Using the constructor without a method makes this a GET request carrying the whole
        // payload in the URL. The response body is discarded.
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // ignore response
            }
        }, null);
        // Caching is turned off, so a repeated identical log URL still goes to the network instead
        // of being answered from Volley's cache.
        request.setShouldCache(false);
        AppContainer.INSTANCE.getLogQueue().add(request);
    }

    private static void sendLogRequestWithParams(String url, final Map<String, String> params) {
        Logger.debug("LogManager", "send log: " + url + " , " + "log == " + params);
        // method 1 is a POST request carrying the params as its body
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // ignore response
            }
        }, null) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes the map returned here as the POST form body when the request is
                // sent. The map is read at that time, not when this request is built.
                return params;
            }
        };
        request.setShouldCache(false);
        AppContainer.INSTANCE.getLogQueue().add(request);
    }

    private static void sendShowLog(RecommendLogItem item) {
        // Show, click and VV logs differ only in the target URL and share dispatchLog.
        dispatchLog(UrlFactory.getListShowAppUrl(), item);
    }

    private static void sendClickLog(RecommendLogItem item) {
        dispatchLog(UrlFactory.getListClickAppUrl(), item);
    }

    private static void sendVvLog(RecommendLogItem item) {
        dispatchLog(UrlFactory.getVvUrl(), item);
    }

    private static void dispatchLog(String url, RecommendLogItem item) {
        // The three UrlFactory calls add parameters to the item before getParams is read. Moving
        // sendLogRequestWithParams above them would POST without those parameters.
        UrlFactory.addSystemParams(item);
        UrlFactory.addHardwareParams(item);
        UrlFactory.addAppParams(item);
        sendLogRequestWithParams(url, item.getParams());
    }

    private static void sendVideoPlayLog(LogEvent event) {
        // The event's query string is appended directly to the base URL. No separator is added
        // here, so the two must fit together as returned.
        String url = UrlFactory.getVideoPlayLogUrl() + event.toQueryString();
        sendLogRequest(url);
    }

    private static void sendBrowserLog(LogEvent event) {
        // Built the same way as the video-play log, but uses the browser log base URL.
        String url = UrlFactory.getBrowserLogUrl() + event.toQueryString();
        sendLogRequest(url);
    }
}

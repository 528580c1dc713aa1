package com.obnoro.tvbrowser.util.background;

import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.request.AppContainer;
import com.obnoro.tvbrowser.request.JsonRequest;
import com.obnoro.tvbrowser.util.MetricsReporter;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.google.gson.annotations.SerializedName;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Process-wide singleton that refreshes the background config at most once an hour and caches the
 * images on a worker thread.
 */
public class BackgroundManager {

    private long lastFetchTime = -1L;

    private Map<String, BackgroundItem> itemsByName = null;

    private DownloadThread downloadThread = null;

    private static class SingletonHolder {

        private static final BackgroundManager instance = new BackgroundManager();

    }

    public static BackgroundManager getInstance() {

        return SingletonHolder.instance;

    }

    private class ConfigResponse {

        @SerializedName("result")
        private List<BackgroundItem> items;

        public List<BackgroundItem> getItems() {
            return items;
        }
    }

    /**
     * Works through pending from the head. An item leaves the list once a file with a matching
     * hash exists or has been written, or once its download has failed.
     */
    private class DownloadThread extends Thread {

        private volatile boolean running = false;

        private volatile boolean cancelled = false;

        private List<BackgroundItem> pending = null;

        public DownloadThread(List<BackgroundItem> toDownload) {
            setName("tvbrowser-background-download-thread");
            pending = toDownload;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            running = true;
            while (!cancelled && null != pending && !pending.isEmpty()) {
                final BackgroundItem item = pending.get(0);
                // first to check if the item is already cached
                final String existingFile = BackgroundItem.findCachedFile(item.getName());
                boolean shouldDownload = true;
                if (!TextUtils.isEmpty(existingFile)) {
                    // The existing file's hash is the text between its first "_" and its first
                    // ".", matching the layout from getCacheFile.
                    final String existingHash = parseHashFromName(FilenameUtils.getName(existingFile));
                    // check if the hash of existing file matches the new hash
                    if (!TextUtils.isEmpty(existingHash) && existingHash.equals(item.getHash())) {
                        shouldDownload = false;
                    } else {
                        // A file with a stale or unreadable hash is deleted before the new one is
                        // fetched, so findCachedFile never returns it.
                        new File(existingFile).delete();
                    }
                }

                if (shouldDownload) {
                    final Request req = new Request.Builder().url(item.getUrl()).build();
                    final long startTime = SystemClock.uptimeMillis();
                    try {
                        final Response response = HttpUtil.execute(req, 6);
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new IOException("HTTP " + response.code());
                        }
                        final InputStream in = response.body().byteStream();
                        FileUtils.copyInputStreamToFile(in, item.getCacheFile());
                        final long elapsedTime = SystemClock.uptimeMillis() - startTime;
                        MetricsReporter.recordTiming("api.background_download", elapsedTime);
                        TrackingReporter.reportTimedResult("下载背景图", null, elapsedTime);
                    } catch (IOException e) {
                        TrackingReporter.reportTimedResult("下载背景图", "exception: " + e.getLocalizedMessage(),
                                SystemClock.uptimeMillis() - startTime);
                        e.printStackTrace();
                        // A partly written file is not kept. The failed item is removed below; the
                        // next config refresh queues it again.
                        item.getCacheFile().delete();
                    }
                }
                // pending is the list from the config response, so this also shrinks that list.
                pending.remove(0);
            }
            running = false;
        }
    }

    private BackgroundManager() {

    }

    /**
     * Returns whatever is cached now. The config refresh and downloads run asynchronously, so a
     * new background shows up only on a later call.
     */
    public String fetchBackground(final String name) {

        Logger.debug("BackgroundManager", "fetch background: " + name);

        if (TextUtils.isEmpty(name)) {
            return null;
        }

        refreshConfig();

        return BackgroundItem.findCachedFile(name);
    }

    private void refreshConfig() {
        final long now = SystemClock.uptimeMillis();
        // Throttles to once per 3,600,000 ms (60 * 60 * 1000) of uptime. lastFetchTime of -1 means
        // no fetch yet.
        if (lastFetchTime > 0 && now - lastFetchTime < 60L * 60L * 1000L) { // less than 1  hour
            Logger.debug("BackgroundManager", "ignore fetch background config request; current time: "
                    + now + ", last check time: " + lastFetchTime);
            return;
        }

        // Set before the request goes out, so a failed request also waits a full hour before the
        // next try.
        lastFetchTime = now;

        final JsonRequest req = new JsonRequest(0, UrlFactory.getCheckBackgroundUrl(),
                ConfigResponse.class, new com.android.volley.Response.Listener<ConfigResponse>() {

            @Override
            public void onResponse(ConfigResponse response) {
                final long elapsedTime = SystemClock.uptimeMillis() - now;
                TrackingReporter.reportTimedResult("获取背景图地址", null, elapsedTime);
                MetricsReporter.recordTiming("api.background", elapsedTime);

                // A missing or empty list keeps the previous map and leaves any running download
                // alone.
                if (null != response && null != response.getItems() && !response.getItems().isEmpty()) {
                    itemsByName = new HashMap<>();
                    for (BackgroundItem item : response.getItems()) {
                        // On duplicate names the later entry replaces the earlier one.
                        itemsByName.put(item.getName(), item);
                    }

                    startDownload(response.getItems());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.debug("BackgroundManager", "update background config error: " + volleyError.getLocalizedMessage());
                TrackingReporter.reportTimedResult("获取背景图地址", volleyError.getLocalizedMessage(),
                        SystemClock.uptimeMillis() - now);
            }
        });

        AppContainer.INSTANCE.getContentQueue().add(req);
    }

    private void startDownload(List<BackgroundItem> items) {
        // cancel() is only checked between items, so the old thread may finish its current
        // download while the new one starts.
        if (null != downloadThread && downloadThread.isRunning()) {
            downloadThread.cancel();
        }

        downloadThread = new DownloadThread(items);
        downloadThread.start();
    }

    /**
     * For "home_ab12.jpg" returns "ab12". Throws if the name has no "." or its first "." comes
     * before the first "_".
     */
    private String parseHashFromName(final String filenameExternal) {
        return filenameExternal.substring(filenameExternal.indexOf("_") + 1,
                filenameExternal.indexOf("."));
    }
}

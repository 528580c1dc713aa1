/*
 * Downloads the injection-rule JSON and hands usable results to JavaScriptHolder. A single shared
 * loader keeps a list of candidate URLs and an index into it. loadNext takes the next URL and
 * enqueues a request; a failure or unusable reply calls loadNext again until the list runs out. A
 * 200 reply that has rules is saved to a cache file and applied, and a 304 reply keeps the current
 * rules. loadCachedContents seeds rules at startup from that file, or from a bundled asset copied
 * into it on first run. setUrls must run before loadNext, because nextUrl reads urls.
 */
package com.obnoro.tvbrowser.fragment.javascript;

import android.os.SystemClock;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.util.MetricsReporter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quamerio.lib.android.content.assets.AssetReader;
import com.quamerio.lib.android.util.FileUtils;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class JavaScriptLoader {

    /**
     * Computed when the class loads, so BrowserApplication's instance must already exist by then.
     */
    private final static String cachePath = BrowserApplication.getInstance().getCacheDir().getAbsolutePath() + "/JavaScriptContents.json";//对应了存缓存的路径
    private static JavaScriptLoader instance;
    /**
     * Holds loaded JavaScript contents.
     */
    private JavaScriptContents loadedContents = null;
    /**
     * Indicates current load url index.
     */
    private int curIndex = 0;
    /**
     * Indicates all load urls.
     */
    private String[] urls = null;

    private JavaScriptLoader() {
    }

    public static JavaScriptLoader getInstance() {
        if (instance == null) {
            instance = new JavaScriptLoader();
        }
        return instance;
    }

    /**
     * Resetting the index makes a new list start from its first URL.
     */
    public JavaScriptLoader setUrls(String[] urls) {
        this.urls = urls;
        curIndex = 0;
        return this;
    }



    /**
     * Once the list is used up, nextUrl returns null and loadFromUrl returns, which ends the chain
     * of retries.
     */
    public void loadNext() {
        String url = nextUrl();
        loadFromUrl(url);
    }

    /**
     * @return the url to download, null if no url available.
     */
    private String nextUrl() {
        String url = null;
        // With two URLs, index 0 gives the CDN URL, 1 gives the server URL, and 2 gives null.
        if (curIndex < urls.length) {
            url = urls[curIndex];
            Logger.info("LoadInjectJS", "curIndex:" + curIndex);
            Logger.info("LoadInjectJS", "url:" + url);
            curIndex++;
        }
        return url;
    }

    public void loadFromUrl(String url) {
        if (url == null) {
            return;//没有url则不加载
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        final long startTime = SystemClock.uptimeMillis();

        HttpUtil.enqueue(request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure falls through to the next URL before the timing is reported.
                loadNext();
                TrackingReporter.reportTimedResult("获取注入JS", e.getLocalizedMessage(), SystemClock.uptimeMillis() - startTime);
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // The body is read once; the same text is parsed and, on a 200, cached word for
                // word.
                String res = response.body().string();
                JavaScriptContents contents = parseResponse(response, res);
                long duration = SystemClock.uptimeMillis() - startTime;
                TrackingReporter.reportTimedResult("获取注入JS", null, duration);
                MetricsReporter.recordTiming("api.inject", duration);
                // Null means the JSON was unparseable, or the status was neither 304 nor 200 with
                // at least one rule.
                if (contents == null) {
                    loadNext();//没有返回内容，继续加载下一个地址
                } else {
                    switch (contents.statusCode){
                        case 200:
                            Logger.debug("LoadInjectJS","update js="+ response);
                            // The raw JSON is stored so the next startup's loadCachedContents
                            // parses the same data.
                            FileUtils.writeFile(res,cachePath);//写缓存
                            applyContents(contents);
                            break;
                        case 304:
                            Logger.debug("LoadInjectJS","do not need to update js");
                            // The rules are already current, so no further URL is tried and the
                            // holder keeps its contents; other status codes never reach this
                            // switch because parseContents filters them out.
                            curIndex = 0;
                            break;
                    }

                }
            }

        });


    }
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void loadCachedContents() {
        String cachedJsonString = null;
        File file = new File(cachePath);
        Logger.debug("TAG",file.getPath());
            try {
                // On first run the cache file is created and filled from the bundled asset, so
                // later starts read the file instead.
                if (file.exists()){
                    cachedJsonString = FileUtils.readFile(cachePath);
                    Logger.debug("TAG","//read =");
                }else{
                    file.createNewFile();
                    cachedJsonString = AssetReader.readText("JavaScriptContents.json");
                    FileUtils.writeFile(cachedJsonString,cachePath);
                    Logger.debug("TAG","//copy from asset and read =");
                }
            } catch (IOException e) {
                Logger.debug("LoadInjectJS","js read or write failed");
            }
        // If reading failed, the JSON is null and parses to null, which JavaScriptHolder ignores.
        applyContents(parseContents(cachedJsonString));
    }

    private void applyContents(JavaScriptContents contents) {
        // Applying any result resets the index, so a later loadNext starts again from the first
        // URL.
        curIndex = 0;
        JavaScriptHolder.setContents(contents);//加载js
    }

    private JavaScriptContents parseResponse(Response response, String res) {
        if (response == null ) {
            return null;
        }
        return parseContents(res);
    }

    private JavaScriptContents parseContents(String json) {
        try {
            Gson gson = new Gson();
            JavaScriptContents contents = gson.fromJson(json, JavaScriptContents.class);
            if (contents == null) {
                return null;
            }

            // Accepts a 200 with at least one rule, or any 304; for example
            // {"statusCode":200,"rules":[]} returns null, so the next URL is tried.
            if ((contents.statusCode == 200 && contents.rules != null && !contents.rules.isEmpty()) || contents.statusCode == 304) {
                return contents;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}

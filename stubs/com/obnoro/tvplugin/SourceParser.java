// Stand-in for the parser plugin (the plugin_N.dex PluginManager loads): fetches the source page and returns the media links and video id found in it.
package com.obnoro.tvplugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceParser {
    private static final List<String> LEVELS = Arrays.asList(
            "FLUENCY", "STANDARD_DEFINITION", "HIGH_DEFINITION", "SUPER_DEFINITION", "BLUE_RAY");
    private static final Pattern MEDIA = Pattern.compile("[^\"'()\\s<>=]+\\.(?:mp4|m3u8)\\b(?:\\?[^\"'()\\s<>]*)?");
    private static final Pattern VIDEO_ID = Pattern.compile("(?:videoId|vid)[\"']?\\s*[:=]\\s*[\"']?([\\w=-]+)");

    /**
     * params: {"identifier", ["definition"], "url", ...}; answer: {"definitions": {level: link},
     * "videoId": {"videoId": id}, "adTime": "0"}, the link at the level asked for (high when none).
     */
    public static String parse(String params) throws IOException, JSONException {
        JSONObject in = new JSONObject(params);
        URL page = new URL(in.getString("url"));
        HttpURLConnection conn = (HttpURLConnection) page.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        String body;
        InputStream is = conn.getInputStream();
        try {
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            body = scanner.hasNext() ? scanner.next().replace("\\/", "/") : "";
        } finally {
            is.close();
        }
        int level = LEVELS.indexOf(in.optString("definition")) + 1;
        JSONObject definitions = new JSONObject();
        Matcher media = MEDIA.matcher(body);
        if (media.find()) {
            definitions.put(String.valueOf(level > 0 ? level : 3), new URL(page, media.group()).toString());
        }
        JSONObject videoId = new JSONObject();
        Matcher vid = VIDEO_ID.matcher(body);
        if (vid.find()) {
            videoId.put("videoId", vid.group(1));
        }
        return new JSONObject().put("definitions", definitions).put("videoId", videoId).put("adTime", "0").toString();
    }
}

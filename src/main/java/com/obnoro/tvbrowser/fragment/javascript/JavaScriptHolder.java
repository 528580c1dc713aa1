/*
 * Keeps the current URL-to-script injection rules in one static field and turns URLs, key codes
 * and plugin messages into "javascript:" URLs for the web view. init first has JavaScriptLoader
 * apply the local cache, then starts a network refresh that tries a CDN URL before a server URL;
 * the loader pushes each usable result back through setContents. getJavaScriptForUrl matches a
 * page's lowercased host:port against each rule's pattern in order and returns the first hit. When
 * no rules are loaded or none match, it starts another load and returns null.
 */
package com.obnoro.tvbrowser.fragment.javascript;

import android.net.Uri;
import android.text.TextUtils;

import com.obnoro.tvbrowser.util.UrlFactory;
import com.quamerio.lib.android.util.Logger;

/**
 * Holds JavaScript content, and provides method to get js to use against given url.
 */
public final class JavaScriptHolder {

    /**
     * Stays null until setContents receives a non-null value; while it is null, lookups call init.
     */
    private static JavaScriptContents contents = null;//js内容

    public static String keyDownScript(int keyCode) {
        // For example, keyCode 21 gives "javascript:__tv_keydown('21')".
        return callFunction("__tv_keydown", String.valueOf(keyCode));
    }

    /**
     * Prefixes the given script with the "javascript:" scheme.
     */
    public static String toJavaScriptUrl(String javascript) {
        return "javascript:" + javascript;
    }

    public static void init() {
        // The cache load normally sets contents at once, so updateJavaScript can then read its
        // host.
        if (contents == null) {
            Logger.debug("JavaScriptHolder", "init()");
            JavaScriptLoader.getInstance().loadCachedContents();//先加载本地缓存存在内存中
            updateJavaScript();//然后开始请求服务器js，先走CDN，然后走服务器
        }
    }

    public static void updateJavaScript() {
        Logger.debug("JavaScriptHolder", "updateJavaScript()");
        // Before any rules are loaded, the host is null, so UrlFactory gets no host to build on.
        String serverUrl = UrlFactory.getJavascriptServerUrl(contents == null ? null : contents.host, "server");
        String cdnUrl = UrlFactory.getJavascriptUrl(contents == null ? null : contents.host);
        Logger.debug("JavaScriptHolder", "cdn: " + cdnUrl + "; server: " + serverUrl);
        // The CDN URL is tried first; the loader moves on to the server URL only when the CDN
        // fails or returns unusable content.
        JavaScriptLoader.getInstance().setUrls(new String[] {cdnUrl,serverUrl}).loadNext();
    }

    public static void setContents(JavaScriptContents loadedContents) {
        // A null result from a failed parse is ignored, so the previous rules stay in use.
        if (loadedContents != null) {
            contents = loadedContents;
        }
    }

    /**
     * 返回需要注入的js
     */
    public static String getJavaScriptForUrl(String urlString) {
        if (contents == null || TextUtils.isEmpty(urlString)) {//未初始化或者传进来的url是空的
            init();
            Logger.debug("JavaScriptHolder", "javascript contents null or url null, no javascript content found for: "
                + urlString);
            return null;
        }

        String authority = Uri.parse(urlString).getAuthority();    //host:port
        if (TextUtils.isEmpty(authority)) {
            init();
            Logger.debug("JavaScriptHolder", "authority null, no javascript content found for: " + urlString);
            return null;
        }
        authority = authority.toLowerCase();//小写，域英文

        for (InjectRule rule : contents.rules) {//rules中找到能匹配的
            String hostPattern = rule.hostPattern.toLowerCase();
            // String.matches needs the whole authority to match, so a pattern must also cover any
            // port; the first matching rule in list order wins.
            if (authority.matches(hostPattern)) {
                return toJavaScriptUrl(rule.scriptName);
            }
        }

        // A miss triggers a fresh rule download, so each unmatched URL can start a new request.
        updateJavaScript();
        Logger.debug("JavaScriptHolder", "no pattern matched, no javascript content found for: " + urlString);
        return null;
    }


    public static String wpaFetchCompleteScript(String code,String message) {
        return callFunction("wpaFetchComplete",code,message);
    }

    public static String fetchPluginScript(String code) {
        Logger.info("js to android plugin", code);
        return callFunction("wpaFetchPlugin", code);
    }

    public static String outputModeScript() {
        return toJavaScriptUrl("window.nowMode = \"outPut\";");
    }

    /**
     * Each parameter is wrapped in single quotes, so callFunction("f", "a", "b") gives
     * "javascript:f('a', 'b')".
     */
    private static String callFunction(String name, String... params) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("(");
        for (int i = 0; i < params.length; i++) {
            sb.append("'").append(escapeJavaScriptString(params[i])).append("'");
            if (i < params.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return toJavaScriptUrl(sb.toString());
    }

    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            // The result ends up inside quotes, so a null parameter reaches the script as the
            // string 'null' and not as JavaScript null.
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

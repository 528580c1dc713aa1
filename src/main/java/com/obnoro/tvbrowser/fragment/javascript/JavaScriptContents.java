package com.obnoro.tvbrowser.fragment.javascript;

import java.util.List;

/**
 * The injection rules as the server sends them and the cache file keeps them: statusCode 200
 * brings new rules, 304 means unchanged; host is sent back as the hash of what is held.
 */
public class JavaScriptContents {
    int statusCode;
    String host;
    List<InjectRule> rules;
}

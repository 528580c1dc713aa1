package com.obnoro.tvbrowser.fragment.javascript;

/**
 * A page whose lower-case host[:port] matches hostPattern (a regular expression) gets scriptName,
 * JavaScript source, run in it.
 */
public class InjectRule {
    String hostPattern;
    String scriptName;
}

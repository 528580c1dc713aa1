package com.obnoro.tvbrowser.tvpluginframework;

/**
 * A parse answer: res is the plugin's JSON, pluginVersion the version of the plugin that gave it.
 */
public class Result {
    public final String res;
    public final int pluginVersion;

    Result(String res, int pluginVersion) {
        this.res = res;
        this.pluginVersion = pluginVersion;
    }

    public boolean isOK() {
        return res != null;
    }

    @Override
    public String toString() {
        return "Parsed result: " + res;
    }
}

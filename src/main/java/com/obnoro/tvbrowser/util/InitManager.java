package com.obnoro.tvbrowser.util;

import android.content.Context;

import com.obnoro.tvbrowser.tvpluginframework.PluginManager;

/**
 * Sets up the plugin framework at start and hands out its manager.
 */
public class InitManager {
    private static final InitManager INSTANCE = new InitManager();

    private PluginManager pluginManager = null;

    public static InitManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        pluginManager = new PluginManager(context);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}

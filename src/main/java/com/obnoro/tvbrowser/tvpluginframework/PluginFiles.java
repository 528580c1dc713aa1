/*
 * Process-wide singleton that manages plugin dex storage under the app's files directory, a
 * plugins directory with dexOpt and tmp subdirectories, plus a "plugin" SharedPreferences file. On
 * first construction it compares the stored framework version with the current one and, on a
 * mismatch, wipes the preferences, sets need_load_from_assets and deletes the plugin directory,
 * then recreates the directories. Plugin files are recognised by the name plugin_<digits>.dex,
 * whose digits give the version. Finders return a Pair of location (an asset path String or a
 * File) and Integer version, or null when none is found.
 */
package com.obnoro.tvbrowser.tvpluginframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Locates plugin dex files in the assets and in the app's plugin directories.
 */
class PluginFiles {

    /**
     * plugin_12.dex matches with group "12"; plugin_.dex or plugin_12.jar do not.
     */
    private static final Pattern pluginNamePattern = Pattern.compile("^plugin_(\\d+)\\.dex$");

    private SharedPreferences prefs;
    private AssetManager assets;

    public final File pluginDir;
    public final File dexOptDir;
    public final File tmpDir;

    private static PluginFiles instance;
    private static final Object lock = new Object();
    /**
     * Set to "3" in the constructor before checkFrameworkVersion reads it.
     */
    private static String frameworkVersion = "1.0";

    private PluginFiles(Context context) {
        this.prefs = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
        this.assets = context.getAssets();

        this.pluginDir = new File(context.getFilesDir(), "plugins");
        this.dexOptDir = new File(this.pluginDir, "dexOpt");
        this.tmpDir = new File(this.pluginDir, "tmp");

        frameworkVersion = "3";

        // The version check may delete pluginDir, so it must run before the directories are
        // recreated; the reverse order would leave them missing.
        this.checkFrameworkVersion();
        this.ensureDirectories();
    }

    public static PluginFiles getInstance(Context context) {
        // Concurrent first calls build only one instance; the first caller's context is used and
        // later contexts are ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new PluginFiles(context);
            }

            return instance;
        }
    }

    private void checkFrameworkVersion() {
        String localFrameworkVersion = this.prefs.getString("plugin_framework_version", null);
        // A missing stored version (null) also mismatches, so a first run clears the preferences
        // and marks assets for loading.
        if (!frameworkVersion.equals(localFrameworkVersion)) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.clear();
            editor.putBoolean("need_load_from_assets", true);
            editor.putString("plugin_framework_version", frameworkVersion);
            editor.apply();

            if (this.pluginDir.exists()) {
                try {
                    // Deletion errors are ignored; ensureDirectories then creates whatever
                    // directories are missing.
                    FileUtils.deleteDirectory(this.pluginDir);
                } catch (IOException ignored) {

                }
            }
        }
    }

    private void ensureDirectories() {
        if (!this.pluginDir.exists()) {
            this.pluginDir.mkdirs();
        }

        if (!this.dexOptDir.exists()) {
            this.dexOptDir.mkdirs();
        }

        if (!this.tmpDir.exists()) {
            this.tmpDir.mkdirs();
        }
    }

    public boolean needLoadFromAssets() {
        // Defaults to true, so an absent key means assets still need loading.
        return this.prefs.getBoolean("need_load_from_assets", true);
    }

    public void markLoadedFromAssets() {
        this.prefs.edit().putBoolean("need_load_from_assets", false).apply();
    }


    public static String buildPluginFileName(int version) {
        // Inverse of the name pattern: 7 gives plugin_7.dex, which parsePluginVersion reads back
        // as 7.
        return String.format("plugin_%d.dex", version);
    }


    /**
     * Takes the first matching name in the listing order of the "plugins" asset folder and returns
     * ("plugins/<name>", version); null when nothing matches or listing throws.
     */
    public Pair findAssetPlugin() {
        try {
            String assetPath = findPluginAssetName(this.assets.list("plugins"));
            if (assetPath != null) {
                int version = parsePluginVersion(assetPath);
                // -1 occurs when the digits overflow an int, e.g. plugin_99999999999.dex matches
                // the pattern but cannot be parsed.
                if (version != -1) {
                    assetPath = "plugins" + File.separator + assetPath;
                    return new Pair(assetPath, version);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private Pair findPluginIn(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                // Returns the first match in listFiles() order, which is unspecified, not the
                // highest version.
                for (File file : files) {
                    if (file != null && file.isFile() && isPluginFileName(file.getName())) {
                        int version = parsePluginVersion(file.getName());
                        if (version != -1) {
                            return new Pair(file, version);
                        }
                    }
                }
            }
        }

        return null;
    }

    public Pair findPluginInPluginDir() {
        return this.findPluginIn(this.pluginDir);
    }

    public Pair findPluginInTmpDir() {
        return this.findPluginIn(this.tmpDir);
    }

    /**
     * Deletes every file matching the plugin name pattern in the given directory, whatever its
     * version.
     */
    public static void deleteOldPlugins(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file != null && file.isFile() && isPluginFileName(file.getName())) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the name does not match or its digits do not fit in an int.
     */
    private static int parsePluginVersion(String name) {
        Matcher matcher = pluginNamePattern.matcher(name);
        if (matcher.matches()) {
            String versionStr = matcher.group(1);

            try {
                return Integer.parseInt(versionStr);
            } catch (NumberFormatException ignored) {

            }
        }

        return -1;
    }

    private static String findPluginAssetName(String[] names) {
        if (names != null && names.length > 0) {
            for (String name : names) {
                if (!TextUtils.isEmpty(name) && isPluginFileName(name)) {
                    return  name;
                }
            }
        }

        return null;
    }

    private static boolean isPluginFileName(String name) {
        return pluginNamePattern.matcher(name).matches();
    }

}

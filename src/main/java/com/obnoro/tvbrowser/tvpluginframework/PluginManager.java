/*
 * Builds a reflective handle to a static parse(String) method and runs it on a background thread
 * for each request. The constructor first refreshes the plugin directory from the assets when
 * PluginFiles asks for it, then picks the class loader. parse and cancel share the lastParse
 * counter, so only the latest request's callback fires.
 */
package com.obnoro.tvbrowser.tvpluginframework;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.ThreadUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import dalvik.system.DexClassLoader;

/**
 * Runs the parser plugin: the dex PluginFiles locates (copied from the assets first when they
 * hold a new one), else the parser the app carries. Parses run off the main thread; cancel() drops
 * the answer of any parse still running.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    private static final String PARSER_CLASS = "com.obnoro.tvplugin.SourceParser";

    public interface CallBack {
        void onResult(@NonNull Result result);
    }

    /**
     * Id of the newest parse. Both parse and cancel raise it, and a finished parse reports only if
     * its id is still the current one.
     */
    private final AtomicInteger lastParse = new AtomicInteger();
    /**
     * Stays null if loading failed in the constructor.
     */
    private Method parser = null;
    /**
     * Stays 0 when the parser comes from the app's own class loader rather than a dex file.
     */
    private int pluginVersion = 0;

    public PluginManager(Context context) {
        PluginFiles files = PluginFiles.getInstance(context);
        try {
            // If the copy throws, markLoadedFromAssets is skipped and the flag stays set, so the
            // next construction tries again. An asset list with no plugin still clears the flag.
            if (files.needLoadFromAssets()) {
                Pair asset = files.findAssetPlugin();
                if (asset != null) {
                    // Old plugin_N.dex files are removed before the copy, so
                    // findPluginInPluginDir, which takes the first match, finds only the copied
                    // one.
                    PluginFiles.deleteOldPlugins(files.pluginDir);
                    FileUtils.copyInputStreamToFile(context.getAssets().open((String) asset.first),
                            new File(files.pluginDir, PluginFiles.buildPluginFileName((Integer) asset.second)));
                }
                files.markLoadedFromAssets();
            }
            ClassLoader loader = PluginManager.class.getClassLoader();
            Pair plugin = files.findPluginInPluginDir();
            if (plugin != null) {
                // The dex is optimized into dexOptDir. With a null parent, the plugin's classes
                // resolve against the boot class loader and the dex only, not against the app's
                // classes.
                loader = new DexClassLoader(((File) plugin.first).getPath(), files.dexOptDir.getPath(), null, null);
                pluginVersion = (Integer) plugin.second;
            }
            // Any failure here, such as a missing class or method, is only logged and leaves
            // parser null.
            parser = loader.loadClass(PARSER_CLASS).getMethod("parse", String.class);
            Logger.info(TAG, "parser plugin version: " + pluginVersion);
        } catch (Exception e) {
            Logger.error(TAG, "load plugin error: " + e);
        }
    }

    public void parse(final String jsonParams, final CallBack callBack) {
        // Ids count 1, 2, 3 and so on. For example, parse A gets 1 and parse B gets 2, so A's
        // callback is skipped when A finishes.
        final int id = lastParse.incrementAndGet();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String res = null;
                try {
                    // A null receiver works only because parse is static. If parser is null, this
                    // throws and is caught, so the callback still gets a Result with a null res.
                    res = (String) parser.invoke(null, jsonParams);
                } catch (Exception e) {
                    Logger.error(TAG, "parse error: " + (e.getCause() != null ? e.getCause() : e));
                }
                // The callback runs on the background thread, not on the caller's thread.
                if (id == lastParse.get()) {
                    callBack.onResult(new Result(res, pluginVersion));
                }
            }
        });
    }

    /**
     * Moves the counter past the id of every parse still running, so none of them calls back.
     */
    public void cancel() {
        lastParse.incrementAndGet();
    }
}

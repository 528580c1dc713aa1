package com.quamerio.lib.android.storage.cache;

import com.quamerio.lib.android.app.AppContextHolder;
import com.quamerio.lib.android.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Text kept under a key, one file per key in the app's cache dir.
 */
public final class CacheStorage {

    private static File file(String key) {
        File dir = new File(AppContextHolder.getContext().getCacheDir(), "cache_storage");
        dir.mkdirs();
        return new File(dir, key);
    }

    /**
     * The text kept under key, or "" when nothing is.
     */
    public static String get(String key) {
        try {
            return FileUtils.readFile(file(key).getPath());
        } catch (IOException e) {
            return "";
        }
    }

    public static void put(String key, String value) {
        try {
            FileUtils.writeFile(value, file(key).getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private CacheStorage() {}
}

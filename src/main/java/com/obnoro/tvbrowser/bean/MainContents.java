package com.obnoro.tvbrowser.bean;

import com.quamerio.lib.android.app.AppContextHolder;
import com.quamerio.lib.android.util.GsonUtils;
import com.quamerio.lib.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The home tab list (Gson bean of the tab-list response), cached by AppInitializer at
 * CACHE_FILE_PATH.
 */
public class MainContents {

    private static final String TAG = "MainContents";

    public static final String CACHE_FILE_PATH = AppContextHolder.getContext().getFilesDir()
            + File.separator + "main_contents.json";

    private List<Tab> tabList;

    public List<Tab> getTabList() {
        return tabList;
    }

    /**
     * The cached tab list, or null when there is no cache or it does not parse.
     */
    public static MainContents load() {
        try (Reader reader = new InputStreamReader(new FileInputStream(CACHE_FILE_PATH), "UTF-8")) {
            return GsonUtils.getGson().fromJson(reader, MainContents.class);
        } catch (Exception e) {
            Logger.debug(TAG, "no tab list: " + e);
            return null;
        }
    }
}

package com.obnoro.tvbrowser.util.background;

import android.text.TextUtils;

import com.obnoro.tvbrowser.util.AppFiles;
import com.obnoro.tvbrowser.util.TempFileManager;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class BackgroundItem {

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private String url;

    @SerializedName("hash")
    private String hash;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Returns the absolute path of a cached background whose file name, up to the first "_",
     * equals name. Returns null for an empty name or when nothing matches.
     */
    public static String findCachedFile(String name) {
        if (!TextUtils.isEmpty(name)) {
            TempFileManager tempFileManager = TempFileManager.getInstance();
            File[] cachedFiles = tempFileManager.listOrCreateDir(AppFiles.INSTANCE.getBackgroundFile());
            if (null != cachedFiles && cachedFiles.length != 0) {
                for (final File cachedFile : cachedFiles) {
                    final String filenameExternal = cachedFile.getName();
                    final int index = filenameExternal.indexOf("_");
                    if (index < 1) {
                        continue;
                    }
                    final String fileName = filenameExternal.substring(0, index);
                    if (name.equals(fileName)) {
                        return cachedFile.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    public File getCacheFile() {
        // Names the file name_hash plus the url's extension from its last dot; e.g. "home",
        // "ab12", ".../bg.jpg" gives "home_ab12.jpg". The url must contain a "."; otherwise
        // substring throws.
        final String fileName = name + "_" + hash +
                url.substring(url.lastIndexOf("."), url.length());
        // getName() keeps only the last path segment, so a "/" in name or hash cannot move the
        // file out of the background directory.
        return new File(AppFiles.INSTANCE.getBackgroundFile(), new File(fileName).getName());
    }
}

package com.quamerio.lib.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public final class StorageUtil {

    /**
     * The root of the external storage, or null when none is mounted.
     */
    public static String getExternalStoragePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Free space under path in KiB.
     */
    public static long getAvailableSize(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
    }

    private StorageUtil() {}
}

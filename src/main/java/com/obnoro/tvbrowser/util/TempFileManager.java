/*
 * Moves one file aside to "temp.png" in a given directory and later restores it or deletes it,
 * through a lazily created shared instance. moveToTemp records both paths, which restoreFromTemp
 * and deleteTemp then use, so it must run with moveRequired true first. The rename and delete
 * results are ignored.
 */
package com.obnoro.tvbrowser.util;

import java.io.File;

public class TempFileManager {
    File sourceFile = null;
    File targetFile = null;

    public static TempFileManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static TempFileManager instance = new TempFileManager();
    }

    public void moveToTemp(boolean moveRequired, String sourceName, File targetDir) {
        if (moveRequired) {
            sourceFile = new File(sourceName);
            // A later call replaces both recorded paths, so only the most recent move can be
            // restored or deleted.
            targetFile = new File(targetDir + File.separator + "temp.png");
            sourceFile.renameTo(targetFile);
        }
    }

    public void deleteTemp() {
        if (targetFile != null) {
            targetFile.delete();
        }
    }

    /**
     * mkdir creates one level only. listFiles returns null when the directory still does not
     * exist.
     */
    public File[] listOrCreateDir(File dir) {
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir.listFiles();
    }

    public void restoreFromTemp() {
        if (targetFile != null && sourceFile != null) {
            targetFile.renameTo(sourceFile);
        }
    }
}

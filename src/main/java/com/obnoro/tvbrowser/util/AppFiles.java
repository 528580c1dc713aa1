/*
 * Resolves the app's file and folder paths once, in a single enum instance, and creates the
 * folders. init builds four file paths under the internal files directory. From StorageUtil's
 * external storage path it also builds a download folder and two log folders, and then creates
 * those folders. The getters only return what init stored, so init must run first: before it, the
 * File getters throw because their path is null, getLogRandomFiles throws, and the folder getters
 * return null.
 */
package com.obnoro.tvbrowser.util;

import android.content.Context;

import com.quamerio.lib.android.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum AppFiles {

    INSTANCE;

    private static final String START_PAGE_FILE_NAME = "startpage";
    private static final String BACKGROUND_FILE_NAME = "TvBackgroundDrawable";
    private static final String FLOATLAYER_FILE_NAME = "floatlayer";
    private static final String UPGRADE_FILE_NAME = "TvBrowser.apk";
    private static final String LOG_RANDOM_FILE_NAME = "ranBackup";

    private String mLogFilePath1 = null;
    private String mLogFilePath2 = null;
    private String mUpgradeFilePath = null;
    private String mStartPageFilePath = null;
    private String mBackgroundFilePath = null;
    private String mLayerFilePath = null;
    private String mDownloadFolder = null;
    private String mDownloadRootFolder = null;
    private boolean mIsInit = false;

    public final File getStartFile() {
        return new File(mStartPageFilePath);
    }

    public final File getBackgroundFile() {
        return new File(mBackgroundFilePath);
    }

    public final File getLayerFile() {
        return new File(mLayerFilePath);
    }

    public final void init(final Context context) {
        final String filesPath = context.getFilesDir().getAbsolutePath();
        mUpgradeFilePath = filesPath + File.separator + UPGRADE_FILE_NAME;
        mStartPageFilePath = filesPath + File.separator + START_PAGE_FILE_NAME;
        mBackgroundFilePath = filesPath + File.separator + BACKGROUND_FILE_NAME;
        mLayerFilePath = filesPath + File.separator + FLOATLAYER_FILE_NAME;

        // If StorageUtil throws or returns null, this stays null and every folder falls back to
        // the app cache directory.
        String externalStorePath = null;
        try {
            externalStorePath = StorageUtil.getExternalStoragePath(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (externalStorePath == null) {
            // The download folder and both log folders share the cache directory here, so
            // getLogRandomFiles returns the same path twice.
            mDownloadFolder = context.getCacheDir().getAbsolutePath();
            mDownloadRootFolder = mDownloadFolder;
            mLogFilePath1 = mDownloadFolder;
            mLogFilePath2 = mDownloadFolder;
        } else {
            mDownloadRootFolder = externalStorePath;
            // For example, a root of "/storage/emulated/0" gives
            // "/storage/emulated/0/obnoro/tvbrowser/download" and "/storage/emulated/0/.backup".
            mDownloadFolder = mDownloadRootFolder + "/obnoro/tvbrowser/download";
            mLogFilePath1 = mDownloadRootFolder + "/.backup";
            mLogFilePath2 = mDownloadRootFolder + "/.log";
        }
        // The folders are created before mIsInit is set. mkdirs results are not checked, so a
        // folder that could not be created still counts as initialised.
        createFiles();
        mIsInit = true;
    }

    /**
     * The only method that checks mIsInit. Example: a log folder "/x/.backup" gives
     * "/x/.backup/ranBackup".
     */
    public List<String> getLogRandomFiles() {
        if (!mIsInit) {
            throw new RuntimeException("call " + this.getClass().getSimpleName() + " without initialization!");
        }
        List<String> fileList = new ArrayList<String>();
        final String logRandomFilePath1 = mLogFilePath1 + File.separator + LOG_RANDOM_FILE_NAME;
        final String logRandomFilePath2 = mLogFilePath2 + File.separator + LOG_RANDOM_FILE_NAME;
        fileList.add(logRandomFilePath1);
        fileList.add(logRandomFilePath2);
        return fileList;
    }

    public File getUpgradeApkFile() {
        return new File(mUpgradeFilePath);
    }

    public String getDownloadFolder() {
        return mDownloadFolder;
    }

    public String getDownloadRootFolder() {
        return mDownloadRootFolder;
    }

    /**
     * Only the three folders are made; the files under the internal directory are not created
     * here.
     */
    private void createFiles() {
        File folder = new File(mDownloadFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(mLogFilePath1);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        folder = new File(mLogFilePath2);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

}

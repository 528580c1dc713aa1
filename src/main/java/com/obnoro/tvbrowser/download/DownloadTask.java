package com.obnoro.tvbrowser.download;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * One download of DownloadManager, keyed by its URL. Type 0 = foreground, 1 = background; state 0
 * = new, then the codes in DownloadManager's header. The runner thread writes state, path and size,
 * so they are volatile. Progress and speed are read from the file, which the manager alone writes.
 */
public class DownloadTask {

    private final String url;
    private volatile int type;
    private volatile int state;
    private volatile String filePath;
    private volatile long totalSize;
    private long lastLength = -1;
    private long lastTime;

    public DownloadTask(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * The name of the file, or the last part of the URL before the file is known.
     */
    public String getFileName() {
        return TextUtils.isEmpty(filePath) ? FilenameUtils.getName(url) : new File(filePath).getName();
    }

    /**
     * Percent of the total size on disk; 0 while either is unknown.
     */
    public int getProgress() {
        long length = getFileLength();
        return totalSize > 0 && length > 0 ? (int) (Math.min(length, totalSize) * 100 / totalSize) : 0;
    }

    /**
     * Bytes per second the file grew by since the previous call; 0 on the first call.
     */
    public synchronized long getSpeed() {
        long length = getFileLength();
        long now = SystemClock.elapsedRealtime();
        long speed = lastLength >= 0 && now > lastTime ? Math.max(0, length - lastLength) * 1000 / (now - lastTime) : 0;
        lastLength = length;
        lastTime = now;
        return speed;
    }

    private long getFileLength() {
        String path = filePath;
        return TextUtils.isEmpty(path) ? 0 : new File(path).length();
    }
}

package com.obnoro.tvbrowser.request;

import com.a.a.a.e;
import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;
import com.obnoro.tvbrowser.util.TempFileManager;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fetches a URL as raw bytes and writes them into saveDir under a name built from fileName,
 * downloadId and the URL's extension.
 */
public class FileDownloadRequest extends l<byte[]> {

    private     String              url = null;
    private     String              baseName = null;
    private     String              tag = null;
    private     String              title = null;
    private     boolean             showNotification = false;
    private     File                saveDir = null;
    private     n.b_2               listener = null;

    public FileDownloadRequest(int method, String downloadUrl, String fileName, String downloadId, String downloadTitle, boolean isShowNotification, File saveDirectory, n.a_2 errorListener) {
        super(method, downloadUrl, errorListener);
        url = downloadUrl;
        baseName = fileName;
        tag = downloadId;
        title = downloadTitle;
        showNotification = isShowNotification;
        saveDir = saveDirectory;
    }

    @Override
    protected n<byte[]> a(i response) {
        n<byte[]> result = null;
        try {
            result = n.a(response.b, e.a(response));
        } catch (JsonSyntaxException exception) {
            result = n.a(new k(exception));
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return result;
    }

    @Override
    protected void a(byte[] response) {
        // Runs before the file name is even built, so the manager is prepared whenever a save
        // failure or success is reported below.
        TempFileManager.getInstance().moveToTemp(showNotification, title, saveDir);

        String name = org.a.a.a.d.d(url.split("\\?")[0]);
        int index = name.lastIndexOf(".");

        try {
            // Example: baseName "video", tag "42" and a URL ending "/a.apk" or "/a.apk?v=2" give
            // "video_42.apk". A last path segment with no dot makes lastIndexOf return -1, substring
            // throws, and the catch below reports a failure.
            File file = new File(saveDir, baseName + "_" + tag + name.substring(index, name.length()));
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            fileOutputStream.write(response, 0, response.length);
            fileOutputStream.flush();
            fileOutputStream.close();

            TempFileManager.getInstance().deleteTemp();

            // The listener is reached only after the file is written and closed. Any failure skips
            // it.
            if (null != listener) {
                listener.a(response);
            }

        } catch (Exception e) {
            e.printStackTrace();
            TempFileManager.getInstance().restoreFromTemp();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            TempFileManager.getInstance().restoreFromTemp();
        }
    }
}

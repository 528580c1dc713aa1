/*
 * Downloads a file with Volley and writes the body into saveDir, naming the file from the given
 * file name, the download id and the URL's extension. TempFileManager.moveToTemp runs before the
 * write. deleteTemp runs after a successful write, and restoreFromTemp runs on any failure, so
 * these calls must keep that order.
 */
package com.obnoro.tvbrowser.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obnoro.tvbrowser.util.TempFileManager;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FilenameUtils;

public class FileDownloadRequest extends Request<byte[]> {

    private     String              url = null;
    private     String              baseName = null;
    private     String              tag = null;
    private     String              title = null;
    private     boolean             showNotification = false;
    private     File                saveDir = null;
    private     Response.Listener   listener = null;

    public FileDownloadRequest(int method, String downloadUrl, String fileName, String downloadId, String downloadTitle, boolean isShowNotification, File saveDirectory, Response.ErrorListener errorListener) {
        super(method, downloadUrl, errorListener);
        url = downloadUrl;
        baseName = fileName;
        tag = downloadId;
        title = downloadTitle;
        showNotification = isShowNotification;
        saveDir = saveDirectory;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        Response<byte[]> result = null;
        try {
            // The whole body is held in memory as one byte array, and the cache headers come from
            // the response. An OutOfMemoryError is printed, and null is returned.
            result = Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException exception) {
            result = Response.error(new ParseError(exception));
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return result;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        TempFileManager.getInstance().moveToTemp(showNotification, title, saveDir);

        // split takes a regex, so the '?' is escaped. Cutting off the query string first lets
        // FilenameUtils take the last path segment.
        String name = FilenameUtils.getName(url.split("\\?")[0]);
        int index = name.lastIndexOf(".");

        try {
            // Example: baseName "video", tag "42" and a URL ending "/a.apk" or "/a.apk?v=2" give
            // "video_42.apk". A last path segment with no dot makes lastIndexOf return -1, substring
            // throws, and the catch below reports a failure.
            File file = new File(saveDir, baseName + "_" + tag + name.substring(index, name.length()));
            // A file with the same name already in saveDir is overwritten, because
            // FileOutputStream truncates it.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            fileOutputStream.write(response, 0, response.length);
            fileOutputStream.flush();
            fileOutputStream.close();

            // The temp copy is deleted only after the new file has been fully written and closed.
            TempFileManager.getInstance().deleteTemp();

            if (null != listener) {
                listener.onResponse(response);
            }

        } catch (Exception e) {
            // On any exception, such as a failed write or a name with no dot, the temp copy is
            // restored and the listener is not called.
            e.printStackTrace();
            TempFileManager.getInstance().restoreFromTemp();
        } catch (OutOfMemoryError error) {
            // An OutOfMemoryError while writing is handled the same way as an exception: the temp
            // copy is restored.
            error.printStackTrace();
            TempFileManager.getInstance().restoreFromTemp();
        }
    }
}

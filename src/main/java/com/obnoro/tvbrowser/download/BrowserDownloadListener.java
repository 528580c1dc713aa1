package com.obnoro.tvbrowser.download;

/**
 * A download the browser view asks for; the same arguments as
 * android.webkit.DownloadListener.onDownloadStart.
 */
public interface BrowserDownloadListener {
    void onDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
}

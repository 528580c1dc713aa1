/*
 * Makes the platform WebView serve as the app's BrowserView. It returns itself as the view, skips
 * null URLs, wraps its settings, and adapts the app's client and download-listener types to the
 * platform setters. The two scroll-range methods are overridden only to make the platform's
 * protected versions public, returning the platform's own values.
 */
package com.obnoro.tvbrowser.fragment.webview;

import android.content.Context;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.obnoro.tvbrowser.download.BrowserDownloadListener;

/**
 * The platform WebView as a BrowserView; the app's clients extend the platform ones.
 */
public class BrowserViewImpl extends WebView implements BrowserView {

    public BrowserViewImpl(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void loadUrl(String url) {
        // null comes when no injection rule matches or no URL was given
        if (url != null) {
            super.loadUrl(url);
        }
    }

    @Override
    public BrowserSettings getBrowserSettings() {
        // Builds a new wrapper on each call; settings changed through any of them go to this
        // view's WebSettings.
        return new BrowserSettings(getSettings());
    }

    @Override
    public void setChromeClient(WebChromeClient client) {
        setWebChromeClient(client);
    }

    @Override
    public void setViewClient(WebViewClient client) {
        setWebViewClient(client);
    }

    @Override
    public void setDownloadListener(final BrowserDownloadListener listener) {
        // Resolves to the platform overload because the argument is a DownloadListener; the
        // adapter passes all five values through unchanged.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                listener.onDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        });
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}

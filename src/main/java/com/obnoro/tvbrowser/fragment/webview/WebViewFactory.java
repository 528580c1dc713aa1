/*
 * Builds and configures the browser view and keeps one shared instance in a static field.
 * getOrCreate returns that instance, or builds it once through createBrowserView.
 * createBrowserView wraps a BrowserViewImpl, makes it focusable, sends downloads to
 * DownloadManager and applies a fixed set of settings. enableJavaScript and disableJavaScript
 * change the page-JavaScript flag only on the shared instance, and do nothing before it exists.
 * release drops the reference so the next getOrCreate builds a new view.
 */
package com.obnoro.tvbrowser.fragment.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.download.BrowserDownloadListener;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.util.AppConfig;
import com.quamerio.lib.android.util.Logger;

/**
 * WebView instance factory, provide common way to creating web view instance.
 * getOrCreate returns one shared instance.
 */
public final class WebViewFactory {
    private static BrowserView browserView = null;

    /**
     * Gets the same WebView instance currently.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static synchronized BrowserView getOrCreate(final Activity activity) {
        // The activity matters only on the first call; later calls return the view built with the
        // first context.
        if (browserView != null) {
            return browserView;
        }
        Logger.debug("WebViewFactory", "create new webview instance.");
        return browserView = createBrowserView(activity);
    }

    /**
     * This does not store the result in the shared field, so calling it directly yields a
     * separate, unshared view.
     */
    public synchronized static BrowserView createBrowserView(final Activity activity) {
        // Falls back to the application context when no activity is given
        BrowserView browserView = new BrowserViewImpl(activity == null ? BrowserApplication.getInstance() : activity);
        // Both focus flags let the view take key focus without a touch.
        browserView.getView().setFocusable(true);
        browserView.getView().setFocusableInTouchMode(true);
        browserView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        browserView.setDrawingCacheEnabled(true);

        browserView.setDownloadListener(new BrowserDownloadListener() {
            @Override
            public void onDownload(String url, String userAgent, String contentDisposition,
                                   String mimeType, long contentLength) {
                // Only the URL is passed on; the user agent, disposition, MIME type and length are
                // dropped.
                DownloadManager.INSTANCE.add(url);
            }
        });

        BrowserSettings settings = browserView.getBrowserSettings();
        // JavaScript is enabled here, but the separate page-JavaScript flag starts off below and
        // is turned on only by enableJavaScript.
        settings.setJavaScriptEnabled(true);    //允许使用js
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 10 * 1024 * 1024 is 10485760 bytes.
        settings.setAppCacheMaxSize(10 * 1024 * 1024);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(true);
        settings.setGeolocationEnabled(true); // enable html geolocation
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(AppConfig.getUserAgent());
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setPageJavaScriptEnabled(false);

        return browserView;
    }

    public static synchronized boolean isCreated() {
        return browserView != null;
    }

    public static void enableJavaScript() {
        if (browserView != null) {
            browserView.getBrowserSettings().setPageJavaScriptEnabled(true);
        }
    }

    public static void disableJavaScript() {
        if (browserView != null) {
            browserView.getBrowserSettings().setPageJavaScriptEnabled(false);
        }
    }

    public static void release() {
        // The view is not destroyed here; only the reference is cleared.
        browserView = null;
    }
}

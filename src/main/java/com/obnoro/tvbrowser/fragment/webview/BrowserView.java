/*
 * Describes a web-content view through methods that share their names with
 * android.webkit.WebView's navigation, zoom, loading, client hooks and scroll and drawing-cache
 * calls. Callers such as WebViewFactory can set it up without the concrete class.
 */
package com.obnoro.tvbrowser.fragment.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebBackForwardList;

import com.obnoro.tvbrowser.download.BrowserDownloadListener;

/**
 *
 * {@link android.view.View} like interface which displays web content.
 */
public interface BrowserView {
    /**
     * Returns the Android View to place in layouts; WebViewFactory sets focus flags on it.
     */
    View getView();

    boolean canGoBack();

    void goBack();

    void goForward();

    boolean zoomIn();

    boolean zoomOut();

    void loadUrl(String urlString);

    void reload();

    void removeAllViews();

    void destroy();

    WebBackForwardList copyBackForwardList();

    /**
     * Returns the settings object, including the page-JavaScript flag that WebViewFactory toggles.
     */
    BrowserSettings getBrowserSettings();

    void setBackgroundColor(int color);

    String getTitle();

    String getUrl();

    void setChromeClient(WebChromeClient client);

    void setDownloadListener(BrowserDownloadListener downloadListener);

    void setViewClient(WebViewClient client);

    public int getHeight();
    public int getWidth();
    public void addJavascriptInterface(Object object, String name);
    public int computeHorizontalScrollRange();
    public int computeVerticalScrollRange();
    public int getScrollX();
    public int getScrollY();
    public void scrollTo(int x, int y);
    public void setOverScrollMode(int mode);
    public void setDrawingCacheEnabled(boolean enabled);
    public Bitmap getDrawingCache();
}

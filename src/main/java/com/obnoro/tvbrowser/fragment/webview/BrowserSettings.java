/*
 * Exposes a fixed set of page settings as one-line setters, each passing its argument unchanged to
 * the platform WebSettings it wraps. The wrapper keeps no state of its own, so every change takes
 * effect on the settings object it was built around.
 */
package com.obnoro.tvbrowser.fragment.webview;

import android.webkit.WebSettings;

/**
 * The settings of a browser view, handed to the platform WebSettings.
 */
public class BrowserSettings {
    private final WebSettings settings;

    /**
     * Package-private, so only code in this package, such as the browser view, can wrap a settings
     * object.
     */
    BrowserSettings(WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) { settings.setJavaScriptEnabled(flag); }
    public void setDomStorageEnabled(boolean flag) { settings.setDomStorageEnabled(flag); }
    public void setDatabaseEnabled(boolean flag) { settings.setDatabaseEnabled(flag); }
    public void setAppCacheEnabled(boolean flag) { settings.setAppCacheEnabled(flag); }
    public void setLoadWithOverviewMode(boolean flag) { settings.setLoadWithOverviewMode(flag); }
    public void setUseWideViewPort(boolean flag) { settings.setUseWideViewPort(flag); }
    /**
     * Takes one of the platform's WebSettings cache-mode constants; the int is forwarded without
     * any check.
     */
    public void setCacheMode(int mode) { settings.setCacheMode(mode); }
    public void setAppCacheMaxSize(long size) { settings.setAppCacheMaxSize(size); }
    public void setAllowFileAccess(boolean flag) { settings.setAllowFileAccess(flag); }
    public void setBuiltInZoomControls(boolean flag) { settings.setBuiltInZoomControls(flag); }
    public void setSupportZoom(boolean flag) { settings.setSupportZoom(flag); }
    public void setDisplayZoomControls(boolean flag) { settings.setDisplayZoomControls(flag); }
    public void setGeolocationEnabled(boolean flag) { settings.setGeolocationEnabled(flag); }
    public void setLoadsImagesAutomatically(boolean flag) { settings.setLoadsImagesAutomatically(flag); }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) { settings.setJavaScriptCanOpenWindowsAutomatically(flag); }
    public void setUserAgentString(String ua) { settings.setUserAgentString(ua); }
    /**
     * Both enum setters pass the platform's own enum values through, so callers work with the
     * android.webkit types directly.
     */
    public void setLayoutAlgorithm(WebSettings.LayoutAlgorithm algorithm) { settings.setLayoutAlgorithm(algorithm); }
    public void setDefaultZoom(WebSettings.ZoomDensity zoom) { settings.setDefaultZoom(zoom); }

    // Off while a page loads, on when it has finished. No platform setting matches it: the page's
    // scripts stay as setJavaScriptEnabled left them.
    public void setPageJavaScriptEnabled(boolean flag) {
    }
}

package com.obnoro.tvbrowser.fragment.webview;

import android.webkit.WebView;

/**
 * The platform chrome client, reporting progress on the browser view.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        onProgressChanged((BrowserView) view, newProgress);
    }

    public void onProgressChanged(BrowserView view, int newProgress) {
    }
}

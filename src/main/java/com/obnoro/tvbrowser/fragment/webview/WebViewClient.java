/*
 * Turns each platform callback into an overload that takes a BrowserView, by casting the WebView
 * it receives, so subclasses override only the BrowserView forms. Each BrowserView overload here
 * is empty, and shouldOverrideUrlLoading returns false, which leaves the view to load the URL
 * itself. The cast holds only for views that implement BrowserView, such as BrowserViewImpl; any
 * other WebView would throw ClassCastException.
 */
package com.obnoro.tvbrowser.fragment.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * The platform view client with each callback on the browser view. Where the platform's own
 * default does work (cancel, resend, unhandled keys) it still runs after the app's callback.
 */
public class WebViewClient extends android.webkit.WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If the BrowserView overload returns true, the view does not load the URL; the result
        // goes back to the platform unchanged.
        return shouldOverrideUrlLoading((BrowserView) view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        onPageStarted((BrowserView) view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        onPageFinished((BrowserView) view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        onLoadResource((BrowserView) view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onReceivedError((BrowserView) view, errorCode, description, failingUrl);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        onFormResubmission((BrowserView) view, dontResend, resend);
        // The platform default sends the dontResend message after the callback returns.
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        onReceivedSslError((BrowserView) view, handler, error);
        // The platform default cancels the handler, so the load stops on an SSL error after the
        // callback has seen it.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        onReceivedHttpAuthRequest((BrowserView) view, handler, host, realm);
        // The platform default cancels the auth request after the callback runs.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        onUnhandledKeyEvent((BrowserView) view, event);
        // The platform's default then dispatches the key onward.
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        onScaleChanged((BrowserView) view, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        onReceivedLoginRequest((BrowserView) view, realm, account, args);
    }

    /**
     * isReload is passed through so an override can tell a reload from a new history entry.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        doUpdateVisitedHistory((BrowserView) view, url, isReload);
    }

    /**
     * Defaults for subclasses: false lets the view load the URL, and every other hook does
     * nothing.
     */
    public boolean shouldOverrideUrlLoading(BrowserView view, String url) { return false; }
    public void onPageStarted(BrowserView view, String url, Bitmap favicon) { }
    public void onPageFinished(BrowserView view, String url) { }
    public void onLoadResource(BrowserView view, String url) { }
    public void onReceivedError(BrowserView view, int errorCode, String description, String failingUrl) { }
    public void onFormResubmission(BrowserView view, Message dontResend, Message resend) { }
    public void onReceivedSslError(BrowserView view, SslErrorHandler handler, SslError error) { }
    public void onReceivedHttpAuthRequest(BrowserView view, HttpAuthHandler handler, String host, String realm) { }
    public void onUnhandledKeyEvent(BrowserView view, KeyEvent event) { }
    public void onScaleChanged(BrowserView view, float oldScale, float newScale) { }
    public void onReceivedLoginRequest(BrowserView view, String realm, String account, String args) { }
    public void doUpdateVisitedHistory(BrowserView view, String url, boolean isReload) { }
}

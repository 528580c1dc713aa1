package com.obnoro.tvbrowser.event;

/**
 * The start or the end of viewing a page; both carry the same url.
 */
public class WebPageViewEvent extends LogEvent {

    public WebPageViewEvent(String url, boolean start) {
        putEncodedString("url", url);
        putBoolean("start", start);
    }

    @Override
    protected String getType() {
        return "page_view";
    }
}

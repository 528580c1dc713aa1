/*
 * Log event of type page_open carrying the opened url, encoded.
 */
package com.obnoro.tvbrowser.event;

public class WebPageOpenEvent extends LogEvent {

    public WebPageOpenEvent(String url) {
        putEncodedString("url", url);
    }

    @Override
    protected String getType() {
        return "page_open";
    }
}

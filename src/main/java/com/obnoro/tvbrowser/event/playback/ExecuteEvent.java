/*
 * Reports type execute for a page URL; play_url is always null.
 */
package com.obnoro.tvbrowser.event.playback;

public class ExecuteEvent extends MediaEvent {

    public ExecuteEvent(String pageUrl) {
        super(pageUrl, null);
    }

    @Override
    protected String getType() {
        return "execute";
    }
}

/*
 * Reports type play with the page URL and the URL being played.
 */
package com.obnoro.tvbrowser.event.playback;

public class PlayEvent extends MediaEvent {

    public PlayEvent(String pageUrl, String playUrl) {
        super(pageUrl, playUrl);
    }

    @Override
    protected String getType() {
        return "play";
    }
}

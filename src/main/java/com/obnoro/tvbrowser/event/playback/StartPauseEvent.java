/*
 * Reports type start_pause with both URLs, the action string stored unencoded, and duration and
 * position as numbers.
 */
package com.obnoro.tvbrowser.event.playback;

public class StartPauseEvent extends MediaEvent {

    public StartPauseEvent(String pageUrl, String playUrl, String action, long duration, int position) {
        super(pageUrl, playUrl);

        putString("action", action);
        putLong("duration", duration);
        putLong("position", position);
    }

    @Override
    protected String getType() {
        return "start_pause";
    }
}

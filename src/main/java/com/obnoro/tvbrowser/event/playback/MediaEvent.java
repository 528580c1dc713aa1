package com.obnoro.tvbrowser.event.playback;

import com.obnoro.tvbrowser.event.PlaybackEvent;

public abstract class MediaEvent extends PlaybackEvent {

    /**
     * Every playback event carries url and play_url. A null playUrl is printed as "null".
     */
    public MediaEvent(String pageUrl, String playUrl) {
        putString("url", pageUrl);
        putString("play_url", playUrl);
    }
}

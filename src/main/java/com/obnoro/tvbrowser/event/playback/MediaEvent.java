package com.obnoro.tvbrowser.event.playback;

import com.obnoro.tvbrowser.event.PlaybackEvent;
import com.quamerio.lib.android.util.EncodeUtils;

public abstract class MediaEvent extends PlaybackEvent {

    /**
     * Every playback event carries url and play_url, each URL-encoded. A null playUrl is printed as
     * "null".
     */
    public MediaEvent(String pageUrl, String playUrl) {
        putString("url", pageUrl == null ? null : EncodeUtils.encode(pageUrl));
        putString("play_url", playUrl == null ? null : EncodeUtils.encode(playUrl));
    }
}

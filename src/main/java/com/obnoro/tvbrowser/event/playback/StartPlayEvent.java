/*
 * Reports type start_play with both URLs and a numeric result. An error key is added only when
 * errorMessage is neither null nor empty.
 */
package com.obnoro.tvbrowser.event.playback;

import android.text.TextUtils;

public class StartPlayEvent extends MediaEvent {

    public StartPlayEvent(String pageUrl, String playUrl, int result, String errorMessage) {
        super(pageUrl, playUrl);

        putLong("result", result);
        if (!TextUtils.isEmpty(errorMessage)) {
            putString("error", errorMessage);
        }
    }

    @Override
    protected String getType() {
        return "start_play";
    }
}

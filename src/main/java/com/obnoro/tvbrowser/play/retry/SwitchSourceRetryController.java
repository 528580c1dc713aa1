package com.obnoro.tvbrowser.play.retry;

import com.obnoro.tvbrowser.VideoActivity;
import com.obnoro.tvbrowser.play.Definition;

/**
 * Retry controller for a failed source switch. It switches to the source given through
 * applySource, if there is one.
 */
public class SwitchSourceRetryController extends AbstractRetryController {

    private String sourceName = null;

    SwitchSourceRetryController() {
        TAG = "SwitchSourceRetryController";
        needRetryCurrent = false;
        failureEvent = VideoActivity.PlaybackEvent.ERROR_SWITCH_SOURCE;
    }

    @Override
    public void onLastRetry() {
        // null means applySource was not called since the last reset, so the next source is tried
        // instead.
        if (null == sourceName) {
            retryNextSource();
        } else {
            PlayController.getInstance().switchSourceForRetry(this, sourceName);
        }
    }

    @Override
    public void applySource(boolean beforeSwitch, String sourceName) {
        this.sourceName = sourceName;
        this.errorFlag = beforeSwitch;
    }

    @Override
    public void applyDefinition(Definition definition) {

    }

    /**
     * Both fields go back to their defaults, so an old source or beforeSwitch flag does not carry
     * into the next cycle.
     */
    @Override
    public void onReset() {
        sourceName = null;
        errorFlag = false;
    }
}

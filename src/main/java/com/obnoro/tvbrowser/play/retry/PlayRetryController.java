/*
 * Retry controller for a failed play, reporting ERROR_PLAY. On its last retry it switches to the
 * recorded failed source and definition together. If either one is missing, it goes to
 * handleUnrecoverable instead. The reset, source and definition callbacks keep no state here.
 */
package com.obnoro.tvbrowser.play.retry;

import com.obnoro.tvbrowser.VideoActivity;
import com.obnoro.tvbrowser.play.Definition;

public class PlayRetryController extends AbstractRetryController {

    PlayRetryController() {
        TAG = "PlayRetryController";
        failureEvent = VideoActivity.PlaybackEvent.ERROR_PLAY;
    }

    private void retryPlay() {
        // Only retry when both the failed source and the failed definition are known
        if (!(errorSourceName == null || errorDefinition == null)) {
            PlayController.getInstance().switchSourceAndDefinition(this, errorSourceName, errorDefinition);
        } else {
            handleUnrecoverable();
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onLastRetry() {
        retryPlay();
    }

    @Override
    public void applySource(boolean beforeSwitch, String sourceName) {

    }

    @Override
    public void applyDefinition(Definition definition) {

    }

}

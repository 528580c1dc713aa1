/*
 * Retry controller for a failed definition switch: needRetryCurrent is off and it reports
 * ERROR_SWITCH_DEFINITION. applyDefinition stores the chosen definition and onReset clears it. On
 * the last retry, a stored definition is tried with the failed source through
 * switchSourceAndDefinition. With none stored, retryNextSource asks switchDefinition for the
 * failed definition again.
 */
package com.obnoro.tvbrowser.play.retry;

import com.obnoro.tvbrowser.VideoActivity;
import com.obnoro.tvbrowser.play.Definition;
import com.quamerio.lib.android.util.Logger;

public class SwitchDefinitionRetryController extends AbstractRetryController {

    /**
     * Null until applyDefinition sets it. onReset nulls it again, which sends onLastRetry down the
     * retryNextSource path.
     */
    private Definition selectedDefinition;

    SwitchDefinitionRetryController() {
        TAG = "SwitchDefinitionRetryController";
        needRetryCurrent = false;
        failureEvent = VideoActivity.PlaybackEvent.ERROR_SWITCH_DEFINITION;
    }

    @Override
    public void onLastRetry() {
        if (null == selectedDefinition) {
            retryNextSource();
        } else {
            PlayController.getInstance().switchSourceAndDefinition(this, errorSourceName,
                    selectedDefinition);
        }
    }

    /**
     * This does not move to another source. It hands the failed definition back to
     * PlayController.switchDefinition.
     */
    @Override
    public void retryNextSource() {
        Logger.error(TAG, "switchDefinition");
        PlayController.getInstance().switchDefinition(errorDefinition);
    }

    @Override
    public void applySource(boolean beforeSwitch, String sourceName) {

    }

    @Override
    public void applyDefinition(Definition definition) {
        selectedDefinition = definition;
    }

    @Override
    public void onReset() {
        selectedDefinition = null;
    }
}

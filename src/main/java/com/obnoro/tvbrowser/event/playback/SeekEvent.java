/*
 * Reports type seek with both URLs plus start and end positions, whose ints are stored as long
 * values.
 */
package com.obnoro.tvbrowser.event.playback;

public class SeekEvent extends MediaEvent {

    public SeekEvent(String pageUrl, String playUrl, int startPosition, int endPosition){
        super(pageUrl, playUrl);

        putLong("start_position", startPosition);
        putLong("end_position", endPosition);
    }

    @Override
    protected String getType() {
        return "seek";
    }
}

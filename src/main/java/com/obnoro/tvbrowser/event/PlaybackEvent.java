package com.obnoro.tvbrowser.event;

/**
 * Base of the events sent to the play log.
 */
public abstract class PlaybackEvent extends LogEvent {
}

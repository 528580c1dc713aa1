/*
 * Holds one saved playback entry: its date, position, duration and url, fixed at construction,
 * plus an action item attached afterwards through setAction. toString prints the four fixed fields
 * but not the action.
 */
package com.obnoro.tvbrowser.fragment.playhistory.model;

import com.obnoro.tvbrowser.action.ActionItem;

/**
 * One row of the old playhistory table.
 */
public class PlayHistoryItem {

    private final String date;
    private final int position;
    private final int duration;
    private final String url;
    /**
     * The only mutable field; it stays null until setAction runs.
     */
    private ActionItem action;

    public PlayHistoryItem(String date, int position, int duration, String url) {
        this.date = date;
        this.position = position;
        this.duration = duration;
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public ActionItem getAction() {
        return action;
    }

    public void setAction(ActionItem action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "PlayHistoryItem{date=" + date + ", position=" + position + ", duration=" + duration + ", url=" + url + "}";
    }
}

package com.obnoro.tvbrowser.fragment.playhistory.model;

import com.obnoro.tvbrowser.action.ActionItem;

/**
 * 观看历史播放记录的数据结构
 */
public class PlayHistoryInfo {

    private String episodeId = null;
    private String date = null;
    private int position = 0;
    private int duration = 0;
    private String episodeTitle = null;
    private int episodeIndex = 0;
    private String contentId = null;

    /**
     * Stays null until setActionItem is called. Callers must handle an entry with no action item.
     */
    private ActionItem actionItem = null;

    /**
     * Stores the entry exactly as passed. episodeId, date, position, duration, episodeIndex and
     * contentId are only ever set here or by their setters. actionItem is not a constructor
     * argument.
     */
    public PlayHistoryInfo(String date, int position, int duration, String episodeId, String episodeTitle, int episodeIndex, String contentId){
        this.date = date;
        this.position = position;
        this.duration = duration;
        this.episodeId = episodeId;
        this.episodeTitle = episodeTitle;
        this.episodeIndex = episodeIndex;
        this.contentId = contentId;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public void setEpisodeIndex(int episodeIndex) {
        this.episodeIndex = episodeIndex;
    }

    public String getContentId() {
        return contentId;
    }

    public ActionItem getActionItem() {
        return actionItem;
    }

    public void setActionItem(ActionItem actionItem) {
        this.actionItem = actionItem;
    }
}

package com.obnoro.tvbrowser.fragment.playhistory.model;

import com.obnoro.tvbrowser.action.ActionItem;

/**
 * 观看历史播放记录的数据结构
 */
public class PlayHistoryInfo {

    private String cover = null;
    private String title = null;
    private int duration = 0;
    private int progress = 0;
    private String type = null;
    private int episodeIndex = 0;
    private String url = null;

    /**
     * Stays null until setPoster is called. Callers must handle an entry with no poster.
     */
    private ActionItem poster = null;

    /**
     * Stores the entry exactly as passed. cover, title, duration, progress, episodeIndex and url
     * are only ever set here or by their setters. poster is not a constructor argument.
     */
    public PlayHistoryInfo(String title, int duration, int progress, String cover, String type, int episodeIndex, String url){
        this.title = title;
        this.duration = duration;
        this.progress = progress;
        this.cover = cover;
        this.type = type;
        this.episodeIndex = episodeIndex;
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public void setEpisodeIndex(int episodeIndex) {
        this.episodeIndex = episodeIndex;
    }

    public String getUrl() {
        return url;
    }

    public ActionItem getPoster() {
        return poster;
    }

    public void setPoster(ActionItem poster) {
        this.poster = poster;
    }
}

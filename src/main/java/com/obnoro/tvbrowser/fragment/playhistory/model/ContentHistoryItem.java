/*
 * Carries one history entry built from an episode's fields and its content's fields, passed to the
 * constructor in that order. Progress, episode number, content title, category and total can be
 * replaced later through setters, and an action item is attached separately, so the object is
 * shared mutable state once handed out. The getters expose the content side under two names each:
 * the category as type and detail id, and the content id as video id and content id.
 */
package com.obnoro.tvbrowser.fragment.playhistory.model;

import com.obnoro.tvbrowser.action.ActionItem;

/**
 * The newest episode row of a content joined with its content row. A null category marks a web
 * video; otherwise the category is also the detail page's id, and the content id its video id.
 */
public class ContentHistoryItem {

    /**
     * Episode id, title and date are fixed at construction and appear only in toString.
     */
    private final String episodeId;
    private final String episodeTitle;
    private int episodeNumber;
    private final String episodeDate;
    private int position;
    private int duration;
    private final String contentId;
    private String contentTitle;
    private String contentCategory;
    private int contentTotalNumber;
    /**
     * Null until setActionItem is called; the constructor never sets it.
     */
    private ActionItem actionItem;

    public ContentHistoryItem(String episodeId, String episodeTitle, int episodeNumber, String episodeDate, int position,
                              int duration, String contentId, String contentTitle, String contentCategory, int contentTotalNumber) {
        this.episodeId = episodeId;
        this.episodeTitle = episodeTitle;
        this.episodeNumber = episodeNumber;
        this.episodeDate = episodeDate;
        this.position = position;
        this.duration = duration;
        this.contentId = contentId;
        this.contentTitle = contentTitle;
        this.contentCategory = contentCategory;
        this.contentTotalNumber = contentTotalNumber;
    }

    public ActionItem getActionItem() {
        return actionItem;
    }

    public void setActionItem(ActionItem actionItem) {
        this.actionItem = actionItem;
    }

    public void setContentCategory(String contentCategory) {
        this.contentCategory = contentCategory;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setCurrentEpisode(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public void setTotalEpisodes(int contentTotalNumber) {
        this.contentTotalNumber = contentTotalNumber;
    }

    /**
     * Takes a position in the same unit getProgress reports; nothing checks it against the
     * duration.
     */
    public void setPlayedTime(int position) {
        this.position = position;
    }

    public void setTotalTime(int duration) {
        this.duration = duration;
    }

    /**
     * Same field as getDetailId, so a null type also means a null detail id; check it before using
     * the detail id.
     */
    public String getType() {
        return contentCategory;
    }

    public String getDetailId() {
        return contentCategory;
    }

    /**
     * The played position in ms.
     */
    public int getProgress() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public int getEpisode() {
        return episodeNumber;
    }

    public String getTitle() {
        return contentTitle;
    }

    /**
     * Same value as getContentId.
     */
    public String getVideoId() {
        return contentId;
    }

    public String getContentId() {
        return contentId;
    }

    @Override
    public String toString() {
        return "ContentHistoryItem{episodeId=" + episodeId + ", episodeTitle=" + episodeTitle + ", episode=" + episodeNumber
                + ", date=" + episodeDate + ", position=" + position + ", duration=" + duration + ", contentId=" + contentId
                + ", title=" + contentTitle + ", category=" + contentCategory + ", total=" + contentTotalNumber + "}";
    }
}

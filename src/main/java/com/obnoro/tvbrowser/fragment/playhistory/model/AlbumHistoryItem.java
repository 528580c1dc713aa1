/*
 * Immutable holder for one content row's id, title, category and total number, read back through
 * getters. The constructor's contentId argument is what getId returns.
 */
package com.obnoro.tvbrowser.fragment.playhistory.model;

/**
 * One row of the content table: an album, movie or web video.
 */
public class AlbumHistoryItem {

    private final String id;
    private final String title;
    private final String category;
    private final int totalNumber;

    /**
     * Values are stored as given; nulls and any total, including zero or negative, are kept
     * unchecked.
     */
    public AlbumHistoryItem(String contentId, String title, String category, int totalNumber) {
        this.id = contentId;
        this.title = title;
        this.category = category;
        this.totalNumber = totalNumber;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getTotalNumber() {
        return totalNumber;
    }
}

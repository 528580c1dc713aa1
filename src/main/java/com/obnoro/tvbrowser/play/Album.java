package com.obnoro.tvbrowser.play;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An album (series) as deserialized by Gson from an action item's "album". Episodes are found by
 * their episode number, which is also what the current index holds. Nothing in the app serves
 * further pages, so page requests are answered from the episodes the album holds: there are none
 * beyond them.
 */
public class Album {

    public interface PlayCallback {
        void onResult(boolean success);
    }

    @SerializedName("id")
    private String albumId = null;
    @SerializedName("title")
    private String title = null;
    @SerializedName("category")
    private String category = null;
    @SerializedName("from")
    private String from = null;
    @SerializedName("imageUrl")
    private String imageUrl = null;
    @SerializedName("totalNumber")
    private int totalNumber = -1;
    @SerializedName("currentIndex")
    private int currentIndex = -1;
    @SerializedName("pageIndex")
    private int pageIndex = 1;
    @SerializedName("pageSize")
    private int pageSize = 0;
    @SerializedName("episodes")
    private List<Video> episodes = null;

    private Album() {
    }

    public static Album copy(Album album) {
        Album copy = new Album();
        if (album != null) {
            copy.albumId = album.albumId;
            copy.title = album.title;
            copy.category = album.category;
            copy.from = album.from;
            copy.imageUrl = album.imageUrl;
            copy.totalNumber = album.totalNumber;
            copy.currentIndex = album.currentIndex;
            copy.pageIndex = album.pageIndex;
            copy.pageSize = album.pageSize;
            if (album.episodes != null) {
                copy.episodes = new ArrayList<Video>();
                for (Video v : album.episodes) {
                    copy.episodes.add(Video.copy(v));
                }
            }
        }
        return copy;
    }

    public boolean isValid() {
        return episodes != null && !episodes.isEmpty();
    }

    public Video getEpisode(int episode) {
        if (episodes != null) {
            for (Video v : episodes) {
                if (v != null && v.getEpisode() == episode) {
                    return v;
                }
            }
        }
        return null;
    }

    public List<Video> getEpisodes() {
        return episodes;
    }

    public void setCurrentIndex(int episode) {
        currentIndex = episode;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The current episode number, as the player's callers read it.
     */
    public int getCurrentEpisode() {
        return currentIndex;
    }

    /**
     * Loads the page of episodes before the held ones.
     */
    public void loadPreviousPage(PlayCallback callback) {
        answerPage(callback);
    }

    /**
     * Loads the page of episodes after the held ones.
     */
    public void loadNextPage(PlayCallback callback) {
        answerPage(callback);
    }

    private void answerPage(PlayCallback callback) {
        if (callback != null) {
            callback.onResult(false);
        }
    }

    public boolean hasNextEpisode() {
        return false;
    }

    public boolean hasPreviousEpisode() {
        return false;
    }

    public String getAlbumId() {
        return albumId;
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

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getFrom() {
        return from;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Preference key of the album's image; the album id alone already keys its last source.
     */
    public String getCacheKey() {
        return albumId + "_image";
    }

    @Override
    public String toString() {
        return "Album:[id: " + albumId + ", title: " + title + ", category: " + category + ", currentIndex: "
                + currentIndex + ", episodes: " + episodes + "]";
    }
}

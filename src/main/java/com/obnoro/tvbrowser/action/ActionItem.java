/*
 * Holds one action read from JSON, plus the data it needs. Gson fills the fields by the keys given
 * in @SerializedName, and factory methods build items in code for video, album, app download and
 * play history. ActionExecutor reads the item through its getters. Callers set the origin and the
 * two transient JSON strings after the item is created, before it is executed.
 */
package com.obnoro.tvbrowser.action;

import com.obnoro.tvbrowser.bean.DownloadItem;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Video;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The constructor is private, so instances come only from Gson or from the static factories.
 */
public final class ActionItem {

    public static enum ActionType {
        OPEN_WEB, PLAY_HISTORY, DOWNLOAD, OPEN_APP, OPEN_TAB, OPEN_SHOPPING, TO_INTERNET, TO_CHANNEL, PLAY_VIDEO, PLAY_ALBUM, DOWNLOAD_APP
    }

    /**
     * Gson can use the no-argument constructor, so these initialisers run first: a key absent from
     * the JSON keeps its default, such as tab -1 or type "1".
     */
    @SerializedName("isBackground")
    private boolean mIsBackground = false;
    @SerializedName("tabIndex")
    private int mTabIndex = -1;
    @SerializedName("webUrl")
    private String mWebUrl = null;
    @SerializedName("withParams")
    private boolean mWithParams = false;
    @SerializedName("downloadUrl")
    private String mDownloadUrl = null;
    /**
     * Reads the JSON key "tvLiveChannel". The value is URL-encoded and is decoded in
     * ActionExecutor before use.
     */
    @SerializedName("tvLiveChannel")
    private String mChannelId = null;
    @SerializedName("packageName")
    private String mPackageName = null;
    /**
     * category goes to the shopping fragment, while "ctg" goes to the video; the two are separate
     * values.
     */
    @SerializedName("category")
    private String mCategory = null;
    @SerializedName("ctg")
    private String mVideoCategory = null;
    /**
     * Passed unchanged to playVideo and playAlbumFromSource. It defaults to "1" when the JSON
     * omits it.
     */
    @SerializedName("type")
    private String mType = "1";

    /**
     * Stays null when the JSON has no action, and execute then returns at once.
     */
    @SerializedName("action")
    private ActionType mAction = null;
    @SerializedName("video")
    private Video mVideo = null;
    @SerializedName("album")
    private Album mAlbum = null;
    /**
     * Candidate apps for a DOWNLOAD_APP tile. TabGridRenderer picks one of them and replaces this
     * item with it.
     */
    @SerializedName("items")
    private List<DownloadItem> mDownloadItems = null;

    /**
     * transient fields are skipped by Gson in both directions. They are filled only through their
     * setters and are handed to PlayController as the video or page URL.
     */
    private transient String videoJson = null;
    private transient String albumJson = null;
    /**
     * Not transient, so it is also written when the item is serialised. TabGridRenderer sets it on
     * click, and ActionExecutor uses it as the fallback search keyword.
     */
    private String mOrigin = null;

    private ActionItem() {
    }

    /**
     * Stores the result of Video.copy rather than the argument itself; every other field keeps its
     * default.
     */
    public static ActionItem forVideo(Video video) {
        ActionItem item = new ActionItem();
        item.mAction = ActionType.PLAY_VIDEO;
        item.mVideo = Video.copy(video);
        return item;
    }

    /**
     * Same as forVideo, but for an album, stored through Album.copy.
     */
    public static ActionItem forAlbum(Album album) {
        ActionItem item = new ActionItem();
        item.mAction = ActionType.PLAY_ALBUM;
        item.mAlbum = Album.copy(album);
        return item;
    }

    /**
     * Takes only the URL, package name and background flag from the entry; every other field keeps
     * its default.
     */
    public static ActionItem forDownloadApp(DownloadItem downloadItem) {
        ActionItem item = new ActionItem();
        item.mAction = ActionType.DOWNLOAD_APP;
        item.mDownloadUrl = downloadItem.getmItemUrl();
        item.mPackageName = downloadItem.getmItemPackageName();
        item.mIsBackground = downloadItem.ismItemIsBackground();
        return item;
    }

    /**
     * No URL is set here. The caller must call setWebUrl, because PLAY_HISTORY opens whatever
     * getWebUrl returns.
     */
    public static ActionItem forPlayHistory() {
        ActionItem item = new ActionItem();
        item.mAction = ActionType.PLAY_HISTORY;
        return item;
    }

    public void setWebUrl(String url) {
        this.mWebUrl = url;
    }

    public boolean isWithParams() {
        return mWithParams;
    }

    public void setVideoJson(String videoJson) {
        this.videoJson = videoJson;
    }

    public void setAlbumJson(String albumJson) {
        this.albumJson = albumJson;
    }

    public String getVideoJson() {
        return videoJson;
    }

    public String getAlbumJson() {
        return albumJson;
    }

    public String getVideoCategory() {
        return mVideoCategory;
    }

    public String getType() {
        return mType;
    }

    public Video getVideo() {
        return mVideo;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public ActionType getAction() {
        return mAction;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public boolean isBackground() {
        return mIsBackground;
    }

    public int getTabIndex() {
        return mTabIndex;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getCategory() {
        return mCategory;
    }

    public List<DownloadItem> getDownloadItems() { return mDownloadItems; }

    public String getOrigin() {
        return mOrigin;
    }

    public void setOrigin(String origin) {
        this.mOrigin = origin;
    }

    @Override
    public String toString() {
        // Printed in execute's debug log. It includes every field, including both JSON strings and
        // the origin.
        return "ActionItem{" +
                "mIsBackground=" + mIsBackground +
                ", mTabIndex=" + mTabIndex +
                ", mWebUrl='" + mWebUrl + '\'' +
                ", mWithParams=" + mWithParams +
                ", mDownloadUrl='" + mDownloadUrl + '\'' +
                ", mChannelId='" + mChannelId + '\'' +
                ", mPackageName='" + mPackageName + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mVideoCategory='" + mVideoCategory + '\'' +
                ", mType='" + mType + '\'' +
                ", mAction=" + mAction +
                ", mVideo=" + mVideo +
                ", mAlbum=" + mAlbum +
                ", mDownloadItems=" + mDownloadItems +
                ", videoJson='" + videoJson + '\'' +
                ", albumJson='" + albumJson + '\'' +
                ", mOrigin='" + mOrigin + '\'' +
                '}';
    }
}

/*
 * Keeps the one shared record of what is playing (album, video, search keyword, play mode) and
 * starts playback either through the player (mode "1") or inside the web page (mode "3").
 * playVideo and playAlbum check their input and assign the album and video fields, and
 * prepareAndPlay then asks the video for a play URL through an asynchronous callback. Results go
 * out as local broadcasts sent with LocalBroadcastManager. On failure, one of three retry
 * controllers is handed to switchSourceForRetry, retryNextSource, retryLowerDefinition or
 * switchSourceAndDefinition, and the controller's class decides what a later success broadcasts. A
 * skipNotify flag set through setSkipNotify suppresses only the next start-play broadcast.
 */
package com.obnoro.tvbrowser.play.retry;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.VideoActivity;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.database.PlayHistoryManager;
import com.obnoro.tvbrowser.fragment.javascript.JavaScriptHolder;
import com.obnoro.tvbrowser.fragment.webview.BrowserView;
import com.obnoro.tvbrowser.fragment.webview.WebViewFactory;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Definition;
import com.obnoro.tvbrowser.play.Source;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.util.AppConfig;
import com.quamerio.lib.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频相关的所有信息，包括搜索关键字，List<Source>,List<Definition>等
 */
public final class PlayController {
    // when set, the next start-play notification is skipped
    private boolean skipNotify = false;

    // play mode: "1" plays through the player, "3" plays inside the web page
    public String playMode = "1";

    public long timeoutMillis = 60000L;

    /**
     * Holder idiom: the JVM builds INSTANCE once, when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private static final PlayController INSTANCE = new PlayController();
    }

    public static PlayController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private boolean retryPending = false;

    public String pageVideoSrc = null;

    private String videoUrl;
    private String pageUrl;
    private String searchKeyword;

    private Album album;
    private Video video;

    /**
     * Each retry controller keeps its own errorSourceNames, errorSourceName and errorDefinition.
     * The callbacks below check the controller's class to choose between a source-switch report, a
     * definition-switch report or a plain start-play broadcast.
     */
    public AbstractRetryController playRetry;
    public AbstractRetryController sourceRetry;
    public AbstractRetryController definitionRetry;

    /**
     * Private, so getInstance gives the only instance. All three retry controllers are created
     * here and live as long as it.
     */
    private PlayController() {
        videoUrl = null;
        pageUrl = null;
        searchKeyword = null;

        album = null;
        video = null;

        playRetry = new PlayRetryController();
        sourceRetry = new SwitchSourceRetryController();
        definitionRetry = new SwitchDefinitionRetryController();
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * Returns the album's category, or the current video's when there is no album.
     */
    public String getCategory() {
        if (album != null || video != null) {
            return album != null ? album.getCategory() : video.getCategory();
        } else {
            return null;
        }
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    /**
     * Reads the source through getCurrentSource, so with no video or no current source the result
     * is 0.
     */
    public int getAdTime() {
        int adTime = 0;
        Source source = getCurrentSource();
        if (source != null) {
            try {
                if (source.getAdTime() != null) {
                    // A missing or non-numeric value leaves the ad time at 0.
                    adTime = Integer.parseInt(source.getAdTime());
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return adTime;
    }

    /***
     * 判断当前源是否带广告
     */
    public boolean hasAd() {
        Source source = getCurrentSource();
        return source != null && !TextUtils.isEmpty(source.getAdTime()) && !source.getAdTime().equals("0");
    }

    /**
     * Returns null when neither an album nor a video is set. Otherwise the first entry is "album"
     * or "video". For an album, three quoted key/value fragments follow, built without escaping:
     * album id 42, title T and episode 3 give "id":"42", "title":"T" and "episode":"3". A single
     * video adds only its URL, or "" when none was set.
     */
    public List<String> getPlayDescriptor() {
        List<String> descriptor = null;
        if (album != null || video != null) {
            descriptor = new ArrayList<String>();
            boolean isAlbum = album != null;
            descriptor.add(isAlbum ? "album" : "video");
            if (isAlbum) {
                descriptor.add("\"id\":\"" + album.getAlbumId() + "\"");
                descriptor.add("\"title\":\"" + album.getTitle() + "\"");
                descriptor.add("\"episode\":\"" + album.getCurrentEpisode() + "\"");
            } else {
                descriptor.add(videoUrl == null ? "" : videoUrl);
            }
        }
        return descriptor;
    }

    public void playVideo(Video video, String playMode) {
        Logger.info("PlayController", "new play video: " + video);
        // An invalid video is reported through handleError, which broadcasts the video-not-valid
        // action. No field is changed in that case.
        if (video == null || !video.isValid(false)) {
            Logger.error("PlayController", "play video error, video null or video invalid: " + video);
            handleError(VideoActivity.PlaybackEvent.VIDEO_NOT_VALID);
            return;
        }
        // Clearing the album makes getCategory and getPlayDescriptor treat this as a single video.
        // The video field itself changes only once prepareAndPlay finds a source.
        album = null;
        playVideoFromSource(video, playMode);
    }

    public void playAlbum(Album album, int episode, boolean prepared) {
        // The mode used here is whatever the field holds from the last prepareAndPlay or
        // playSource. A mode other than "1" or "3" does nothing.
        if (playMode.equals("3")) {
            // In web-page mode the episode is loaded into the existing browser view. No play URL
            // is prepared and prepareAndPlay is skipped, so the prepared flag is ignored on this
            // path.
            BrowserView mBrowserView = WebViewFactory.getOrCreate(null);
            Video tempVideo = album.getEpisode(episode);
            tempVideo.initCurrentSource();
            // The episode URL is wrapped in a quoted JavaScript literal so that location.replace
            // gets one string argument, whatever characters the URL holds.
            mBrowserView.loadUrl(JavaScriptHolder.toJavaScriptUrl("window.location.replace("
                    + toJavaScriptStringLiteral(String.valueOf(tempVideo.getCurrentSource().getUrl())) + ")"));
            Logger.info("zxy", "切集...");
            // The state fields change only after the page load is requested. Numbering has to
            // follow the album assignment, and the definition reset needs this.video to be set.
            this.album = album;
            this.album.setCurrentIndex(episode);
            this.video = album.getEpisode(episode);
            assignEpisodeNumbers();
            applyDefaultDefinition();
        } else if (playMode.equals("1")) {
            playAlbumFromSource(album, episode, prepared, "1");
        }
    }

    private static String toJavaScriptStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ":/.?=&-_%#~+,;@!*()[]$|^{}`".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * The album and its current index are stored before the episode is checked, so they stay set
     * even when the chosen episode turns out invalid and VIDEO_NOT_VALID is broadcast.
     */
    public void playAlbumFromSource(Album album, int episode, boolean prepared, String playMode) {
        Logger.info("PlayController", "new play album: " + album + ", episode: " + episode);
        Logger.info("PlayController", "episode=" + episode);
        if (album == null || !album.isValid()) {
            Logger.error("PlayController", "play album error, album null or album invalid: " + album);
            handleError(VideoActivity.PlaybackEvent.VIDEO_NOT_VALID);
            return;
        }
        this.album = album;
        this.album.setCurrentIndex(episode);

        Video video = album.getEpisode(episode);
        // Numbers the episodes before validation, so the numbers are assigned on the error path
        // too.
        assignEpisodeNumbers();

        if (video == null || !video.isValid(true)) {
            Logger.error("PlayController", "play album error, no valid found: "
                    + " album: " + album + ", video: " + video);
            handleError(VideoActivity.PlaybackEvent.VIDEO_NOT_VALID);
            return;
        }
        prepareAndPlay(video, prepared, playMode);
    }

    /**
     * Needs this.album to be set, so callers run it only after assigning the field.
     */
    private void assignEpisodeNumbers() {
        List<Video> episodes = album.getEpisodes();
        if (episodes != null && !episodes.isEmpty()) {
            for (int i = 0; i < episodes.size(); i++) {
                Video video = episodes.get(i);
                if (video.getRunningNumber() < 0) {
                    // Only episodes with a negative running number are numbered, from their page
                    // position. Example: page 2 with page size 20 gives the first entry
                    // (2-1)*20+0+1 = 21. Page 1 numbers from 1.
                    video.setRunningNumber((album.getPageIndex() - 1) * album.getPageSize() + i + 1);
                }
            }
        }
    }

    /**
     * Needs a current video with a current source. Unlike getSourceUrl, it has no null check.
     */
    public Map<String, String> getVideoHeaders() {
        return video.getCurrentSource().getPlayerHeader();
    }

    public String getSourceUrl() {
        return video != null && video.getCurrentSource() != null ? video.getCurrentSource().getPlayUrl() : null;
    }

    /**
     * Does nothing with no video, a negative position or a video with an empty id. The category
     * comes from the album when there is one, otherwise from the video.
     */
    public void recordPlayHistory(int position, int duration) {
        if (video == null || position < 0) {
            return;
        }
        Logger.debug("PlayController", "record play history: " + position + ", video: " + video);
        String videoSiteId = video.getId();
        if (TextUtils.isEmpty(videoSiteId)) {
            return;
        }
        String category = this.getCategory();
        PlayHistoryManager.recordPlay(videoSiteId, category, album, video, position, duration);
    }

    public List<Definition> getDefinitionList() {
        return video == null ? null : video.getDefinitionList();
    }

    public Definition getCurrentDefinition() {
        return video == null ? null : video.getCurrentDefinition();
    }

    public List<Source> getSourceList() {
        return video == null ? null : video.getSources();
    }

    public Source getCurrentSource() {
        return video == null ? null : video.getCurrentSource();
    }

    public String getCurrentSourceName() {
        return video == null ? null : video.getCurrentSourceIdentifier();
    }

    public List<Video> getAlbumEpisodes() {
        return album == null ? null : album.getEpisodes();
    }

    public int getAlbumCurrentEpisode() {
        return album == null ? -1 : album.getCurrentEpisode();
    }

    public void loadPreviousAlbumPage(Album.PlayCallback playCallback) {
        // This needs an album. Without one, only loadNextAlbumPage tolerates it, by answering the callback
        // with false.
        album.loadPreviousPage(playCallback);
    }

    public void loadNextAlbumPage(Album.PlayCallback playCallback) {
        if (album == null) {
            if (playCallback != null) {
                // With no album, the callback is told the load failed.
                playCallback.onResult(false);
            }
        } else {
            album.loadNextPage(playCallback);
        }
    }

    /**
     * The tracking event is sent with the old episode's values before the switch. The switch then
     * goes through playAlbum, so the current playMode picks the web-page or the player path.
     */
    public void playEpisode(int episodeIndex) {
        TrackingReporter.reportEpisodeSwitch(getVideoId(), getSourceUrl(), getAlbumCurrentEpisode(), episodeIndex);
        playAlbumEpisode(this.album, episodeIndex);
    }

    public String getVideoId() {
        return video == null ? null : video.getId();
    }

    public String getAlbumId() {
        return album == null ? null : album.getAlbumId();
    }

    /**
     * Replays by the album's stored index, not by episode number. It returns false with no album
     * or with a negative index.
     */
    public boolean replayCurrentEpisode() {
        // attention 剧集重播
        if (album != null) {
            int currentIndex = album.getCurrentIndex();
            if (currentIndex >= 0) {
                playAlbumEpisode(this.album, currentIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * The episode number after the current one among the loaded episodes, or -1.
     */
    public int getNextEpisode() {
        // Compares episode numbers, not indices, and stops one short of the end so that the last
        // loaded entry has no successor. Example: episodes 1, 2, 3 with current 2 give 3, and
        // current 3 gives -1.
        List<Video> episodes = getAlbumEpisodes();
        for (int i = 0; episodes != null && i < episodes.size() - 1; i++) {
            if (episodes.get(i).getEpisode() == getAlbumCurrentEpisode()) {
                return episodes.get(i + 1).getEpisode();
            }
        }
        return -1;
    }

    public int getAlbumCurrentIndex() {
        return album == null ? -1 : album.getCurrentIndex();
    }

    public String getVideoTitle() {
        return video == null ? null : video.getTitle();
    }

    public boolean hasNextEpisode() {
        return album == null ? false : album.hasNextEpisode();
    }

    public boolean hasPreviousEpisode() {
        return album == null ? false : album.hasPreviousEpisode();
    }

    private void playAlbumEpisode(Album album, int episode) {
        playAlbum(album, episode, false);
    }

    private void playVideoFromSource(Video video, String playMode) {
        prepareAndPlay(video, false, playMode);
    }

    /**
     * The order matters: the current source is chosen before its identifier is reported, and the
     * definition list is built before the null-source check. The video and playMode fields are
     * written only once a source exists, so a failed attempt leaves the previous video in place.
     */
    private void prepareAndPlay(final Video video, final boolean prepared, final String playMode) {
        Logger.info("PlayController", "prepare to play: " + video);
        video.initCurrentSource();
        TrackingReporter.reportSourceInit(video.getId(), video.getCurrentSourceIdentifier());
        video.buildDefinitionList();

        if (video.getCurrentSource() == null) {
            Logger.error("PlayController", "no source found in: " + video);
            handleError(VideoActivity.PlaybackEvent.VIDEO_NOT_VALID);
            return;
        }
        video.getCurrentSource().initDefinition();
        this.video = video;
        this.playMode = playMode;

        // attention 播放方式
        if (playMode.equals("3")) {
            applyDefaultDefinition();
            getInstance().sourceRetry.reset();
            notifyStartPlay(new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY"), true);
        } else {
            // The callbacks read PlayController.this.video when they run. If another play has
            // replaced the field in the meantime, they act on that newer video.
            this.video.preparePlayUrl(getCurrentDefinition(),
                    new Video.PlayCallback() {
                        @Override
                        public void onResult(boolean success) {
                            PlayController.this.video.buildDefinitionList();
                            if (success) {
                                getInstance().sourceRetry.reset();
                                notifyStartPlay(new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY"), true);
                            } else {
                                // The current source is marked as failed (errorFlag true) before
                                // the source retry starts, so retryNextSource will skip it.
                                getInstance().sourceRetry.recordErrorSources(true, PlayController.this.video.getCurrentSourceIdentifier());
                                getInstance().sourceRetry.startRetry();
                                Logger.error("PlayController", "play error, video prepare fail: " + String.valueOf(PlayController.this.video));
                            }
                        }

                        @Override
                        public void onSourceResult(String url, boolean success) {
                            if (success && url != null) {
                                getInstance().sourceRetry.reset();
                                Intent data = new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY");
                                data.putExtra("sdkType", url);
                                notifyStartPlay(data, true);
                                Logger.info("zxy", "notify  youku play");
                            } else {
                                getInstance().sourceRetry.recordErrorSources(true, PlayController.this.video.getCurrentSourceIdentifier());
                                getInstance().sourceRetry.startRetry();
                                Logger.error("PlayController", "play error, video prepare fail: " + String.valueOf(PlayController.this.video));
                            }
                        }
                    });
        }
    }


    /**
     * Each stop method only resets its controller. stopAllRetries resets all three in the order
     * play, source, definition.
     */
    public void stopPlayRetry() {
        playRetry.reset();
    }

    public void stopSourceRetry() {
        sourceRetry.reset();
    }

    public void stopDefinitionRetry() {
        definitionRetry.reset();
    }

    public void stopAllRetries() {
        stopPlayRetry();
        stopSourceRetry();
        stopDefinitionRetry();
    }

    /**
     * Calls getSourceList twice. Both calls read the current video's sources.
     */
    private boolean hasSourceList() {
        return getSourceList() != null && !getSourceList().isEmpty();
    }

    /**
     * Broadcasts the start of playback unless skipped; for skip-page sources
     * the web page is asked to go back first.
     */
    private void notifyStartPlay(Intent data, boolean finishWebActivity) {
        // Needs a video with a current source when not skipped. For a skip-page source in player
        // mode, the web page is first told to go back, and only then is the start-play activity
        // broadcast sent.
        if (!skipNotify) {
            Logger.error("RetryController", "notify play, skipPage: " + finishWebActivity);
            if (video.getCurrentSource().isSkipPage() && finishWebActivity &&
                    !playMode.equals("3")) {
                Intent intentBack = new Intent("com.obnoro.tvbrowser.ACTION_WEB_GOBACK");
                LocalBroadcastManager.getInstance(BrowserApplication.getContext()).sendBroadcast(intentBack);
            }
            // Only the extras of data are copied. Its own action is not forwarded.
            Intent startPlayIntent = new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY_ACTIVITY");
            startPlayIntent.putExtras(data);
            LocalBroadcastManager.getInstance(BrowserApplication.getContext()).sendBroadcast(startPlayIntent);
        }
        // final step, reset skip
        skipNotify = false;
    }

    private void notifyVideoNotValid() {
        Intent intent = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_NOT_VALID");
        LocalBroadcastManager.getInstance(BrowserApplication.getContext()).sendBroadcast(intent);
    }

    private void notifyPlayError() {
        Intent notifyIntent = new Intent("com.obnoro.tvbrowser.ACTION_NOTIFY_PLAY_ERROR");
        LocalBroadcastManager.getInstance(BrowserApplication.getContext()).sendBroadcast(notifyIntent);
    }

    /**
     * errorFlag true means the failure came before any switch: a success then starts play, and a
     * failure broadcasts video-not-valid. Otherwise three cases follow. If the new current source
     * is one of the two SDK identifiers, start-play is sent with its identifier and video id. If
     * sourceName, the source given by the caller, is one of them, a plain start-play is sent. Any
     * other pair broadcasts the switch-source result.
     */
    private void reportSourceSwitchResult(boolean errorFlag, boolean success, String sourceName) {
        TrackingReporter.reportSourceSwitch(getVideoId(), getSourceUrl(), null, null, -1
                , success ? "success" : "error");
        Logger.info("zxy", "isbefore= " + errorFlag + "    issuccess=" + success);
        if (errorFlag) {
            if (success) {
                Intent startPlayIntent = new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY");
                notifyStartPlay(startPlayIntent, true);
            } else {
                notifyVideoNotValid();
            }
        } else {
            Logger.info("zxy", "getCurrentSourceName() = " + getCurrentSourceName());
            // 切换到优酷
            if (!TextUtils.isEmpty(getCurrentSourceName()) && (getCurrentSourceName().equalsIgnoreCase("sdk_youku") ||
                    getCurrentSourceName().equalsIgnoreCase("sdk_tudou"))) {
                Intent intent = new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY");
                intent.putExtra("sdkType", getCurrentSource().getIdentifier());
                intent.putExtra("vid", getCurrentSource().getVideoId());
                notifyStartPlay(intent, true);
            } else if (sourceName.equalsIgnoreCase("sdk_youku") || sourceName.equalsIgnoreCase("sdk_tudou")) {
                // the previous source was an SDK source
                Intent intent = new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY");
                notifyStartPlay(intent, true);
            } else {
                Intent data = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_SOURCE");
                data.putExtra("extra_video_source_switch_result", success);
                data.putExtra("extra_video_source_is_switching", false);
                LocalBroadcastManager.getInstance(BrowserApplication.getContext()).sendBroadcast(data);
            }
        }
    }

    /**
     * Needs a current video. The two SDK source identifiers get their own definition-switch
     * action. Both actions carry the result, with the switching flag set to false.
     */
    private void reportDefinitionSwitchResult(boolean success) {
        TrackingReporter.reportDefinitionSwitch(getVideoId(), getSourceUrl(), -1, -1, -1,
                success ? "success" : "error");
        Intent data = null;
        if (video.getCurrentSourceIdentifier().equalsIgnoreCase("sdk_youku") || video.getCurrentSourceIdentifier().equalsIgnoreCase("sdk_tudou")) {
            data = new Intent("com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_DEFINITION");
            Logger.info("zxy", "发送广播通知切换优酷清晰度");
        } else {
            data = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_DEFINITION");
        }
        data.putExtra("extra_video_definition_switch_result", success);
        data.putExtra("extra_video_definition_is_switching", false);
        LocalBroadcastManager.getInstance(BrowserApplication.getContext()).sendBroadcast(data);
    }

    /**
     * handle error state, with beforeSwitch set
     */
    public void handleError(VideoActivity.PlaybackEvent state) {
        // Passes beforeSwitch true, so a source-switch error reaches the first branch of
        // reportSourceSwitchResult and broadcasts video-not-valid.
        handleErrorState(state, true);
    }

    public void handleErrorState(VideoActivity.PlaybackEvent state, boolean beforeSwitch) {
        if (null == state) {
            Logger.error("RetryController", "state == null");
        } else {
            // Any event not listed here is ignored.
            switch (state) {
                case VIDEO_NOT_VALID:
                    notifyVideoNotValid();
                    break;
                case ERROR_PLAY:
                    notifyPlayError();
                    break;
                case ERROR_SWITCH_SOURCE:
                    reportSourceSwitchResult(beforeSwitch, false, "");
                    break;
                case ERROR_SWITCH_DEFINITION:
                    reportDefinitionSwitchResult(false);
                    break;
            }
        }
    }

    /**
     * ###################################################
     * ########## other functions shared the logic of RETRY
     * ###################################################
     */
    /***
     * Switches playback to the given source.
     */
    public void playSource(Source source) {
        // A null source skips the tracked hack-tag branch and reaches switchSourceForRetry with a
        // null name, which then falls back to sourceRetry's errorSourceName.
        String sourceIdentifier = source == null ? null : source.getIdentifier();
        TrackingReporter.reportSourceSwitch(getVideoId(), getSourceUrl(), getCurrentSourceName(), sourceIdentifier, -1, "start");
        // Sources listed in AppConfig's hack identifiers play in the web page: the source is
        // selected, its definitions are replaced with high only, the mode becomes "3" and its URL
        // is loaded into the browser view.
        if (source != null && AppConfig.getHackVideoTagIdentifiers().contains(sourceIdentifier)) {
            video.selectSource(sourceIdentifier);
            source.setDefinitions(null);
            applyDefaultDefinition();
            playMode = "3";
            WebViewFactory.getOrCreate(null).loadUrl(source.getUrl());
        } else {
            playMode = "1";
            switchSourceForRetry(sourceRetry, sourceIdentifier);
        }
    }

    /**
     * resets the current source's definitions to high definition only
     */
    private void applyDefaultDefinition() {
        // A LinkedHashMap keeps insertion order for the definition map. The method needs a video
        // with a current source, and the definition list is rebuilt so getters see the single
        // entry.
        HashMap<Definition, String> dataSource = new LinkedHashMap<Definition, String>();
        dataSource.put(Definition.HIGH_DEFINITION, Definition.HIGH_DEFINITION.getDisplayName());
        video.getCurrentSource().setDefinitions(dataSource);
        video.buildDefinitionList();
    }

    /**
     * 切换清晰度
     */
    public void switchDefinition(Definition definition) {
        // First the current source is tried, once: its identifier is added to errorSourceNames so
        // a later call, until the controller is reset, skips the in-place switch and searches
        // other sources. Example: asking for definition D on source A marks A. If A offers D, A is
        // switched to D, and otherwise another source offering D is searched for.
        if (video == null) {
            definitionRetry.handleUnrecoverable();
            return;
        }

        Definition currentDefinition = video.getCurrentDefinition();
        // Needs a current definition, since its level is read before any null check on it.
        TrackingReporter.reportDefinitionSwitch(getVideoId(), getSourceUrl(), currentDefinition.getDefinitionLevel(),
                definition.getDefinitionLevel(), -1, "start");
        if (video.getCurrentSource() != null && !definitionRetry.errorSourceNames
                .contains(video.getCurrentSourceIdentifier())) {
            definitionRetry.errorSourceNames.add(video.getCurrentSourceIdentifier());
            definitionRetry.recordErrorDefinitions(video.getCurrentSourceIdentifier(),
                    definition,
                    currentDefinition);
            if (sourceHasDefinition(video.getCurrentSource(), definition)) {
                switchSourceAndDefinition(definitionRetry, video.getCurrentSourceIdentifier(), definition);
                return;
            }
        }

        // With no sources at all, the definition retry stops as unrecoverable.
        if (!hasSourceList()) {
            definitionRetry.handleUnrecoverable();
            return;
        }

        Source source = findSourceWithDefinition(definition);
        // When no other source offers the definition, setCurrentTimeToLast is called before
        // startRetry, as retryNextSource does when no source is left.
        if (source == null) {
            definitionRetry.setCurrentTimeToLast();
            definitionRetry.startRetry();
        } else {
            definitionRetry.recordErrorDefinitions(source.getIdentifier(),
                    definition,
                    currentDefinition);
            switchSourceAndDefinition(definitionRetry, source.getIdentifier(), definition);
        }
    }

    /**
     * False for a null source, a null or empty sorted list, or a list without the definition.
     */
    private boolean sourceHasDefinition(Source source, Definition definition) {
        boolean toReturn = false;
        if (source != null) {
            List<Definition> definitions = source.getSortedDefinitions();
            toReturn = definitions != null && definitions.size() > 0 && definitions.contains(definition);
        }
        return toReturn;
    }

    /**
     * Side effect: every source without definitions is added to definitionRetry's
     * errorSourceNames, so later searches skip it. The first remaining source in list order that
     * offers the definition wins.
     */
    private Source findSourceWithDefinition(Definition definition) {
        Source source = null;
        for (Source src : video.getSources()) {
            if (src.getSortedDefinitions() == null || src.getSortedDefinitions().isEmpty()) {
                definitionRetry.errorSourceNames.add(src.getIdentifier());
                continue;
            }
            if (!definitionRetry.errorSourceNames.contains(src.getIdentifier()) &&
                    src.getSortedDefinitions().contains(definition)) {
                source = src;
                break;
            }
        }
        return source;
    }

    /**
     * ###################################################
     * ########## all about switch source and retry
     * ###################################################
     */
    public void retryPlayError(AbstractRetryController controller) {
        // A null name makes switchSourceForRetry fall back to the controller's recorded
        // errorSourceName.
        switchSourceForRetry(controller, null);
    }

    /**
     * with null sourceName, the controller's error source is used
     */
    public void switchSourceForRetry(final AbstractRetryController controller, String sourceName) {
        // The current source and definition are captured before selectSource changes them, so
        // failures can record both the failed and the previous source, and a success can report
        // the source played before. The same definition is requested from the new source.
        if (video == null) {
            controller.handleUnrecoverable();
            return;
        }

        if (sourceName == null) {
            sourceName = controller.errorSourceName;
        }
        Logger.error(controller.TAG, "retryForPlayError sourceName: " + sourceName);
        final String currentSource = video.getCurrentSourceIdentifier();
        final Definition definition = video.getCurrentDefinition();
        Logger.error(controller.TAG, "Switch source, current definition: "
                + definition + " ,from "
                + currentSource + " to source: " + sourceName);
        boolean success = video.selectSource(sourceName);
        Logger.info("zxy", "success=" + success);
        if (success) {
            Logger.error(controller.TAG, "switchSource success: " + sourceName);
            final String failedSource = sourceName;
            video.preparePlayUrl(definition, new Video.PlayCallback() {
                @Override
                public void onResult(boolean success) {
                    video.buildDefinitionList();
                    if (success) {
                        Logger.error(controller.TAG, "fetch definition success: " + (definition != null
                                ? definition.name() : null));
                        // On success a source retry reports and resets, and a play retry
                        // broadcasts start-play without the web go-back. Any other controller
                        // class gets no broadcast here.
                        if (controller instanceof SwitchSourceRetryController) {
                            reportSourceSwitchResult(controller.errorFlag, true, currentSource);
                            controller.reset();
                        } else if (controller instanceof PlayRetryController) {
                            notifyStartPlay(new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY"), false);
                        }
                    } else {
                        Logger.error(controller.TAG, "fetch definition fail: " + (definition != null
                                ? definition.name() : null));
                        // On failure the source tried and the previous source are recorded with
                        // errorFlag false, then the retry continues.
                        controller.recordErrorSources(false, failedSource, currentSource);
                        controller.startRetry();
                    }
                }

                @Override
                public void onSourceResult(String url, boolean success) {
                    video.buildDefinitionList();
                    if (success && !TextUtils.isEmpty(url)) {
                        Logger.error(controller.TAG, "fetch definition success: " + (definition != null
                                ? definition.name() : null));
                        if (controller instanceof SwitchSourceRetryController) {
                            reportSourceSwitchResult(controller.errorFlag, true, currentSource);
                            controller.reset();
                        } else if (controller instanceof PlayRetryController) {
                            notifyStartPlay(new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY"), false);
                        }
                    } else {
                        Logger.error(controller.TAG, "fetch definition fail: " + (definition != null
                                ? definition.name() : null));
                        controller.recordErrorSources(false, failedSource, currentSource);
                        controller.startRetry();
                    }
                }
            });
        } else {
            // If the source cannot be selected, no URL is fetched. The failure is recorded and the
            // retry continues right away.
            Logger.error(controller.TAG, "switchSource fail: " + sourceName);
            controller.recordErrorSources(false, sourceName, currentSource);
            controller.startRetry();
        }
    }

    /**
     * Picks the first non-null source, in list order, whose name is not yet in errorSourceNames.
     * It marks that source before switching, so a failing attempt moves on to the next one.
     * Example: sources A, B, C with {A} recorded try B and leave {A, B}. When none is left,
     * setCurrentTimeToLast is called before startRetry, and with no source list the retry stops as
     * unrecoverable.
     */
    public void retryNextSource(AbstractRetryController controller) {
        if (hasSourceList()) {
            Logger.error(controller.TAG, "sourceList.size: " + getSourceList().size());
            for (Source source : getSourceList()) {
                if (source == null) {
                    continue;
                }
                final String sourceName = source.getIdentifier();
                if (sourceName == null || controller.errorSourceNames.contains(sourceName)) {
                    continue;
                }
                Logger.error(controller.TAG, "next source: " + sourceName);
                // time to record errorSourceName
                controller.errorSourceNames.add(sourceName);
                switchSourceForRetry(controller, sourceName);
                return;
            }
            Logger.error(controller.TAG, "no source for retryNextSource");
            controller.setCurrentTimeToLast();
            controller.startRetry();
        } else {
            Logger.error(controller.TAG, "sourceList error");
            controller.handleUnrecoverable();
        }
    }

    /**
     * Retries the error source with the next lower definition.
     */
    public void retryLowerDefinition(AbstractRetryController controller) {
        // Each failed step throws RetryException so that all of them end in one
        // handleUnrecoverable call. errorSourceName must be non-null here, because equals is
        // called on it.
        try {
            Logger.error(controller.TAG, "retryLowerDefinition,"
                    + "errorSource: " + controller.errorSourceName
                    + ", errorDefinition: " + (controller.errorDefinition == null
                    ? null : controller.errorDefinition.name()));
            if (!hasSourceList()) {
                throw new RetryException("sourceList error");
            }

            Source errorSource = null;
            for (Source source : getSourceList()) {
                if (controller.errorSourceName.equals(source.getIdentifier())) {
                    errorSource = source;
                    break;
                }
            }
            if (errorSource == null) {
                throw new RetryException("cannot find errorSource in sourceList");
            }
            Definition lowerDefinition = findLowerDefinition(errorSource, controller.errorDefinition);
            if (lowerDefinition == null) {
                throw new RetryException("no lowerDefinition");
            }
            Logger.error(controller.TAG, "have lowerDefinition: " + lowerDefinition.name());
            switchSourceAndDefinition(controller, errorSource.getIdentifier(), lowerDefinition);
        } catch (RetryException e) {
            Logger.error(controller.TAG, e.getMessage());
            controller.handleUnrecoverable();
        }
    }

    /**
     * Treats the entry just before the given definition in the sorted list as the lower one.
     * Example: in [d0, d1, d2], d2 gives d1, while d0 gives null because index -1 is rejected. A
     * definition not in the list, or an empty or null list, also gives null.
     */
    public Definition findLowerDefinition(Source source, Definition definition) {
        Definition toReturn = null;
        List<Definition> definitionList = source.getSortedDefinitions();
        if (definitionList != null && definitionList.size() >= 1) {
            if (definitionList.contains(definition)) {
                Logger.error("RetryController", "definitionList.size = " + definitionList.size());
                int lowerDefinitionIndex = definitionList.indexOf(definition) - 1;
                Logger.error("RetryController", "lowerDefinition index = " + lowerDefinitionIndex);
                if (lowerDefinitionIndex < 0) {
                    Logger.error("RetryController", "lowerDefinition index error");
                } else {
                    toReturn = definitionList.get(lowerDefinitionIndex);
                }
            }
        }
        return toReturn;
    }

    /**
     * Like switchSourceForRetry, but with an explicit definition and with handling for the
     * definition controller. A failed fetch or selection only calls startRetry and records no
     * error source here.
     */
    public void switchSourceAndDefinition(final AbstractRetryController controller, final String sourceName, final Definition lowerDefinition) {
        if (video == null) {
            controller.handleUnrecoverable();
            return;
        }

        Logger.error(controller.TAG, "switchSourceAndDefinition, "
                + "source: " + sourceName
                + ", lower definition: " + (lowerDefinition == null ? null : lowerDefinition.name()));
        boolean success = video.selectSource(sourceName);
        if (success) {
            Logger.error(controller.TAG, "switchSourceAndDefinition switchSource success");
            video.preparePlayUrl(lowerDefinition, new Video.PlayCallback() {
                @Override
                public void onResult(boolean success) {
                    video.buildDefinitionList();
                    if (success) {
                        Logger.error(controller.TAG, "switchSourceAndDefinition fetch url success");
                        if (controller instanceof SwitchSourceRetryController) {
                            // Here sourceName is the target source, whereas switchSourceForRetry
                            // passes the source played before. This changes which SDK branch
                            // reportSourceSwitchResult takes.
                            reportSourceSwitchResult(controller.errorFlag, true, sourceName);
                            controller.reset();
                        } else if (controller instanceof SwitchDefinitionRetryController) {
                            // The definition controller is reset before its success broadcast is
                            // sent.
                            controller.reset();
                            reportDefinitionSwitchResult(true);
                        } else if (controller instanceof PlayRetryController) {
                            notifyStartPlay(new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY"), false);
                        }
                    } else {
                        Logger.error(controller.TAG, "switchSourceAndDefinition fetch url fail");
                        controller.startRetry();
                    }
                }

                @Override
                public void onSourceResult(String url, boolean success) {
                    Logger.error(controller.TAG, "switchSourceAndDefinition fetch url success");
                    if (success && !TextUtils.isEmpty(url)) {
                        if (controller instanceof SwitchSourceRetryController) {
                            reportSourceSwitchResult(controller.errorFlag, true, sourceName);
                            controller.reset();
                        } else if (controller instanceof SwitchDefinitionRetryController) {
                            controller.reset();
                            reportDefinitionSwitchResult(true);
                        } else if (controller instanceof PlayRetryController) {
                            notifyStartPlay(new Intent("com.obnoro.tvbrowser.ACTION_START_PLAY"), false);
                        }
                    } else {
                        Logger.error(controller.TAG, "switchSourceAndDefinition fetch url fail");
                        controller.startRetry();
                    }
                }
            });
        } else {
            Logger.error(controller.TAG, "switchSourceAndDefinition switchSource fail");
            controller.startRetry();
        }
    }

    /**
     * The flag lasts for one notifyStartPlay call, which clears it whether or not a broadcast was
     * sent.
     */
    public void setSkipNotify(boolean skipNotify) {
        this.skipNotify = skipNotify;
    }
}

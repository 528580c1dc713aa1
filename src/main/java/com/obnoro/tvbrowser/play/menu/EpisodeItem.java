/*
 * Menu entry for one album episode. Applying it sends a local episode-switch broadcast, with the
 * action chosen by the episode's current source identifier. It then asks PlayController to play
 * that episode.
 */
package com.obnoro.tvbrowser.play.menu;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.util.Logger;

/**
 * Menu item for one episode. Its level is the episode's running number.
 */
class EpisodeItem extends OptionItem {

    private Video episode = null;

    public EpisodeItem(Video episode) {
        super(episode.getRunningNumber());
        this.episode = episode;
    }

    @Override
    void apply() {
        Intent i;
        // The general action is used when the identifier is empty or is neither sdk_youku (exact
        // case) nor sdk_tudou (any case). Unlike DefinitionItem, no switching extra is added.
        if (TextUtils.isEmpty(episode.getCurrentSourceIdentifier())
                || (!episode.getCurrentSourceIdentifier().equals("sdk_youku")
                    && !episode.getCurrentSourceIdentifier().equalsIgnoreCase("sdk_tudou"))) {
            i = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_EPISODE");
        } else {
            i = new Intent("com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_EPISODE");
        }
        LocalBroadcastManager.getInstance(BrowserApplication.getInstance()).sendBroadcast(i);

        Logger.info("jdoe", "切换到"+episode.getEpisodeName());
        // playEpisode gets the value of getEpisode, not the running number used as the level.
        // OptionsFactory compares this same value with getAlbumCurrentEpisode to mark the current
        // row.
        PlayController.getInstance().playEpisode(getIndex());
    }

    @Override
    String label() {
        return episode.getEpisodeName();
    }

    int getIndex() {
        return episode.getEpisode();
    }
}

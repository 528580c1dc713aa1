/*
 * A menu entry that switches playback to another source: applying it remembers the choice for the
 * current album, tells the active player through a local broadcast that a switch is under way, and
 * then asks PlayController to play the new source.
 */
package com.obnoro.tvbrowser.play.menu;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.play.Source;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.Logger;

/**
 * 切换播放源
 * 
 */
class SourceItem extends OptionItem {

	// Data
	private Source source = null;

	public SourceItem(final Source source, int level) {
		super(level);
		this.source = source;
	}

	/**
	 * The choice is recorded before the early return, so it is saved even when no current source
	 * name exists and nothing is played. One of two broadcast actions is picked by the current
	 * source's name; one name is compared exactly and the other ignoring case. Both carry the same
	 * switching flag.
	 */
	@Override
	void apply() {
		recordPlaySource();
		final String currentSourceName = PlayController.getInstance().getCurrentSourceName();
		if(TextUtils.isEmpty(currentSourceName)){
			return;
		}
		if ("sdk_youku".equals(currentSourceName) || currentSourceName.equalsIgnoreCase("sdk_tudou")) {
			final Intent intent = new Intent("com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_SOURCE");
			intent.putExtra("extra_video_source_is_switching", true);
			LocalBroadcastManager.getInstance(BrowserApplication.getAppContext()).sendBroadcast(intent);
			Logger.debug("jdoe", "发送广播通知优酷播放器暂停播放");
		} else {
			final Intent intent = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_SOURCE");
			intent.putExtra("extra_video_source_is_switching", true);
			LocalBroadcastManager.getInstance(BrowserApplication.getAppContext()).sendBroadcast(intent);
			Logger.debug("jdoe", "发送广播通知自己的播放器暂停播放");
		}
		Logger.debug("jdoe", "user switchSource " + source.getIdentifier());
		PlayController.getInstance().playSource(source);
	}

	/**
	 * The album id itself is the preferences key, so each album keeps its own last source; an
	 * empty id skips the write.
	 */
	private void recordPlaySource(){
		final String albumId = PlayController.getInstance().getAlbumId();
		if (!TextUtils.isEmpty(albumId)) {
			PreferencesManager.getDefault().putString(albumId, this.source.getIdentifier());
		}
	}

	@Override
	String label() {
		return source.getDisplayName();
	}

	String getIdentifier() {
		return this.source.getIdentifier();
	}

}

/*
 * A menu entry for one video scale mode: applying it saves the mode's name under a fixed
 * preferences key, then broadcasts the mode in-process through LocalBroadcastManager so a
 * registered receiver can switch the picture size.
 */
package com.obnoro.tvbrowser.play.menu;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.play.component.video.VideoFrameView;
import com.quamerio.lib.android.preferences.PreferencesManager;

/**
 * 清晰度选项
 * 
 */
class ResolutionItem extends OptionItem {

	// UI

	private String label = null;

	// Data
	private VideoFrameView.ScaleMode resolution;

	ResolutionItem(VideoFrameView.ScaleMode resolution, String label, int level) {
		super(level);
		this.resolution = resolution;
		this.label = label;
	}

	/**
	 * The preference is written before the broadcast, so a receiver that reads the saved value
	 * already sees the new mode.
	 */
	@Override
	void apply() {
		PreferencesManager.getDefault().putString("key_last_selected_video_size", resolution.name());
		Intent intent = new Intent("com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_RESOLUTION");
		intent.putExtra("extra_video_switch_resolution", resolution);
		LocalBroadcastManager.getInstance(BrowserApplication.getAppContext()).sendBroadcast(intent);
	}

	@Override
	String label() {
		return label;
	}
	
	/**
	 * Lets the menu compare this entry's mode with the one currently in use.
	 */
	VideoFrameView.ScaleMode getResolution(){
		return this.resolution;
	}

}

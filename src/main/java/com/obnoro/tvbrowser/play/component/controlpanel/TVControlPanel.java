/*
 * Playback control bar that shows elapsed and total time, a seek bar with buffered progress, a
 * clock, a title and, near the end of a video, a hint about the next episode. show() reads episode
 * state from PlayController, fills in the hint, makes the panel visible, starts the clock loop and
 * schedules an automatic hide. The setters store their values at any time but redraw only while
 * the panel is showing. A PanelHandler, which reaches the panel through RefHolder.get() and does
 * nothing once that returns null, drives the periodic clock update and the delayed hide.
 */
package com.obnoro.tvbrowser.play.component.controlpanel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.quamerio.lib.android.os.WeakHandler;
import com.quamerio.lib.android.util.DurationFormatter;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.TimeUtils;

import java.util.List;

public class TVControlPanel extends RelativeLayout implements ControlPanelView{
	private static final String TAG = "TVControlPanel";

	/**
	 * Message codes handled by PanelHandler: one repeats the clock update, the other hides the
	 * panel.
	 */
	private static final int MSG_TIME_REFRESH = 0;
	private static final int MSG_HIDE = 1;

	/**
	 * The clock text is refreshed every 30 seconds while showing, and the panel hides itself 10
	 * seconds after the latest show().
	 */
	private static final int TIME_REFRESH_DELAY = 30 * 1000;
	private static final int HIDE_DELAY = 10 * 1000;

	// the hint is shown during the last part of the video (in milliseconds)
	private static final int HINT_MOVIE_TIME_REMAIN = 5000;

	private final Handler handler = new PanelHandler(this);
	/**
	 * Gates both refresh() and the clock loop; set only by show() and hide().
	 */
	private boolean showing = false;
	private int duration = 0;
	private int currentPosition = 0;
	private int bufferPosition = 0;

	private View playButton = null;

	// 剩余秒数提示
	private RelativeLayout hintLayout = null;
	private TextView hintHead = null;
	private TextView hintEpisode = null;
	// 进度
	private TextView durationText = null;
	/**
	 * Static, so each inflated panel overwrites it with its own seek bar and the newest one wins.
	 */
	public static SeekBar progressBar = null;
	// 时间&标题
	private TextView timeText = null;
	private TextView titleText = null;

	public TVControlPanel(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public TVControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// All view fields stay null until inflation finishes here, so the setters and show() must
		// not run before this.
		this.playButton = this.findViewById(R.id.btn_play);

		this.durationText = (TextView) this.findViewById(R.id.txt_duration);
		progressBar = (SeekBar) this.findViewById(R.id.skb_progress);

		this.titleText = (TextView) this.findViewById(R.id.txt_title);
		this.timeText = (TextView) this.findViewById(R.id.txt_time);

		this.hintLayout = (RelativeLayout) this.findViewById(R.id.ll_will_movie_hint);
		this.hintHead = (TextView) this.findViewById(R.id.txt_will_hint_head);
		this.hintEpisode = (TextView) this.findViewById(R.id.txt_will_movie_episode);
	}

	@Override
	public void show() {
		// The logged total counts as 1 when no episode list is loaded.
		Logger.debug(TAG, "current episode: " + PlayController.getInstance().getAlbumCurrentEpisode() + " total: " + (PlayController.getInstance().getAlbumEpisodes() == null ? 1 : PlayController.getInstance().getAlbumEpisodes().size()));
		int currentEpisode = PlayController.getInstance().getAlbumCurrentEpisode();
		List<Video> videoList = PlayController.getInstance().getAlbumEpisodes();
		// Episode number of the last element in the loaded list, or -1 when no list is loaded.
		int lastLoadedEpisode = videoList == null ? -1 : videoList.get(videoList.size() - 1).getEpisode();
		// Playing the last loaded episode asks PlayController to load the next album page, with a
		// null argument.
		if (currentEpisode == lastLoadedEpisode) {
			PlayController.getInstance().loadNextAlbumPage(null);
		}

		// Hint window is the final 5000 of the duration: with duration 60000, position 56000
		// satisfies 56000 >= 55000 and 56000 < 60000, so the hint shows; position 54000 or 60000
		// hides it.
		if (this.duration > 0
				&& this.duration > this.currentPosition
				&& this.currentPosition >= (this.duration
				- HINT_MOVIE_TIME_REMAIN)) {
			this.hintLayout.setVisibility(View.VISIBLE);
			// A next episode is looked up only while later episodes are loaded; otherwise the hint
			// uses the "already" text and clears the episode line.
			if (currentEpisode < lastLoadedEpisode) {
				int nextEpisode = PlayController.getInstance().getNextEpisode();
				this.hintHead.setText(BrowserApplication.getInstance().getResources().getString(R.string.txt_play_hint_info, BrowserApplication.getInstance().getResources().getString(R.string.txt_play_hint_play)));
				// numbers above 10000000 use the variety episode text
				if (nextEpisode > 10000000){
					this.hintEpisode.setText(BrowserApplication.getInstance().getResources()
							.getString(R.string.txt_play_hint_variety_episode, nextEpisode));
				} else if (nextEpisode > 0 && nextEpisode < 10000000){
					this.hintEpisode.setText(BrowserApplication.getInstance().getResources()
							.getString(R.string.txt_play_hint_episode, nextEpisode));
				}

			} else{
				this.hintHead.setText(BrowserApplication.getInstance().getResources().getString(R.string.txt_play_hint_info, BrowserApplication.getInstance().getResources().getString(R.string.txt_play_hint_already)));
				this.hintEpisode.setText("");
			}
		}
		else {
			this.hintLayout.setVisibility(View.GONE);
		}

		// Dropping the pending hide before rescheduling restarts the 10 second timer on every
		// show(), so repeated calls keep the panel up.
		this.handler.removeMessages(MSG_HIDE);
		// showing must be true before refresh(), which otherwise draws nothing, and before the
		// clock message, which ends its loop when showing is false.
		this.showing = true;
		this.setVisibility(VISIBLE);
		this.refresh();
		// First clock update runs right away; the handler then reschedules itself.
		this.handler.sendEmptyMessage(MSG_TIME_REFRESH);
		this.handler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
	}


	public void hide() {

		this.hintLayout.setVisibility(View.GONE);
		this.setVisibility(INVISIBLE);
		// Ends the clock loop; the handler also stops it on its own when it sees showing is false.
		this.handler.removeMessages(MSG_TIME_REFRESH);
		this.showing = false;
	}

	@Override
	public void setDuration(int duration) {
		// Values set while hidden are kept and drawn by the refresh() inside the next show().
		this.duration = duration;
		this.refresh();
	}

	@Override
	public void setCurrentPosition(int curPos) {
		this.currentPosition = curPos;
		this.refresh();
	}

	@Override
	public void setPlayButtonVisible(boolean visible) {
		this.playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setBufferPosition(int buffer) {
		this.bufferPosition = buffer;
		this.refresh();
	}

	@Override
	public void setTitle(String title) {
		this.titleText.setText(title);
	}

	private void refresh(){
		if (this.showing) {
			// This check can only hide the hint when playback leaves the final window; making it
			// visible is done solely in show().
			if ((this.duration > 0)
					&& (this.duration > this.currentPosition)
					&& (this.currentPosition >= (this.duration - HINT_MOVIE_TIME_REMAIN))){
			}else{
				this.hintLayout.setVisibility(View.GONE);
			}

			// Clamps the stored position into 0..duration, e.g. 70000 with duration 60000 becomes
			// 60000; with duration 0 every position becomes 0.
			if (currentPosition < 0) {
				currentPosition = 0;
			} else if (currentPosition > duration) {
				currentPosition = duration;
			}
			durationText.setText(DurationFormatter.format(this.currentPosition, true) + "/" + DurationFormatter.format(this.duration, true));
			// The seek bar's max is the duration, so position and buffer position are drawn in the
			// same units.
			progressBar.setMax(duration);
			progressBar.setProgress(currentPosition);
			progressBar.setSecondaryProgress(bufferPosition);
			Logger.debug(TAG, "new progress: " + currentPosition + ", duration: " + duration);
		}
	}

	private static class PanelHandler extends WeakHandler.RefHolder<TVControlPanel> {

		public PanelHandler(TVControlPanel r) {
			super(r);
		}

		@Override
		public void handleMessage(Message msg) {
			// The panel may already be released, in which case the message is dropped.
			TVControlPanel panel = this.get();
			if (panel == null) {
				return;
			}

			switch (msg.what) {
				case MSG_TIME_REFRESH:
					if (!panel.showing) {
						this.removeMessages(MSG_TIME_REFRESH);
						return;
					}
					panel.timeText.setText(TimeUtils.now());
					// Schedules the next tick, repeating every 30 seconds until the panel is
					// hidden.
					this.sendEmptyMessageDelayed(MSG_TIME_REFRESH, TIME_REFRESH_DELAY);
					break;
				case MSG_HIDE:
					panel.hide();
					break;
			}
		}
	}
}

/*
 * Full-screen video playback activity that drives one shared Player, with what to play taken from
 * the PlayController singleton. onResume attaches the player and listener and registers a local
 * broadcast receiver; playback starts either from the intent's start-play action once the surface
 * exists or from later broadcasts. onPrepared starts the video, decides whether it is an ad,
 * restores the saved position and starts a one-second progress loop in PlayerHandler that keeps
 * lastValidPosition, the control panel and the countdown current. Remote keys and touch gestures
 * seek, change volume, pause or exit. Errors go through handlePlaybackEvent, which either asks
 * PlayController to retry or finishes the activity.
 */
package com.obnoro.tvbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.database.EpisodeTable;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryInfo;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Definition;
import com.obnoro.tvbrowser.play.Source;
import com.obnoro.tvbrowser.play.component.controlpanel.ControlPanelView;
import com.obnoro.tvbrowser.play.component.controlpanel.TVControlPanel;
import com.obnoro.tvbrowser.play.component.video.VideoFrameView;
import com.obnoro.tvbrowser.play.core.Player;
import com.obnoro.tvbrowser.play.core.PlayerManager;
import com.obnoro.tvbrowser.play.menu.VideoMenuDialog;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.LoadingIndicator;
import com.obnoro.tvbrowser.util.background.VideoTagProxy;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.JsonUtils;
import com.quamerio.lib.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * The activity holds no playback state of its own beyond these fields; the video, source,
 * definition, ad timing and retry logic all come from PlayController.getInstance(), so any
 * broadcast that changes that singleton must be followed by startPlay() for the change to reach
 * the player.
 */
public class VideoActivity extends Activity {
    private static final String TAG = "VideoActivity";

    /**
     * What codes PlayerHandler switches on. CHECK_DURATION and RECORD_HISTORY reschedule
     * themselves. RESET_SEEK_FLAG, LOADING_TIMEOUT and APPLY_PENDING_SEEK fire once.
     */
    private static final int MESSAGE_CHECK_DURATION = 0;
    private static final int MESSAGE_RESET_SEEK_FLAG = 1;
    private static final int MESSAGE_LOADING_TIMEOUT = 2;
    private static final int MESSAGE_RECORD_HISTORY = 3;
    private static final int MESSAGE_APPLY_PENDING_SEEK = 4;

    /**
     * These action strings are delivered only through LocalBroadcastManager. onResume registers
     * every one except ACTION_NOTIFY_PLAY_OVER for actionReceiver. This class only sends
     * ACTION_NOTIFY_PLAY_OVER, when playback ends or the user leaves.
     */
    private static final String ACTION_START_PLAY = "com.obnoro.tvbrowser.ACTION_START_PLAY";
    private static final String ACTION_SETSOURCE_FROM_JS = "com.obnoro.tvbrowser.ACTION_SETSOURCE_FROM_JS";
    private static final String ACTION_VIDEO_SWITCH_DEFINITION =
        "com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_DEFINITION";
    private static final String ACTION_VIDEO_SWITCH_SOURCE = "com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_SOURCE";
    private static final String ACTION_VIDEO_SWITCH_EPISODE = "com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_EPISODE";
    private static final String ACTION_VIDEO_SWITCH_RESOLUTION = "com.obnoro.tvbrowser.ACTION_VIDEO_SWITCH_RESOLUTION";
    private static final String ACTION_NOTIFY_PLAY_ERROR = "com.obnoro.tvbrowser.ACTION_NOTIFY_PLAY_ERROR";
    private static final String ACTION_VIDEO_NOT_VALID = "com.obnoro.tvbrowser.ACTION_VIDEO_NOT_VALID";
    private static final String ACTION_NOTIFY_PLAY_OVER = "com.obnoro.tvbrowser.ACTION_NOTIFY_PLAY_OVER";
    /**
     * Assigned in onCreate and exposed statically so other screens can reach the playing activity,
     * in the same way this class calls finish() on PlayerActivity.activeInstance.
     */
    public static Activity activeInstance = null;  //当前播放VideoActivity实例

    /**
     * toString() of each constant is sent as the event name in the play-state and error reports.
     * COMPLETED and USER_BACKED are the only constants that skip the error reports.
     */
    public static enum PlaybackEvent {
        COMPLETED, VIDEO_NOT_VALID, ERROR_PLAY, ERROR_SWITCH_DEFINITION, ERROR_SWITCH_SOURCE, 
        ERROR_PLAY_AFTER_RETRY, NO_URL, ERROR_START_PLAY, USER_BACKED, ERROR_SURFACE, LOADING_TIMEOUT
    }
    
    /**
     * Uptime of the last back press that showed the exit toast. A second back within 5000 ms of it
     * exits.
     */
    private long lastBackPressTime = 0;
    /**
     * Target of the seek in flight, or -1 when none. While it is set, the progress loop's
     * large-backward-jump check is off. The loop resets it to -1 once the position comes within
     * 120000 ms of it.
     */
    private long seekTargetPosition = -1;
    /**
     * Uptime of the last pause/resume toggle. It is 0 before the first toggle, which then reports
     * an elapsed time of 0.
     */
    private long lastToggleTime = 0;
    /**
     * True between the surface-created and surface-destroyed callbacks. handleIntent starts
     * playback only while it is true.
     */
    private boolean surfaceReady = false;
    private boolean isResumed = false;

    /**
     * True for 5000 ms after HistorySeekThread jumps to a saved position. Releasing DPAD_DOWN in
     * that window undoes the jump by seeking to 0.
     */
    private boolean historySeekUndoable = false;
    private boolean isRetry = false;
    /**
     * Set by recordSeekStep and cleared by applyPendingSeek. While true, the progress loop leaves
     * the panel position alone, so the preview of the summed key steps is not overwritten every
     * second.
     */
    private boolean isKeySeeking = false;
    private boolean hasPendingSeek = false;
    private boolean timeUpdateReported = false;

    /**
     * Position the key-seek steps are added to. It is captured from lastValidPosition on the first
     * step and set back to -1 after the seek is applied.
     */
    private int seekBasePosition = -1;
    private int pendingSeekPosition = -1;
    /**
     * Net key-seek offset in milliseconds. It moves in steps of plus or minus 30000 and returns to
     * 0 after each applied seek.
     */
    private int seekOffset = 0;

    /**
     * Last position seen by the progress loop, clamped to 0..duration. onPrepared sets it to -1
     * until the first tick. It is the "from" value in most reports and the base for swipes and key
     * seeks.
     */
    private int lastValidPosition = -1;
    /**
     * Duration in ms, or -1 when unknown. It is set in onPrepared and cleared by resetPlayerState.
     * While it is 0 or below, the progress loop asks the player for it again on each tick.
     */
    private int duration = -1;
    /**
     * Position saved just before a definition or source switch restarts playback. onPrepared seeks
     * back to it when it is above 0, then sets it to -1.
     */
    private int switchResumePosition = -1;

    private Handler handler = null;
    private Player player = null;
    private VideoMenuDialog menuDialog = null;
    private VideoFrameView videoFrame = null;
    private ControlPanelView controlPanel = null;
    private TextView countdownView = null;
    private LoadingIndicator loadingTip = null;
    private SeekBar progressBar = null;
    /**
     * Either "seekTo" or "bufferStart". It names the operation that last showed the loading tip,
     * so onSeekComplete and onBufferingEnd hide the tip only for their own operation.
     */
    private String playbackState = "";
    /**
     * Touch-down time and X position. onTouchEvent compares them with the touch-up values to tell
     * a tap from a horizontal swipe.
     */
    private long touchDownTime = 0;
    private long touchUpTime = 0;
    private float touchDownX = 0;
    private AudioManager audioManager = null;
    private int currentVolume = 0;
    /**
     * Uptime of the last volume-limit toast. It limits that toast to one per 5000 ms.
     */
    private long lastVolumeTipTime = 0;
    /**
     * Start of the timed play session. It is set on resume and by the start-play and JS-source
     * broadcasts, set to 0 in onPause, and reportPlaybackStats reports uptime minus this value.
     */
    private long resumeTime = 0;
    /**
     * Set only when the user backs out. scheduleResetStatus does nothing once it is true, so
     * onPause does not reset the player again after the user chose to leave.
     */
    private boolean userExited = false;

    /**
     * True while an ad is judged to be playing. It hides the control panel, blocks pause and seek
     * keys, the menu and history recording, and switches the countdown on.
     */
    private boolean isAd = false;
    /**
     * Set when completion finds nothing more to play. onDestroy then skips reportPlaybackStats,
     * because onCompletion has already reported.
     */
    private boolean playFinished;
    /**
     * Armed whenever PlayController reports an ad. The progress loop ends the ad and starts the
     * history restore when the position passes getAdTime(), then clears this flag so that happens
     * once.
     */
    private boolean historyCheckPending = true;

    /**
     * The receiver is registered in onResume and unregistered in onPause, so broadcasts sent while
     * the activity is in the background are not received. LocalBroadcastManager delivers on the
     * main thread, so this code may touch views and the player directly.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, "receive action: " + action);
            if (ACTION_START_PLAY.equals(action)) {
                // Restarts the play-time clock so reportPlaybackStats measures from this start and
                // not from the earlier resume.
                resumeTime = SystemClock.uptimeMillis();
                startPlay();
            } else if (ACTION_SETSOURCE_FROM_JS.equals(action)) {
                resumeTime = SystemClock.uptimeMillis();
                Logger.info("zxy", "接收到 广告 广播");
                // The JS-supplied source is played only in playMode "3". startPlay then reads it
                // from pageVideoSrc.
                if ("3".equals(PlayController.getInstance().playMode)) {
                    startPlay();
                }
            } else if (ACTION_VIDEO_SWITCH_DEFINITION.equals(action)) {
                // The definition switch arrives in up to two broadcasts. The first has the "is
                // switching" extra and pauses behind a loading tip. A later one with a true result
                // restarts playback, and any other outcome is treated as a failed switch, which
                // finishes the activity.
                if (intent.getBooleanExtra("extra_video_definition_is_switching", false)) {
                    TrackingReporter.reportDefinitionSwitch(PlayController.getInstance().getVideoId(), null, -1, -1,
                        lastValidPosition, "user-click");
                    loadingTip.show(R.string.txt_definite_loading);
                    player.pause();
                } else if (intent.getBooleanExtra("extra_video_definition_switch_result", false)) {
                    // startPlay resets the player, which would lose the position, so it is saved
                    // here first and onPrepared seeks back to it on the new stream.
                    switchResumePosition = player.getCurrentPosition();
                    Source source = PlayController.getInstance().getCurrentSource();
                    if (source != null) {
                        source.setAdTime("0");
                    }
                    startPlay();
                } else {
                    handlePlaybackEvent(PlaybackEvent.ERROR_SWITCH_DEFINITION);
                }
            } else if (ACTION_VIDEO_SWITCH_SOURCE.equals(action)) {
                if (intent.getBooleanExtra("extra_video_source_is_switching", false)) {
                    TrackingReporter.reportSourceSwitch(PlayController.getInstance().getVideoId(), null, null, null,
                        lastValidPosition, "user-click");
                    loadingTip.show(R.string.txt_source_loading);
                    player.pause();
                } else if (intent.getBooleanExtra("extra_video_source_switch_result", false)) {
                    switchResumePosition = player.getCurrentPosition();
                    startPlay();
                } else {
                    handlePlaybackEvent(PlaybackEvent.ERROR_SWITCH_SOURCE);
                }
            } else if (ACTION_VIDEO_SWITCH_EPISODE.equals(action)) {
                // With "openWeb" the episode is opened in MainActivity from the extra URL and this
                // activity is left as it is. Otherwise playback pauses until a start-play
                // broadcast arrives for the new episode.
                if (intent.getBooleanExtra("openWeb", false)) {
                    BrowserUtils.showToastRes(R.string.txt_episode_loading);
                    Intent main = new Intent(VideoActivity.this, MainActivity.class);
                    main.setData(Uri.parse(intent.getStringExtra("url")));
                    startActivity(main);
                } else {
                    loadingTip.show(R.string.txt_episode_loading);
                    player.pause();
                }
            } else if (ACTION_VIDEO_SWITCH_RESOLUTION.equals(action)) {
                // The frame needs the video's own pixel size to work out the new scale. The report
                // records the old scale type before setScaleMode replaces it.
                Point originalSize = new Point(player.getVideoWidth(), player.getVideoHeight());
                VideoFrameView.ScaleMode newScaleMode =
                    (VideoFrameView.ScaleMode) intent.getSerializableExtra("extra_video_switch_resolution");
                String videoId = PlayController.getInstance().getVideoId();
                String sourceUrl = PlayController.getInstance().getSourceUrl();
                TrackingReporter.reportResolutionSwitch(videoId, sourceUrl, videoFrame.getCurrentType(), newScaleMode);
                videoFrame.setScaleMode(newScaleMode, originalSize);
            } else if (ACTION_NOTIFY_PLAY_ERROR.equals(action)) {
                handlePlaybackEvent(PlaybackEvent.ERROR_PLAY_AFTER_RETRY);
            } else if (ACTION_VIDEO_NOT_VALID.equals(action)) {
                handlePlaybackEvent(PlaybackEvent.VIDEO_NOT_VALID);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        setContentView(R.layout.activity_video);
        // Records this instance before closing any open PlayerActivity, so at most one of the two
        // player screens stays open after this point.
        activeInstance = VideoActivity.this;
        finishPlayerActivity();
        // Layout for the loading indicator, which is added to R.id.video_parent centred in that
        // parent.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);//保证loadingIndicator视频在屏幕的正中间
        loadingTip = new LoadingIndicator(this, (ViewGroup) findViewById(R.id.video_parent), lp);

        videoFrame = (VideoFrameView) findViewById(R.id.frame_video);
        // The event codes are 1 for created, 0 for destroyed and 2 for changed, as the log lines
        // in each case show. Only the created case can start playback.
        videoFrame.setOnSurfaceListener(new VideoFrameView.SurfaceListener() {

            @Override
            public void onSurfaceEvent(int event, SurfaceHolder holder) {
                switch (event) {
                    case 1:
                        Logger.debug(TAG, "surfaceCreated");
                        try {
                            // player comes from initPlayer in onResume. If attaching the display
                            // throws, ERROR_SURFACE finishes the activity.
                            player.setDisplay(holder);
                            surfaceReady = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            handlePlaybackEvent(PlaybackEvent.ERROR_SURFACE);
                        }
                        // Playback starts here only if the activity was launched with the
                        // start-play action. Otherwise it shows the loading tip and waits for a
                        // start-play broadcast.
                        if (getIntent() != null && ACTION_START_PLAY.equals(getIntent().getAction())) {
                            startPlay();
                        } else {
                            loadingTip.show(R.string.txt_default_loading);
                        }
                        break;
                    case 0:
                        Logger.debug(TAG, "surfaceDestroyed");
                        // Cleared so that a later handleIntent in onResume does not start playback
                        // on a surface that no longer exists. The next surface-created event will
                        // start it.
                        surfaceReady = false;
                        break;
                    case 2:
                        Logger.debug(TAG, "surfaceChanged");
                        break;
                    default:
                        break;
                }
            }
        });
        controlPanel = (TVControlPanel) findViewById(R.id.frame_control_panel);//控制面板查找
        countdownView = (TextView) findViewById(R.id.countdown);//倒计时查找
        // The seek bar is a static field of TVControlPanel, not looked up from this layout.
        progressBar = TVControlPanel.progressBar;
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Logger.debug(TAG, "OnSeekBarChangeListener");
                // Seeking is allowed only once the player reports a nonzero duration. The seek
                // also resumes playback and sets seekTargetPosition, so the progress loop does not
                // mistake the jump for a decode error.
                if (player.getDuration() != 0) {
                    playbackState = "seekTo";
                    controlPanel.setCurrentPosition(seekBar.getProgress());
                    loadingTip.showLoading(R.string.txt_default_loading, 1000);
                    player.seekTo(seekBar.getProgress());
                    player.start();
                    controlPanel.setPlayButtonVisible(false);
                    seekTargetPosition = seekBar.getProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {    }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
        });
        // The handler is created on the main thread, so every message, including the progress
        // loop, runs there.
        handler = new PlayerHandler(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕变黑时保持唤醒状态
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Makes the hardware volume keys, and the DPAD volume code in onKeyDown, act on the music
        // stream the video plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);//设置默认调节声音为Music
    }

    //关闭PlayerActivity的实例
    private void finishPlayerActivity() {
        // Finishes the other player activity if it has a live instance, so it does not play
        // alongside this one.
        if (PlayerActivity.activeInstance!=null){
            PlayerActivity.activeInstance.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // The order matters here. initPlayer must attach the player and listener before
        // handleIntent can call startPlay. isResumed goes true only after handleIntent, and
        // onPrepared checks it before starting video.
        resumeTime = SystemClock.uptimeMillis();
        initPlayer();//初始化Player
        videoFrame.init();//初始化VideoFrame
        TrackingReporter.reportPageView("VIDEO", true);//上报播放页面数据
        MobclickAgent.onResume(this);//umen的播放页面数据的统计
        handleIntent(getIntent());//使用intent携带的数据进行播放
        isResumed = true;//状态“回到前台”
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_PLAY);
        filter.addAction(ACTION_SETSOURCE_FROM_JS);
        filter.addAction(ACTION_VIDEO_SWITCH_DEFINITION);
        filter.addAction(ACTION_VIDEO_SWITCH_SOURCE);
        filter.addAction(ACTION_VIDEO_SWITCH_EPISODE);
        filter.addAction(ACTION_VIDEO_SWITCH_RESOLUTION);
        filter.addAction(ACTION_NOTIFY_PLAY_ERROR);
        filter.addAction(ACTION_VIDEO_NOT_VALID);
        // Registered on the LocalBroadcastManager singleton, the same instance handlePlaybackEvent
        // sends on and onPause unregisters from.
        LocalBroadcastManager.getInstance(BrowserApplication.getInstance()).registerReceiver(actionReceiver, filter);//注册Action消息监听
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        // Leaving the foreground zeroes the play clock and resets the player on a background
        // thread. Unless the user already exited, it also removes every pending handler message.
        // That stops the progress loop, history recording, the loading timeout and any pending key
        // seek until the next prepare.
        resumeTime = 0;
        isResumed = false;
        scheduleResetStatus();
        handler.removeCallbacksAndMessages(null);//消息的删除和处理
        TrackingReporter.reportPageView("VIDEO", false);//播放界面的上报
        MobclickAgent.onPause(this);//播放页面的统计
        LocalBroadcastManager.getInstance(BrowserApplication.getInstance()).unregisterReceiver(actionReceiver);//取消监听Action的消息
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent");
        // Stores the new intent so the handleIntent call in the following onResume sees its
        // action. getIntent() would otherwise keep returning the first launch intent.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(TAG, "on key down: " + keyCode);
        // All keys, including back, are consumed without effect unless the player is playing or
        // paused and not seeking. Back itself is handled in onKeyUp.
        if (!player.isPlaying() && !player.isPaused() || player.isSeeking()) {
            //视频没有播放或遥控器快进
            Logger.debug(TAG, "error key in player state: " + "playing-" + player.isPlaying() + 
                " pausing-" + player.isPaused() + " seeking-" + player.isSeeking());
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return handleSelectAction();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!player.isPlaying() && !player.isPaused() || player.isSeeking()) {
                    return true;
                }
                // Each left press cancels any queued pending seek, so quick presses add into one
                // seek applied on the final release. Clips shorter than 1000 ms, including an
                // unknown duration of -1, and ads fall through to default key handling.
                loadingTip.hide();
                handler.removeMessages(MESSAGE_APPLY_PENDING_SEEK);
                if (controlPanel != null) {
                    showControlPanel();
                }
                if (duration < 1000) {
                    //视频小于1秒
                    return super.onKeyDown(keyCode, event);
                }
                if (isAd) {
                    //正在放广告
                    return super.onKeyDown(keyCode, event);
                }
                // Each press, including each auto-repeat while the key is held, adds one 30-second
                // step backwards.
                recordSeekStep(false, event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!player.isPlaying() && !player.isPaused() || player.isSeeking()) {
                    return true;
                }
                loadingTip.hide();
                handler.removeMessages(MESSAGE_APPLY_PENDING_SEEK);
                if (controlPanel != null) {
                    showControlPanel();
                }
                if (duration < 1000) {
                    return super.onKeyDown(keyCode, event);
                }
                if (isAd) {
                    return super.onKeyDown(keyCode, event);
                }
                recordSeekStep(true, event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                //遥控器上键增加音量
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Up raises the music volume one step. At the maximum it shows a toast at most
                // once every 5000 ms instead.
                if (currentVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1,
                        AudioManager.FLAG_PLAY_SOUND);
                } else {
                    if (SystemClock.uptimeMillis() - lastVolumeTipTime > 5000) {
                        BrowserUtils.showToastRes(R.string.toast_already_biggest_voice);
                        lastVolumeTipTime = SystemClock.uptimeMillis();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                //遥控器下键减小音量
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Down lowers the volume one step, with the same throttled toast at zero. Its
                // key-up is also handled, to undo an automatic history seek.
                if (currentVolume > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1,
                        AudioManager.FLAG_PLAY_SOUND);
                } else {
                    if (SystemClock.uptimeMillis() - lastVolumeTipTime > 5000) {
                        BrowserUtils.showToastRes(R.string.toast_already_smallest_voice);
                        lastVolumeTipTime = SystemClock.uptimeMillis();
                    }
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.debug(TAG, "on key up: "+keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back needs two presses within 5000 ms. For example, a press at uptime 10000
                // shows the toast, a press at 13000 exits, and a press at 16000 instead shows the
                // toast again.
                if (SystemClock.uptimeMillis() - lastBackPressTime > 5000) {
                    BrowserUtils.showToastRes(R.string.toast_exit_tip);
                    lastBackPressTime = SystemClock.uptimeMillis();
                    return true;
                }
                if (!isAd) {
                    // Saves the current position to history immediately, unless an ad is playing,
                    // before USER_BACKED finishes the activity.
                    handler.sendEmptyMessage(MESSAGE_RECORD_HISTORY);
                }
                handlePlaybackEvent(PlaybackEvent.USER_BACKED);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!isAd) {
                    // Inside the 5000 ms window after an automatic resume from history, releasing
                    // down restarts the video from 0. Outside that window the key goes to default
                    // handling, and during an ad it is consumed.
                    if (historySeekUndoable) {
                        historySeekUndoable = false;
                        TrackingReporter.reportProgressDrag(PlayController.getInstance().getVideoId(),
                            PlayController.getInstance().getSourceUrl(), lastValidPosition, 0);
                        player.seekTo(0);
                        seekTargetPosition = 0;
                        return true;
                    }
                    break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isAd) {
                    // Releasing a held key applies the summed seek at once. A single tap waits 150
                    // ms so that a following key-down can cancel the message and add another step.
                    // For example, three taps on right, each within 150 ms of the last, add 90000
                    // ms and produce one seek.
                    if (event.getRepeatCount() > 0) {
                        handler.sendEmptyMessage(MESSAGE_APPLY_PENDING_SEEK);
                    } else {
                        handler.sendEmptyMessageDelayed(MESSAGE_APPLY_PENDING_SEEK, 150);
                    }
                }
                
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (!isAd) {
                    TrackingReporter.reportShowPlayMenu();
                    showMenu();
                }
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // Reports the session unless completion already did. Only the history message is removed
        // explicitly; onPause has already removed the rest.
        if (!playFinished) {
            reportPlaybackStats();
        }
        if (handler != null) {
            handler.removeMessages(MESSAGE_RECORD_HISTORY);
        }
        // Stops PlayController's retries on a background thread, then releases the player and sets
        // the field to null.
        resetAllRetryAsync();
        releasePlayer();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that ends more than 20 px sideways from where it started is a swipe: rightwards
        // jumps 30 s ahead, leftwards 30 s back. Anything shorter is a tap, which toggles play and
        // pause when held 500 ms or less.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownTime = SystemClock.uptimeMillis();
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                final float ESPILON = 20;
                if (Math.abs(upX - touchDownX) > ESPILON) {
                    if (upX - touchDownX > 0) {// 左到右滑动
                        if (controlPanel != null) {
                            showControlPanel();
                        }
                        if (player.getDuration() == 0) {
                            return false;
                        }
                        BrowserUtils.showToastRes(R.string.toast_fast_seconds);
                        playbackState = "seekTo";
                        loadingTip.showLoading(R.string.txt_default_loading, 1000);
                        // The swipe target is lastValidPosition plus 30000, passed as is. For
                        // example, 100000 becomes 130000. setCurrentPosition and seekTo receive
                        // the value without clamping to the duration.
                        controlPanel.setCurrentPosition(lastValidPosition + 30 * 1000);
                        TrackingReporter.reportProgressDrag(PlayController.getInstance().getVideoId(),
                            PlayController.getInstance().getSourceUrl(), lastValidPosition,
                            lastValidPosition + 30 * 1000);
                        player.seekTo(lastValidPosition + 30 * 1000);
                        player.start();
                        controlPanel.setPlayButtonVisible(false);
                        seekTargetPosition = lastValidPosition + 30 * 1000;
                        return true;
                    }
                    // 右到左滑动
                    if (controlPanel != null) {
                        showControlPanel();
                    }
                    if (player.getDuration() == 0) {
                        return false;
                    }
                    BrowserUtils.showToastRes(R.string.toast_back_seconds);
                    playbackState = "seekTo";
                    loadingTip.showLoading(R.string.txt_default_loading, 1000);
                    // The backward swipe mirrors the forward one: 100000 becomes 70000, and it too
                    // is passed without clamping at 0.
                    controlPanel.setCurrentPosition(lastValidPosition - 30 * 1000);
                    TrackingReporter.reportProgressDrag(PlayController.getInstance().getVideoId(),
                        PlayController.getInstance().getSourceUrl(), lastValidPosition,
                        lastValidPosition - 30 * 1000);
                    player.seekTo(lastValidPosition - 30 * 1000);
                    player.start();
                    controlPanel.setPlayButtonVisible(false);
                    seekTargetPosition = lastValidPosition - 30 * 1000;
                    return true;
                } else { // 单击事件时间在五百毫秒内
                    touchUpTime = SystemClock.uptimeMillis();
                    if (touchUpTime - touchDownTime <= 500) {
                        return handleSelectAction();
                    }
                    return false;
                }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows a one-time image tip over the video. Any key on the dialog dismisses it and stores
     * false under key_video_tip_shown, which stops onPrepared from showing it again.
     */
    private void showTipDialog() {
        //广告播放情况下或者不在前台时,不显示提示
        if (isAd || !isResumed) {
            return;
        }
        Dialog dialog = new Dialog(this, R.style.videoTip);
        View view = new View(this);
        try {
            view.setBackgroundResource(R.drawable.bg_video_tip);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        dialog.setContentView(view);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                PreferencesManager.getDefault().putBoolean("key_video_tip_shown", false);
                return false;
            }
        });
        dialog.show();
    }

    /**
     * 处理播放状态的变化
     */
    private void handlePlaybackEvent(PlaybackEvent playbackEvent) {
        // lastValidPosition is refreshed if the player is still playing, so every report below
        // carries the current position and not the one from the last tick.
        if (player.isPlaying()) {//如果当前在播放则更新最后位置的时间
            lastValidPosition = player.isCompleted() ? duration : player.getCurrentPosition();
            Logger.debug(TAG, "Player still playing when state changed, update mLastValidPosition to " +
                lastValidPosition);
        }
        //各种播放状态的上报
        TrackingReporter.reportPlayStateChange(playbackEvent.toString(), PlayController.getInstance().getVideoId(),
            PlayController.getInstance().getSourceUrl(), lastValidPosition);
        // Error and group reports are skipped for normal completion and user exit. For every other
        // event, a null category or source name is reported as "general".
        if (playbackEvent == PlaybackEvent.COMPLETED || playbackEvent == PlaybackEvent.USER_BACKED) {
            //当前播放完毕或用户回退后，不上报统计
        } else {
            //其他的播放状态统计上报
            String category = PlayController.getInstance().getCategory();
            String sourceName = PlayController.getInstance().getCurrentSourceName();
            Definition definition = PlayController.getInstance().getCurrentDefinition();
            TrackingReporter.reportPlayError(playbackEvent.toString(), PlayController.getInstance().getVideoId(),
                PlayController.getInstance().getSourceUrl(), category == null ? "general" : category,
                sourceName == null ? "general" : sourceName,
                definition == null ? null : definition.getDisplayName(), PlayController.getInstance().getVideoTitle(),
                lastValidPosition);
            TrackingReporter.reportGroupEvent(category == null ? "general" : category,
                sourceName == null ? "general" : sourceName, playbackEvent.toString());
        }

        switch (playbackEvent) {
            case ERROR_SURFACE:
                BrowserUtils.showToastRes(R.string.toast_play_tip);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    ACTION_NOTIFY_PLAY_OVER));
                scheduleResetStatus();
                finish();
                break;
            // After a normal finish, the activity stays open when an ad just ended or
            // PlayController can replay the current episode. Otherwise it asks for the next album
            // page and, from the callback, either plays it or finishes with the end-of-play toast.
            case COMPLETED://播放完毕
                VideoTagProxy.notifyEvent("ended");
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    ACTION_NOTIFY_PLAY_OVER));
                scheduleResetStatus();
                if (isAd || PlayController.getInstance().replayCurrentEpisode()) {
                    return;
                }
                PlayController.getInstance().loadNextAlbumPage(new Album.PlayCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess && PlayController.getInstance().replayCurrentEpisode()) {
                            return;
                        }
                        // Marks the session as already reported, since onCompletion called
                        // reportPlaybackStats, so onDestroy does not report it a second time.
                        playFinished = true;
                        PlayController.getInstance().pageVideoSrc = null;
                        BrowserUtils.showToastRes(R.string.toast_play_over);
                        scheduleResetStatus();
                        finish();
                    }
                });
                break;
            case ERROR_SWITCH_SOURCE://切换源失败
                // A failed source or definition switch stops that kind of retry in PlayController
                // and closes the player with an error toast.
                PlayController.getInstance().stopSourceRetry();
                BrowserUtils.showToastRes(R.string.toast_play_error);
                finish();
                break;
            case ERROR_SWITCH_DEFINITION:
                PlayController.getInstance().stopDefinitionRetry();
                BrowserUtils.showToastRes(R.string.toast_play_error);
                finish();
                break;
                
            case LOADING_TIMEOUT://播放超时
            case ERROR_START_PLAY://播放准备错了
            case ERROR_PLAY: //播放出错
                // Timeouts and prepare or playback errors do not close the screen. The failing
                // definition is recorded for the current source and a retry starts. actionReceiver
                // turns ACTION_NOTIFY_PLAY_ERROR into ERROR_PLAY_AFTER_RETRY, which is the case
                // that finishes.
                Logger.error(TAG, playbackEvent.name());
                PlayController.getInstance().playRetry.recordErrorDefinitions(
                        PlayController.getInstance().getCurrentSourceName(),
                        PlayController.getInstance().getCurrentDefinition());
                PlayController.getInstance().playRetry.startRetry();
                break;
            case ERROR_PLAY_AFTER_RETRY:
                PlayController.getInstance().stopPlayRetry();
                scheduleResetStatus();
                BrowserUtils.showToastRes(R.string.toast_play_error);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    ACTION_NOTIFY_PLAY_OVER));
                finish();
                break;
            case VIDEO_NOT_VALID:
                BrowserUtils.showToastRes(R.string.toast_play_error);
                finish();
                break;
            case USER_BACKED:
                // userExited is set before finish so that the scheduleResetStatus call from
                // onPause returns without resetting the player.
                userExited = true;
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    ACTION_NOTIFY_PLAY_OVER));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 跳转快慢进
     */
    private void applyPendingSeek() {
        // The target is pendingSeekPosition when hasPendingSeek is set, otherwise seekBasePosition
        // plus seekOffset, clamped to 0..duration. For example, base 200000 with offset -60000
        // seeks to 140000, and base 20000 with offset -60000 seeks to 0. With no offset this does
        // nothing.
        if (hasPendingSeek && pendingSeekPosition == -1) {
            return;
        }
        if (!hasPendingSeek && seekOffset == 0) {
            return;
        }
        int position;
        if (hasPendingSeek) {
            position = pendingSeekPosition;
        } else {
            position = seekBasePosition + seekOffset;
        }
        // Clearing isKeySeeking gives the panel position back to the progress loop. Setting
        // seekTargetPosition keeps the loop's backward-jump check quiet until the seek lands.
        isKeySeeking = false;
        if (position < 0) {
            position = 0;
        }
        if (position > player.getDuration()) {
            position = player.getDuration();
        }
        TrackingReporter.reportProgressDrag(PlayController.getInstance().getVideoId(),
            PlayController.getInstance().getSourceUrl(), lastValidPosition, position);
        loadingTip.showLoading(R.string.txt_default_loading, 1000);
        player.seekTo(position);
        playbackState = "seekTo";
        Logger.debug(TAG, "SeekTo");
        seekTargetPosition = position;

        // The accumulators are reset so the next key press starts a new base from the then-current
        // position.
        seekBasePosition = -1;
        pendingSeekPosition = -1;
        seekOffset = 0;
    }

    private boolean handleSelectAction() {
        // The event is always consumed. Play and pause are toggled only when the player is playing
        // or paused, not seeking, and not behind the loading tip.
        if ((player.isPlaying() || player.isPaused()) && !player.isSeeking() && !loadingTip.isShowing()) {
            if (controlPanel != null) {
                showControlPanel();
            }
            // 切换暂停和播放状态
            togglePlayback();
        }
        return true;
    }
    
    private void showControlPanel() {
        // The control panel is never shown during an ad; callers rely on this instead of checking
        // isAd themselves.
        if(!isAd) {
            controlPanel.show();
        }
    }

    private void showMenu() {
        // One menu dialog is created on first use and reused. A second request while it is open is
        // ignored.
        if (menuDialog == null) {
            menuDialog = new VideoMenuDialog(this);
        }
        if (menuDialog.isShowing()) {
            Logger.error(TAG, "ignore show menu, already showing.");
            return;
        }
        menuDialog.show();
    }

    private void startPlay() {
        Logger.debug(TAG, "startPlay");
        try {
            // A player that is not idle is reset first. That reset also clears duration and
            // seekTargetPosition for the new stream.
            if (!player.isIdle()) {
                resetPlayerState();
            }
            if (!isAd) {
                controlPanel.setTitle(PlayController.getInstance().getVideoTitle());
            }

            // In playMode "3", pageVideoSrc is used once as the data source and cleared. When it
            // is empty nothing is prepared.
            if ("3".equals(PlayController.getInstance().playMode)) {
                // The page source is taken and cleared before the empty check, so each
                // pageVideoSrc value is prepared at most once. This path arms no loading timeout.
                String src = PlayController.getInstance().pageVideoSrc;
                PlayController.getInstance().pageVideoSrc = null;
                if(!TextUtils.isEmpty(src)){
                    player.setDataSource(src);
                    player.prepareAsync();
                    Logger.info("zxy","准备播放");
                }
                return;
            }
            // The loading timeout is re-armed for every start and removed in onPrepared. If
            // preparing takes longer than timeoutMillis, LOADING_TIMEOUT sends the failure into
            // the retry path.
            handler.removeMessages(MESSAGE_LOADING_TIMEOUT);
            handler.sendEmptyMessageDelayed(MESSAGE_LOADING_TIMEOUT, PlayController.getInstance().timeoutMillis);
            Map<String, String> headers = PlayController.getInstance().getVideoHeaders();
            String url = PlayController.getInstance().getSourceUrl();
            Logger.debug(TAG, "play url: " + url);
            TrackingReporter.reportPlayUrlLoad(PlayController.getInstance().getVideoId(), url);
            // Without headers the URL is passed as a plain string. With headers it is parsed into
            // a Uri and passed with the header map.
            if (headers == null) {
                Logger.debug(TAG, "data source: " + url);
                player.setDataSource(url);
                player.prepareAsync();
            } else {
                Logger.debug(TAG, "data source: " + url + " with header: " + JsonUtils.toJson(headers));
                player.setDataSource(Uri.parse(url), headers);
                player.prepareAsync();
            }
        } catch (Exception e) {
            Logger.error(TAG, "start play exception: " + e.getMessage());
            handlePlaybackEvent(PlaybackEvent.ERROR_START_PLAY);
        }
    }

    private void resetPlayerState() {
        // reset player state to idle; a reset thread may run after onDestroy has cleared the player
        Player current = player;
        // Only IllegalArgumentException is caught here. It may skip the field resets when reset()
        // throws it.
        try {
            if (current != null) {
                current.reset();
            }
            seekTargetPosition = -1;
            duration = -1;
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "catch the Exception" + e.getMessage());
        }
    }

    /**
     * stopAllRetries runs on a new thread, so onDestroy does not wait for it.
     */
    private void resetAllRetryAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "set resetAllRetry in thread");
                PlayController.getInstance().stopAllRetries();
            }
        }).start();
    }

    private void scheduleResetStatus() {
        // Does nothing once the user has backed out. Otherwise resetPlayerState runs on a new
        // thread, so callers on the main thread return at once.
        if (userExited) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "resetStatusLater in thread ");
                resetPlayerState();
            }
        }).start();
    }

    private void releasePlayer() {
        // After this the field is null. resetPlayerState reads it into a local and checks for
        // null, so a reset thread still running after onDestroy skips reset().
        player.release();
        player = null;
    }

    private void initPlayer() {
        // The shared default player is fetched and given a new listener on every resume. onPause
        // does not detach it, so the listener set here stays in place until the next resume
        // replaces it.
        player = PlayerManager.INSTANCE.getDefaultPlayer();
        player.setScreenOnWhilePlaying(true);
        player.setPlayerListener(new Player.PlayerListenerAdapter() {
            @Override
            public void onPrepared(Player mediaplayer) {
                Logger.debug(TAG, "onPrepared: " + mediaplayer.getVideoWidth() + " h: " + mediaplayer.getVideoHeight());
                // A successful prepare ends any play retry and the loading timeout. If the
                // activity has gone to the background, the stream is reset instead of started.
                PlayController.getInstance().stopPlayRetry();
                handler.removeMessages(MESSAGE_LOADING_TIMEOUT);//准备完成后去除“加载超时”消息
                if (!isResumed) {
                    //当前视频的Activity已经不在前台，终止播放
                    scheduleResetStatus();
                    return;
                }
                // The last chosen scale mode is reapplied, defaulting to RATIO_SCALE. valueOf
                // throws if the stored name is not a ScaleMode constant.
                videoFrame.setScaleMode(
                        VideoFrameView.ScaleMode.valueOf(PreferencesManager.getDefault().getString(
                                "key_last_selected_video_size",
                                VideoFrameView.ScaleMode.RATIO_SCALE.name())),
                        new Point(mediaplayer.getVideoWidth(), mediaplayer.getVideoHeight()));
                //准备完成后，播放开始
                loadingTip.hide();
                TrackingReporter.reportPlayBegin(PlayController.getInstance().getVideoId(),
                        PlayController.getInstance().getSourceUrl());
                VideoTagProxy.notifyEvent("play");
                mediaplayer.start();
                duration = mediaplayer.getDuration();
                VideoTagProxy.setDuration(duration);
                Logger.info("zxy", "video duration = " + duration);
                // In playMode "3" a known duration under 60000 ms marks the video as an ad. For
                // example, 45000 ms in mode "3" is an ad, while the same length in another mode,
                // or -1, is not.
                if (duration != -1 && duration < 60000 && "3".equals(PlayController.getInstance().playMode)) {
                    isAd = true;
                } else {
                    isAd = false;
                }
                Logger.info("zxy", "isad=" + isAd);
                
                // When hasAd() is true, playback starts in ad state whatever the
                // duration. historyCheckPending makes the progress loop clear isAd later, once the
                // position reaches getAdTime().
                if (PlayController.getInstance().hasAd()) {
                    // PlayController's own ad flag overrides the duration test above. isAd stays
                    // true until the progress loop sees the position reach getAdTime().
                    isAd = true;
                    historyCheckPending = true;
                }
                // History is recorded now and then every 30000 ms, but only for content.
                if (!isAd) {
                    handler.sendEmptyMessage(MESSAGE_RECORD_HISTORY);
                }
                TrackingReporter.reportShortVideo(PlayController.getInstance().getVideoId(), 
                        PlayController.getInstance().getSourceUrl(),
                        PlayController.getInstance().getCategory(), duration);
                // Resuming after a switch takes priority over the saved history position. For
                // content, HistorySeekThread looks up and seeks to that position. For an ad, the
                // progress loop starts the same thread after the ad ends.
                if (switchResumePosition > 0) {
                    player.seekTo(switchResumePosition);
                    seekTargetPosition = switchResumePosition;
                    switchResumePosition = -1;
                    isRetry = false;
                } else {
                    if (!isAd) {
                        new HistorySeekThread(new WeakReference<VideoActivity>(VideoActivity.this)).start();
                    }
                }
                updatePlayPauseState();
                // A lastValidPosition of -1 turns off the backward-jump check until the first tick
                // has a real position. Clearing timeUpdateReported lets the first-frame report
                // fire again for this stream.
                lastValidPosition = -1;
                timeUpdateReported = false;
                handler.sendEmptyMessage(MESSAGE_CHECK_DURATION);
                if (!isAd) {
                    controlPanel.setDuration(duration);
                }
                // The duration is sent to the panel only for content. showControlPanel also does
                // nothing during an ad, so the panel stays hidden throughout one.
                showControlPanel();
                if (PreferencesManager.getDefault().getBoolean("key_video_tip_shown", true)) {
                    showTipDialog();
                }
            }
            @Override
            public void onCompletion(Player mp) {
                Logger.debug(TAG, "play completion.");
                // Completion clears the countdown and reports the whole session before the
                // COMPLETED handling decides whether to replay or close.
                clearCountdown();
                reportPlaybackStats();
                handlePlaybackEvent(PlaybackEvent.COMPLETED);
            }
            @Override
            public void onBufferingUpdate(Player mp, int percent) {
                // The buffered amount arrives as a percentage and goes to the panel unchanged.
                controlPanel.setBufferPosition(percent);
            }
            @Override
            public boolean onError(Player mp, int what, int extra) {
                Logger.debug(TAG, "on error what: "+what + " extra: " +extra);
                String videoId = PlayController.getInstance().getVideoId();
                String sourceUrl = PlayController.getInstance().getSourceUrl();
                TrackingReporter.reportMediaError(videoId, sourceUrl, lastValidPosition, what, extra);
                VideoTagProxy.notifyEvent("error");
                // Every player error is reported with both codes and then goes into the retry path
                // through ERROR_PLAY.
                handlePlaybackEvent(PlaybackEvent.ERROR_PLAY);
                return true;
            }
            @Override
            public void onBufferingStart(Player mp) {
                Logger.debug(TAG, "BufferStart");
                String videoId = PlayController.getInstance().getVideoId();
                String sourceUrl = PlayController.getInstance().getSourceUrl();
                TrackingReporter.reportBufferEvent(true, videoId, sourceUrl, lastValidPosition);
                // Tagging the state as "bufferStart" lets onBufferingEnd hide the tip only for a
                // spinner that buffering showed, not for one shown by a seek.
                playbackState = "bufferStart";
                loadingTip.showLoading(R.string.txt_default_loading, 1000);
            }
            @Override
            public void onBufferingEnd(Player mp) {
                if (playbackState.equals("bufferStart")) {
                    Logger.debug(TAG, "BufferEnd");
                    String videoId = PlayController.getInstance().getVideoId();
                    String sourceUrl = PlayController.getInstance().getSourceUrl();
                    TrackingReporter.reportBufferEvent(false, videoId, sourceUrl, lastValidPosition);
                    loadingTip.hide();
                }
            }
            @Override
            public void onVideoSizeChanged(Player mp, int width, int height) {
                Logger.debug(TAG, "onVideoSizeChanged w: " + width + " h: " + height);
                videoFrame.setScaleMode(
                    VideoFrameView.ScaleMode.valueOf(PreferencesManager.getDefault().getString("key_last_selected_video_size",
                        VideoFrameView.ScaleMode.RATIO_SCALE.name())), new Point(width, height));
            }
            @Override
            public void onSeekComplete(Player mp) {
                // The loading tip is hidden on seek completion only if the last operation that
                // showed it was a seek.
                if (playbackState.equals("seekTo")) {
                    Logger.debug(TAG, "SeekComplete");
                    loadingTip.hide();
                }
            }
        });
    }

    /**
     * The countdown comes from one of two sources. If PlayController reports an ad, it counts to
     * getAdTime(). Otherwise it shows the remaining duration, but only while isAd is set.
     */
    private void updateCountdown() {
        if (countdownView == null) {
            return;
        }
        if (PlayController.getInstance().hasAd()) {
            // Countdown in whole seconds until getAdTime(). Example: ad time 15000 and
            // position 3500 give 11. At zero or below the text is cleared.
            int remainDuration = (PlayController.getInstance().getAdTime() - lastValidPosition) / 1000;
            // A negative result, once the position passes the ad time, is clamped to 0, and 0
            // clears the text.
            if (remainDuration <= 0) {
                remainDuration = 0;
            }
            if (remainDuration > 0) {
                countdownView.setText(remainDuration + "");
            } else {
                countdownView.setText("");
            }
            return;
        }
        
        // In whole seconds, for example duration 30000 and position 12000 give 18. That number
        // appears only during an ad; content always shows empty text.
        int remainDuration = (duration - lastValidPosition) / 1000;
        if(remainDuration <= 0) {
            remainDuration = 0;
        }
         if(isAd && remainDuration > 0){
             countdownView.setText(remainDuration + "");
         }else {
             countdownView.setText("");
         }
    }

    private void clearCountdown() {
        // Posted to the UI thread because it is called from the player's completion callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownView.setText("");
            }
        });
    }

    private void recordSeekStep(boolean right, int repeatCount) {
        // Steps are taken only while playing, not paused, and with a known positive duration. For
        // example, from lastValidPosition 50000, two left presses make the offset -60000, the
        // panel previews -10000, and applyPendingSeek later clamps the seek to 0.
        if (!player.isPlaying() || duration <= 0) {
            return;
        }
        if (seekBasePosition < 0) {
            seekBasePosition = lastValidPosition;
        }
        isKeySeeking = true;
        if (right) {
            seekOffset += 30000;
        } else {
            seekOffset -= 30000;
        }
        controlPanel.setCurrentPosition(seekBasePosition + seekOffset);
        Logger.debug(TAG, "record seek: " + seekOffset + " current position: " + lastValidPosition + " duration: " + duration);
    }

    private void updatePlayPauseState() {
        // The play button is shown only when the player is not playing, for example while paused.
        if (player.isPlaying()) {
            controlPanel.setPlayButtonVisible(false);
        } else {
            controlPanel.setPlayButtonVisible(true);
        }
    }

    private void togglePlayback() {
        // Pause and resume are blocked during an ad. Each toggle reports the time since the
        // previous toggle; for example, a pause at uptime 100000 after a resume at 40000 reports
        // 60000.
        if (isAd) {
            return;
        }
        if (player.isPlaying()) {
            String videoId = PlayController.getInstance().getVideoId();
            String sourceUrl = PlayController.getInstance().getSourceUrl();
            long duration = 0;
            if (lastToggleTime != 0) {
                duration = SystemClock.uptimeMillis() - lastToggleTime;
            }
            TrackingReporter.reportPlayPauseResume(videoId, sourceUrl, "pause",
                duration, lastValidPosition);
            lastToggleTime = SystemClock.uptimeMillis();
            player.pause();
            // Pausing stops periodic history recording, and resuming saves at once and restarts
            // the 30000 ms cycle, so paused time writes no history.
            handler.removeMessages(MESSAGE_RECORD_HISTORY);
            loadingTip.hide();
        } else {
            String videoId = PlayController.getInstance().getVideoId();
            String sourceUrl = PlayController.getInstance().getSourceUrl();
            long duration = 0;
            if (lastToggleTime != 0) {
                duration = SystemClock.uptimeMillis() - lastToggleTime;
            }
            TrackingReporter.reportPlayPauseResume(videoId, sourceUrl, "start", duration, lastValidPosition);
            lastToggleTime = SystemClock.uptimeMillis();
            player.start();
            Logger.info("zxy", "开始播放");
            handler.sendEmptyMessage(MESSAGE_RECORD_HISTORY);
        }
        updatePlayPauseState();
    }

    private void reportPlaybackStats() {
        // playTime is uptime minus resumeTime, for example "120000" for a session resumed at
        // 500000 and reported at 620000. Progress is lastValidPosition as a string, so it is "-1"
        // before the first progress tick.
        String openUdid = TrackingReporter.getGuid();
        String playTime = String.valueOf(SystemClock.uptimeMillis() - resumeTime);
        String category = PlayController.getInstance().getCategory();
        List<String> tags = PlayController.getInstance().getPlayDescriptor();
        String sessionId = TrackingReporter.createSessionId();
        String playProgress = String.valueOf(lastValidPosition);
        String keyword = PlayController.getInstance().getSearchKeyword();
        Definition definition = PlayController.getInstance().getCurrentDefinition();
        String vid = PlayController.getInstance().getVideoId();
        String url = PlayController.getInstance().getSourceUrl();
        String sourceName = PlayController.getInstance().getCurrentSourceName();
        String definitionStr = definition == null ? null : definition.getDisplayName();
        String title = PlayController.getInstance().getVideoTitle();
        TrackingReporter.reportVvLog(openUdid, category, tags, sessionId,
            playTime, playProgress, keyword, vid, url, sourceName, definitionStr, title);
    }

    private void handleIntent(Intent intent) {
        // Playback starts here only when the surface already exists and the action is start-play.
        // In every other case the loading tip stays up until the surface callback or a broadcast
        // starts it.
        if (intent == null) {
            return;
        }
        if (surfaceReady && ACTION_START_PLAY.equals(intent.getAction())) {
            startPlay();
        } else {
            loadingTip.show(R.string.txt_default_loading);
        }
    }

    /**
     * Runs on the main looper. The weak reference lets each message stop quietly once the activity
     * has been collected.
     */
    private class PlayerHandler extends Handler {
        private WeakReference<VideoActivity> activityRef = null;

        private PlayerHandler(VideoActivity activity) {
            this.activityRef = new WeakReference<VideoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Each tick reads the duration again while it is still unknown. While playing, it
                // takes the clamped position and updates ad state, the panel and the decode-error
                // check. It then stores lastValidPosition and the countdown, and queues the next
                // tick 1000 ms later.
                case MESSAGE_CHECK_DURATION:
                    if (activity.duration <= 0) {
                        try {
                            activity.duration = activity.player.getDuration();
                            if(!activity.isAd) {
                                activity.controlPanel.setDuration(activity.duration);    
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (activity.player.isPlaying()) {
                        int currentPosition;
                        // After completion the position is taken as the full duration. Otherwise
                        // it is clamped to 0..duration so out-of-range player values never reach
                        // the panel or the history.
                        if (activity.player.isCompleted()) {
                            currentPosition = activity.duration;
                        } else {
                            currentPosition = activity.player.getCurrentPosition();
                        }
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        } else if (currentPosition > activity.duration) {
                            currentPosition = activity.duration;
                        }

                        // In the ad-then-content case, reaching getAdTime() ends the
                        // ad state and starts the history restore once. The flag stops it from
                        // running on every tick.
                        if (historyCheckPending) {
                            // Ends ad mode and starts the history restore the first time the
                            // position reaches the ad time.
                            if (PlayController.getInstance().hasAd()
                                    && currentPosition >= PlayController.getInstance().getAdTime()) {
                                activity.isAd = false;
                                new HistorySeekThread(new WeakReference<VideoActivity>(VideoActivity.this)).start();
                                historyCheckPending = false;
                            }
                        }

                        // First-frame play is reported, and "timeupdate" sent, only once the
                        // position passes 999 ms, and only once per prepare.
                        if (!activity.timeUpdateReported && currentPosition > 999) {
                            TrackingReporter.reportFirstFramePlay(PlayController.getInstance().getVideoId(),
                                PlayController.getInstance().getSourceUrl());
                            VideoTagProxy.notifyEvent("timeupdate");
                            activity.timeUpdateReported = true;
                        }
                        //如果用户不是快捷键seek则更新快进条位置
                        if (!activity.isKeySeeking) {
                            // During an ad the panel is left alone. For content it follows
                            // playback and is shown in the last 5000 ms; with duration 600000 that
                            // is from 595000 up to 599999.
                            if (!activity.isAd) {
                                if (activity.duration > 0) {
                                    activity.controlPanel.setDuration(activity.duration);
                                }
                                activity.controlPanel.setCurrentPosition(currentPosition);
                                if (activity.duration > 0 && activity.duration > currentPosition && currentPosition >= activity.duration - 5000 && activity.controlPanel != null) {
                                    activity.controlPanel.show();
                                }
                            }
                        }

                        // With no seek in flight, a drop of more than 360000 ms in one tick is
                        // treated as a decode fault and playback jumps back. For example, a last
                        // position of 1000000 and a current one of 500000 seek back to 1000000,
                        // while a drop of 300000 is accepted.
                        if (activity.seekTargetPosition == -1 && activity.lastValidPosition > -1 && activity.lastValidPosition - currentPosition > 360000) {
                            BrowserUtils.showToastRes(R.string.toast_decode_error);
                            TrackingReporter.reportProgressDrag(PlayController.getInstance().getVideoId(),
                                PlayController.getInstance().getSourceUrl(), currentPosition, activity.lastValidPosition);
                            activity.player.seekTo(activity.lastValidPosition);
                        }

                        if (activity.seekTargetPosition > -1) {
                            // A seek counts as landed within 120000 ms of its target. For example,
                            // target 900000 and current 850000 clear it, and the jump check comes
                            // back on.
                            if (Math.abs(activity.seekTargetPosition - currentPosition) < 120000) {
                                activity.seekTargetPosition = -1;
                            }
                        }
                        // Updated only while playing, so a paused video keeps its last position
                        // for seeks and reports.
                        activity.lastValidPosition = currentPosition;
                    }
                    updateCountdown();
                    sendEmptyMessageDelayed(MESSAGE_CHECK_DURATION, 1000);
                    break;
                case MESSAGE_RESET_SEEK_FLAG:
                    // Ends the window, started by HistorySeekThread, in which key-up on down could
                    // undo the automatic resume.
                    activity.historySeekUndoable = false;
                    break;
                case MESSAGE_LOADING_TIMEOUT:
                    Logger.debug(TAG, "message loading timeout.");
                    // A prepare that does not finish within PlayController's timeout shows a toast
                    // and goes through LOADING_TIMEOUT into the retry path.
                    BrowserUtils.showIconToastRes(R.drawable.ic_sad_face, R.string.toast_loading_timeout);
                    activity.handlePlaybackEvent(PlaybackEvent.LOADING_TIMEOUT);
                    break;
                case MESSAGE_RECORD_HISTORY:
                    Logger.debug(TAG, "message record history.");
                    // After completion the position is saved as the full duration. The record
                    // repeats every 30000 ms until a pause, onPause or onDestroy removes the
                    // message.
                    int duration = activity.duration;
                    int position;
                    if (activity.player.isCompleted()) {
                        position = duration;
                    } else {
                        position = activity.player.getCurrentPosition();
                    }
                    PlayController.getInstance().recordPlayHistory(position, duration);
                    sendEmptyMessageDelayed(MESSAGE_RECORD_HISTORY, 30000);
                    break;
                case MESSAGE_APPLY_PENDING_SEEK:
                    activity.applyPendingSeek();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the most recent saved episode for the current video id on its own thread and, when
     * the saved spot is worth resuming, seeks the player to it. It also opens the 5000 ms window
     * in which key-up on down can undo the seek.
     */
    private class HistorySeekThread extends Thread {

        private WeakReference<VideoActivity> activityRef = null;

        private HistorySeekThread(WeakReference<VideoActivity> weakReference) {
            this.activityRef = weakReference;
        }

        @Override
        public void run() {
            Logger.info("zxy", "断点续播");
            VideoActivity activity = activityRef.get();
            if (activity == null) {
                Logger.info("zxy", "activity null");
                return;
            }
            String id = PlayController.getInstance().getVideoId();
            if (TextUtils.isEmpty(id)) {
                Logger.info("zxy", "vid null");
                return;
            }
            PlayHistoryInfo episode = EpisodeTable.getLatestEpisodeOfContent(id);

            if (episode == null) {
                Logger.info("zxy", "episode null");
                return;
            }

            // historyPosition is read from getPosition() and historyDuration from getDuration();
            // the checks below use them under these names.
            int historyPosition = episode.getPosition();
            int historyDuration = episode.getDuration();
            Logger.debug("zxy" ,"episode= " + episode.getEpisodeTitle());
            Logger.debug("zxy", "historyPosition=" + historyPosition);
            Logger.debug("zxy", "historyDuration=" + historyDuration);
            // No saved position, or a position of 0 or below, means playback continues from where
            // it is.
            if (historyPosition <= 0) {
                return;
            }

            // With a known duration that covers the position, the saved spot is used only if more
            // than 60000 ms would remain. For example, 120000 of 600000 resumes, while 570000 of
            // 600000 does not. With an unknown duration, the saved position is used as it is.
            if (historyDuration > 0 && historyDuration >= historyPosition) {
                if (historyDuration - historyPosition > 60000) {
                    //需要从数据库中的postion位置开始播放
                    Logger.info("zxy", "从数据库查询到 postion= " + historyPosition);
                } else {
                    historyPosition = 0;
                }
            }
            Logger.debug(TAG, "start position: " + historyPosition + " is retry: " + activity.isRetry +
                " source url: " + PlayController.getInstance().getVideoId());
            if (historyPosition > 0) {
                // Marks the jump as undoable and sets seekTargetPosition, so the progress loop
                // does not mistake it for a decode fault. The toast is posted to the UI thread
                // because this runs on the worker thread.
                activity.historySeekUndoable = true;
                TrackingReporter.reportProgressDrag(PlayController.getInstance().getVideoId(),
                    PlayController.getInstance().getSourceUrl(), activity.lastValidPosition, historyPosition);
                activity.player.seekTo(historyPosition);
                activity.seekTargetPosition = historyPosition;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BrowserUtils.showToastRes(R.string.toast_tip_auto_seek);
                    }
                });
                //5秒后重置自动跳转历史进度的标记
                activity.handler.sendEmptyMessageDelayed(MESSAGE_RESET_SEEK_FLAG, 5000);
            }
            // isRetry of the enclosing activity is cleared whether or not a seek happened;
            // onPrepared clears it in the switch-resume case.
            isRetry = false;
        }

    }
}

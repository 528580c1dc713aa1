/*
 * Plays one video id full screen in a YoukuVideoView at PlayController's current definition. The
 * view is built in onCreate, play starts again on each onResume, and the player is paused in
 * onPause and released in onDestroy. A local broadcast receiver listens for the three switch
 * actions only while the screen is resumed. It pauses while a switch is under way, replays after a
 * successful definition switch, and after a failed one stops the definition retry, shows an error
 * toast and closes the screen. The menu key opens a VideoMenuDialog.
 */
package com.obnoro.tvbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.obnoro.tvbrowser.play.menu.VideoMenuDialog;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.quamerio.lib.android.util.Logger;
import com.youku.player.YoukuVideoView;

/**
 * Player screen for the SDK sources (sdk_youku, sdk_tudou): plays the video id through the Youku
 * player at the current definition. The menu items of SDK sources talk to it by the YOUKU actions.
 */
public class PlayerActivity extends Activity {
    private static final String TAG = "PlayerActivity";

    /**
     * Local broadcast actions that the receiver hears only between onResume and onPause.
     */
    private static final String ACTION_YOUKU_VIDEO_SWITCH_DEFINITION =
        "com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_DEFINITION";
    private static final String ACTION_YOUKU_VIDEO_SWITCH_SOURCE = "com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_SOURCE";
    private static final String ACTION_YOUKU_VIDEO_SWITCH_EPISODE = "com.obnoro.tvbrowser.ACTION_YOUKU_VIDEO_SWITCH_EPISODE";
    /**
     * Set to the newest instance in onCreate, in the same way as VideoActivity.activeInstance,
     * which onCreate finishes.
     */
    public static Activity activeInstance = null;

    private YoukuVideoView player = null;
    private VideoMenuDialog menuDialog = null;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG, "receive action: " + action);
            // Source and episode actions always pause. A definition action pauses while its extra
            // says it is still switching, and otherwise its result extra decides between replaying
            // and giving up.
            if (!ACTION_YOUKU_VIDEO_SWITCH_DEFINITION.equals(action)
                    || intent.getBooleanExtra("extra_video_definition_is_switching", false)) {
                // A source or episode switch comes back as a new start intent.
                player.pause();
            } else if (intent.getBooleanExtra("extra_video_definition_switch_result", false)) {
                // Replays the same vid at the definition PlayController reports now.
                startPlay();
            } else {
                PlayController.getInstance().stopDefinitionRetry();
                BrowserUtils.showToastRes(R.string.toast_play_error);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playeractivity);
        // Registers this screen as the active player and closes any open VideoActivity.
        activeInstance = this;
        if (VideoActivity.activeInstance != null) {
            VideoActivity.activeInstance.finish();
        }
        player = new YoukuVideoView(this);
        ((ViewGroup) findViewById(R.id.youku_video_parent)).addView(player);
        // Keeps the display on while this window is shown, so the screen does not sleep during a
        // video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent so that startPlay, run from the onResume that follows, reads the new
        // vid extra.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPlay();
        IntentFilter filter = new IntentFilter(ACTION_YOUKU_VIDEO_SWITCH_DEFINITION);
        filter.addAction(ACTION_YOUKU_VIDEO_SWITCH_SOURCE);
        filter.addAction(ACTION_YOUKU_VIDEO_SWITCH_EPISODE);
        // Registered after play starts and removed first in onPause, so no switch broadcast
        // reaches a paused player.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuDialog == null) {
                // Built on the first menu press and reused afterwards; a press while it is showing
                // only consumes the key.
                menuDialog = new VideoMenuDialog(this);
            }
            if (!menuDialog.isShowing()) {
                menuDialog.show();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The "vid" extra when given, else the current source's video id.
     */
    private void startPlay() {
        String vid = getIntent().getStringExtra("vid");
        if (vid == null) {
            vid = PlayController.getInstance().getCurrentSource().getVideoId();
        }
        // The definition level is read anew on each call, so a replay after a definition switch
        // uses the new level.
        player.playVideo(vid, PlayController.getInstance().getCurrentDefinition().getDefinitionLevel());
    }
}

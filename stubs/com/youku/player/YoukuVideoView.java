// Stand-in for the Youku player SDK's video view (the renderer is not rebuilt): logs the video id and quality it is told to play.
package com.youku.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class YoukuVideoView extends FrameLayout {
    private static final String TAG = "YoukuVideoView";

    public YoukuVideoView(Context context) {
        super(context);
    }

    public void playVideo(String vid, int quality) {
        Log.i(TAG, "play vid " + vid + " at quality " + quality);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void release() {
        Log.i(TAG, "release");
    }
}

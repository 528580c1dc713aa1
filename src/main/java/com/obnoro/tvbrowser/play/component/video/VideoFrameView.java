/*
 * Holds one SurfaceView, created by init, and resizes it inside the frame to fit or fill. Surface
 * lifecycle callbacks are forwarded to one listener as numeric codes. Called before init,
 * setScaleMode only records the mode, so its sizing applies only once init has run.
 */
package com.obnoro.tvbrowser.play.component.video;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The frame the video plays in: owns the SurfaceView and sizes it for the scale mode.
 */
public class VideoFrameView extends FrameLayout implements SurfaceHolder.Callback {

    public enum ScaleMode {
        RATIO_SCALE, FULLSCREEN
    }

    /**
     * event: 1 created, 0 destroyed, 2 changed.
     */
    public interface SurfaceListener {
        void onSurfaceEvent(int event, SurfaceHolder holder);
    }

    private SurfaceView surfaceView = null;
    private SurfaceListener surfaceListener = null;
    private ScaleMode currentType = ScaleMode.RATIO_SCALE;

    public VideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    public void init() {
        // The guard makes repeated init calls harmless, so the surface is added only once, centred
        // in the frame.
        if (surfaceView == null) {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(this);
            addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public ScaleMode getCurrentType() {
        return currentType;
    }

    /**
     * RATIO_SCALE fits the video's aspect ratio into the frame; FULLSCREEN, or an unknown size,
     * fills it.
     */
    public void setScaleMode(ScaleMode mode, Point videoSize) {
        currentType = mode;
        if (surfaceView == null) {
            return;
        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Before layout these are 0, and the surface is left filling the frame.
        int w = getWidth();
        int h = getHeight();
        if (mode == ScaleMode.RATIO_SCALE && videoSize != null && videoSize.x > 0 && videoSize.y > 0 && w > 0 && h > 0) {
            // Cross-multiplied in long to compare aspect ratios without division or int overflow.
            // For a 1920x1080 frame and a 640x480 video, 691200 is not above 921600, so height is
            // 1080 and width is 1080*640/480 = 1440. A 1920x800 video gives 1920 wide and 800
            // high.
            if ((long) videoSize.x * h > (long) videoSize.y * w) {
                lp.width = w;
                lp.height = (int) ((long) w * videoSize.y / videoSize.x);
            } else {
                lp.width = (int) ((long) h * videoSize.x / videoSize.y);
                lp.height = h;
            }
        }
        surfaceView.setLayoutParams(lp);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        notifySurface(1, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Format and new size are dropped; the listener gets only the code and the holder.
        notifySurface(2, holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        notifySurface(0, holder);
    }

    private void notifySurface(int event, SurfaceHolder holder) {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceEvent(event, holder);
        }
    }
}

/*
 * A loading overlay that is inflated into a parent when constructed. Showing it starts the frame
 * animation, makes it visible, and starts a handler loop that updates a speed reading from the
 * traffic counter every 600 ms. The first immediate show is instead deferred by 500 ms through a
 * MSG_SHOW message. hide cancels any pending show and the loop. The Handler uses the looper of the
 * thread that builds this object, so it must be built on a looper thread.
 */
package com.obnoro.tvbrowser.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoro.tvbrowser.R;

public class LoadingIndicator {
    private static final int MSG_SHOW = 2;
    private static final int MSG_TIMER = 1;

    private View rootView = null;
    private ImageView loadingImage = null;
    private TextView speedText = null;
    private TextView hintText = null;

    /**
     * Held in KB, as returned by getTotalTrafficKb; together with lastTime it is the baseline for
     * the next speed reading.
     */
    private long lastBytes = 0;
    private long lastTime = 0;
    /**
     * Only the first request to show right away is turned into a delayed MSG_SHOW.
     */
    private boolean firstLoad = true;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long speedKb;
            switch (msg.what) {
                case MSG_TIMER:
                    long curBytes = BrowserUtils.getTotalTrafficKb();
                    long curTime = SystemClock.uptimeMillis();

                    // avoid dividing by zero when no time has passed
                    if (curTime == lastTime) {
                        speedKb = curTime;
                    } else {
                        speedKb = curTime - lastTime;
                    }

                    // The KB difference times 1000 over the elapsed milliseconds gives KB per
                    // second: 120 KB over 600 ms shows "200 kb/s".
                    speedKb = (1000 * (curBytes - lastBytes)) / speedKb;
                    speedText.setText(String.valueOf(speedKb) + " kb/s");
                    lastTime = curTime;
                    lastBytes = curBytes;
                    // The message reschedules itself, so the readings continue until hide removes
                    // MSG_TIMER.
                    handler.sendEmptyMessageDelayed(MSG_TIMER, 600);
                    break;
                case MSG_SHOW:
                    // A delayed show always uses the default hint text, not the resId given when
                    // it was scheduled.
                    show(R.string.txt_default_loading);
                    break;
            }
        }
    };

    public LoadingIndicator(Context context, ViewGroup parent, ViewGroup.LayoutParams lp) {
        // The parent is required because the view is attached at once; lp is optional.
        if (context == null || parent == null) {
            throw new NullPointerException("Can not initial Loading with null context or parent.");
        }

        rootView = View.inflate(context, R.layout.rotate_loading_layout, null);
        if (lp == null) {
            parent.addView(rootView);
        } else {
            parent.addView(rootView, lp);
        }
        speedText = (TextView) rootView.findViewById(R.id.txt_load_speed);
        hintText = (TextView) rootView.findViewById(R.id.txt_load_hint);
        loadingImage = (ImageView) rootView.findViewById(R.id.img_loading_blue);
    }

    public void show(int resId) {
        showLoading(resId, 0);
    }

    /**
     * A positive delay only schedules MSG_SHOW. If firstLoad is still true when that message
     * arrives, show adds another 500 ms, so the first delayed show waits delay + 500 ms.
     */
    public void showLoading(int resId, long delay) {
        if (delay > 0) {
            handler.sendEmptyMessageDelayed(MSG_SHOW, delay);
        } else if (!this.isShowing()) {
            if (firstLoad) {
                handler.sendEmptyMessageDelayed(MSG_SHOW, 500);
                firstLoad = false;
            } else {
                hintText.setText(resId);
                // start anim
                AnimationDrawable anim = (AnimationDrawable) (loadingImage.getBackground());
                anim.start();

                // The baseline is taken only while it is zero. After a hide and a new show, the
                // first reading covers the time since the last reading before the hide.
                if (lastBytes == 0 || lastTime == 0) {
                    lastBytes = BrowserUtils.getTotalTrafficKb();
                    lastTime = SystemClock.uptimeMillis();
                }

                handler.sendEmptyMessageDelayed(MSG_TIMER, 0);
                rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hide() {
        // Removed even when hidden, so hiding before a delayed show fires stops it from appearing.
        handler.removeMessages(MSG_SHOW);
        if (isShowing()) {
            loadingImage.clearAnimation();
            handler.removeMessages(MSG_TIMER);
            rootView.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }
}
